/*
 * Adapts the month report to the PDF exporter's generator interface with the signed flag set to
 * true, forwarding only the start date and the path.
 */
package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportMonthSignedPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportMonth reportMonth;
    ReportMonthSignedPdfExporter (FormReportMonth rmRef) {
        reportMonth = rmRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        return reportMonth.XTExportToPDF("", startDate, path, true);
    }
}
