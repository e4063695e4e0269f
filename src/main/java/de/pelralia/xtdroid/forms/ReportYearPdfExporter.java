package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportYearPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportYear reportYear;
    ReportYearPdfExporter (FormReportYear ryRef) {
        reportYear = ryRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        // Only startDate is passed; endDate is ignored. The Signed variant differs only by
        // passing true.
        return reportYear.XTExportToPDF("", startDate, path, false);
    }
}
