/*
 * Opens a PDF through a FileProvider content URI if some activity accepts PDFs. If none does, it
 * shows a dialog whose install button goes through InstallViewerListener to installPdfViewer,
 * which opens a store page.
 */
package de.pelralia.xtdroid.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import de.pelralia.xtdroidtrial.R;

import java.io.File;

public class PdfOpener {
    private Context context;

    public PdfOpener(Context ctx) {
        this.context = ctx;
    }

    public void openPdf(String filename) {
        PackageManager packageManager = this.context.getPackageManager();
        Intent testIntent = new Intent("android.intent.action.VIEW");
        testIntent.setType("application/pdf");
        // The probe intent carries only the MIME type. MATCH_DEFAULT_ONLY counts only activities
        // that accept the default category, which startActivity requires.
        if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            File newFile = new File(filename);
            // The authority must match a provider declared in the manifest, and FileProvider
            // throws IllegalArgumentException for a file outside its configured paths.
            Uri newFileUri = FileProvider.getUriForFile(this.context, "de.pelralia.xtdroidtrial.provider", newFile);
            Intent myIntent = new Intent("android.intent.action.VIEW");
            myIntent.setDataAndType(newFileUri, "application/pdf");
            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity, and
            // the read grant lets the viewer open the content URI.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.context.startActivity(myIntent);
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        alert.setMessage(this.context.getString(R.string.msgPDFPleaseInstallViewer));
        // Not cancelable, so the dialog closes only through a button; the cancel button has no
        // listener and just closes it.
        alert.setCancelable(false);
        alert.setPositiveButton(this.context.getString(R.string.msgPDFInstall), new InstallViewerListener(this));
        alert.setNegativeButton(this.context.getString(R.string.msgPDFCancel), null);
        alert.setTitle(this.context.getString(R.string.msgPDFViewer));
        alert.create().show();
    }

    /**
     * Static and package-private; it takes the opener so the listener can reach the opener's
     * private context.
     */
    static void installPdfViewer(PdfOpener opener) {
        Context ctx = opener.context;
        Intent marketIntent = new Intent("android.intent.action.VIEW");
        marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // no market app installed, fall back to the web page
            ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=com.adobe.reader")));
        }
    }
}
