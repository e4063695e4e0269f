package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportMonthPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportMonth reportMonth;
    ReportMonthPdfExporter (FormReportMonth rmRef) {
        reportMonth = rmRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        // Only startDate is passed; endDate is ignored. The Signed variant differs only by
        // passing true.
        return reportMonth.XTExportToPDF("", startDate, path, false);
    }
}
