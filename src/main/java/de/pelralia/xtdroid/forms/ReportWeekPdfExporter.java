package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportWeekPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportWeek reportWeek;
    ReportWeekPdfExporter (FormReportWeek rwRef) {
        reportWeek = rwRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        // Passes both dates through unchanged. The Signed variant differs only by passing true
        // last.
        return reportWeek.XTExportToPDF("", startDate, endDate, path, false);
    }
}
