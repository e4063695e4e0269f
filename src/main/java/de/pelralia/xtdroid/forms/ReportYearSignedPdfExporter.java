/*
 * Adapts the year report to the PDF exporter's generator interface with the signed flag set to
 * true, forwarding only the start date and the path.
 */
package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportYearSignedPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportYear reportYear;
    ReportYearSignedPdfExporter (FormReportYear ryRef) {
        reportYear = ryRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        return reportYear.XTExportToPDF("", startDate, path, true);
    }
}
