package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportWorkDaysPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportWorkDays reportWorkDays;
    ReportWorkDaysPdfExporter(FormReportWorkDays rwdRef){
        reportWorkDays = rwdRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        // Passes both dates through unchanged. The Signed variant differs only by passing true
        // last.
        return reportWorkDays.XTExportToPDF("", startDate, endDate, path, false);
    }
}
