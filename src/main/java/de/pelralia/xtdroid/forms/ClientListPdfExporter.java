package de.pelralia.xtdroid.forms;

import com.lowagie.text.DocumentException;

import de.pelralia.xtdroid.utils.PdfExporter;

import java.io.IOException;
import java.util.Calendar;

/**
 * Lets PdfExporter build the client list PDF.
 */
class ClientListPdfExporter implements PdfExporter.ReportGenerator {
    final FormClientList clientList;

    ClientListPdfExporter(FormClientList form) {
        clientList = form;
    }

    @Override
    public String execute(Calendar from, Calendar to, String title) throws DocumentException, IOException {
        return clientList.XTExportToPDF("", from, to, title);
    }
}
