package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportTimestampsPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    ReportTimestampsPdfExporter(FormReportTimestamps rtRef){
        reportTimestamps = rtRef;
    }

    final FormReportTimestamps reportTimestamps;

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        // Passes both dates through unchanged. The Signed variant differs only by passing true
        // last.
        return reportTimestamps.XTExportToPDF("", startDate, endDate, path, false);
    }
}
