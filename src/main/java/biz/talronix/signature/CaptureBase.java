/*
 * Runs a full-screen drawing surface for a signature, sized and coloured from the launching
 * intent's extras through SignatureSettings, which onCreate builds before creating the view. The
 * options menu either clears the drawing or hands its bitmap and the save settings to a
 * SaveBitmapTask, with this activity as its SaveListener; concrete subclasses supply
 * onBitmapSaved. The drawing is kept across recreation through onRetainNonConfigurationInstance,
 * and Back is refused while the drawing is modified.
 */
package biz.talronix.signature;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import biz.talronix.signature.save.SaveBitmapTask;
import biz.talronix.signature.view.SignatureView;
import biz.talronix.signature.view.SignatureViewFactory;

public abstract class CaptureBase
extends Activity
implements SaveBitmapTask.SaveListener {

    // ===========================================================
    // Variables
    // ===========================================================

    private SignatureView signatureView;

    /**
     * Built once in onCreate and read again when Save is chosen; subclasses can read it too.
     */
    protected SignatureSettings settings;

    // ===========================================================
    // UI
    // ===========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is looked up by resource name at runtime, so the host package must define a
        // menu called biz_talronix_signature_menu.
        int id = getResources().getIdentifier(
                "biz_talronix_signature_menu", "menu",
                getPackageName());
        inflater.inflate(id, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Item ids are matched by resource name the same way; any other item goes to the default
        // handling, which then decides the return value.
        if (id == getResources().getIdentifier(
                "biz_talronix_signature_menuItemClear", "id",
                getPackageName())) {
            signatureView.clearBitmap();

        } else if (id == getResources().getIdentifier(
                "biz_talronix_signature_menuItemSave", "id",
                getPackageName())) {
            final String fileName    = settings.getFileName();
            final String uploadUrl   = settings.getUploadUrl();
            // With neither a file name nor an upload URL there is nowhere to save, so the activity
            // closes as cancelled with no error message extra.
            if ((fileName == null) && (uploadUrl == null)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                final Bitmap bitmap      = signatureView.getBitmap();
                // The primitive settings are boxed so they can travel in the task's argument list
                // next to the strings and the bitmap. Nothing here finishes the activity after the
                // task starts; Capture's onBitmapSaved does that.
                final Boolean crop       = new Boolean(settings.isCrop());
                final String successUrl  = settings.getSuccessUrl();
                final String failureUrl  = settings.getFailureUrl();
                final Integer backgroundColor = new Integer(settings.getBackgroundColor());
                new SaveBitmapTask(this)
                .execute(fileName, uploadUrl, bitmap, crop, successUrl, failureUrl, backgroundColor);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings must exist before the title and the view are set, since both read from it.
        settings = new SignatureSettings(this);

        setTitle(settings.getTitle());

        signatureView = SignatureViewFactory.get(this, settings.getWidth(),
                settings.getHeight(), settings.getStrokeWidth(),
                settings.getStrokeColor(), settings.getBackgroundColor());

        // Restores the drawing kept by onRetainNonConfigurationInstance across a configuration
        // change that recreates the activity. A rotation does not: the manifest keeps the
        // activity, so a running save reports back to it.
        Object savedInstance = getLastNonConfigurationInstance();
        // Only a Bitmap is accepted, matching what onRetainNonConfigurationInstance returns.
        if ((savedInstance != null) && (savedInstance instanceof Bitmap)) {
            signatureView.setBitmap((Bitmap) savedInstance);
        }
        setContentView(signatureView);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Only the first Back event counts; repeats from a held key fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {

            // While the drawing is modified, Back shows the toast named
            // biz_talronix_signature_ToastMessage and is consumed, so it does not leave. With an
            // unmodified drawing, the default Back handling runs.
            if (signatureView.isModified()) {
                Toast.makeText(
                        this,
                        getResources()
                        .getIdentifier("biz_talronix_signature_ToastMessage", "string",
                                getPackageName()), Toast.LENGTH_LONG)
                                .show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        // The bitmap returned here comes back from getLastNonConfigurationInstance in the new
        // instance's onCreate.
        return signatureView.getBitmap();
    }
}
