/*
 * Adapts the week report to the PDF exporter's generator interface, forwarding both dates and the
 * path unchanged with the signed flag set to true.
 */
package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportWeekSignedPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportWeek reportWeek;
    ReportWeekSignedPdfExporter (FormReportWeek rwRef) {
        reportWeek = rwRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        return reportWeek.XTExportToPDF("", startDate, endDate, path, true);
    }
}
