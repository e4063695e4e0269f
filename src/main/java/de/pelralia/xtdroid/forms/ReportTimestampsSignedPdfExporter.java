/*
 * Adapts the timestamps report to the PDF exporter's generator interface, forwarding both dates
 * and the path unchanged with the signed flag set to true.
 */
package de.pelralia.xtdroid.forms;

import java.util.Calendar;

class ReportTimestampsSignedPdfExporter implements de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator {
    ReportTimestampsSignedPdfExporter(FormReportTimestamps rtRef){
        reportTimestamps = rtRef;
    }

    final FormReportTimestamps reportTimestamps;

    @Override
    public String execute(Calendar startDate, Calendar endDate, String path) throws com.lowagie.text.DocumentException, java.io.IOException {

        return reportTimestamps.XTExportToPDF("", startDate, endDate, path, true);
    }
}
