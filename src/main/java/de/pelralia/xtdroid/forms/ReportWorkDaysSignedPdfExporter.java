/*
 * Adapts the work days report to the PDF exporter's generator interface, forwarding both dates and
 * the path unchanged with the signed flag set to true.
 */
package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportWorkDaysSignedPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    final FormReportWorkDays reportWorkDays;
    ReportWorkDaysSignedPdfExporter(FormReportWorkDays rwdRef){
        reportWorkDays = rwdRef;
    }

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        return reportWorkDays.XTExportToPDF("", startDate, endDate, path, true);
    }
}
