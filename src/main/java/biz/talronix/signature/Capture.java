/*
 * Ends the capture screen once a save finishes: success returns RESULT_OK, and failure returns
 * RESULT_CANCELED with the error text under the ErrorMessage extra.
 */
package biz.talronix.signature;

import android.content.Intent;

public class Capture
extends CaptureBase {

    @Override
    public void onBitmapSaved(final Boolean result, final String errorMessage) {
        if (result) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("biz.talronix.signature.ErrorMessage",
                    errorMessage);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
}
