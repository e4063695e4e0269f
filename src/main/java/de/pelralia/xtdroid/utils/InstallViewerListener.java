/*
 * Dialog button handler that passes its PdfOpener to installPdfViewer, which uses the opener's
 * context to open a store page for a PDF viewer.
 */
package de.pelralia.xtdroid.utils;

import android.content.DialogInterface;

class InstallViewerListener implements DialogInterface.OnClickListener {
    final PdfOpener opener;

    InstallViewerListener(PdfOpener pdfOpener) {
        this.opener = pdfOpener;
    }

    public void onClick(DialogInterface i, int id) {
        PdfOpener.installPdfViewer(this.opener);
    }
}
