package biz.talronix.signature.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A signature view that provides access to the content of the drawing view
 */
public class SignatureView extends LinearLayout {

	// ===========================================================
	// Fields
	// ===========================================================

	private SignaturePad signatureView;


	// ===========================================================
	// Constructors
	// ===========================================================

	public SignatureView(Context context, AttributeSet attrs) {
		// The pad is only created by attachPad. Until then, clear and setBitmap do nothing and
		// getBitmap returns null.
		super(context, attrs);
	}

	// ===========================================================
	// Getters/Setters
	// ===========================================================

	/**
	 * create the signature pad and attach
	 */
	final void attachPad (int width, int height, int lineWidth, int lineColor, int backgroundColor) {

		// instantiate the view that allows drawing the signature
		final Context context = getContext();

		// If the holder id is not found in the layout, the pad is created but never shown.
		signatureView = new SignaturePad(context,width,height,lineWidth,lineColor,backgroundColor);

		// find the container designated to hold the signature panel
		final LinearLayout holder = findViewById(
				getResources().getIdentifier(
						"biz_talronix_signature_SignaturePanelHolder",
						"id", getContext().getPackageName()));

		// add the signature panel to the container
		if (holder != null) {
			holder.addView(signatureView);
		}

	}

	/**
	 * Clear the currently hold signature image.
	 */
	public void clearBitmap() {

		if (signatureView != null) {

			signatureView.clear();

		}

	}

	/**
	 * Returns the underlying bitmap of the current signature.
	 * 
	 * @return the signature bitmap or null if there is none.
	 */
	public Bitmap getBitmap() {

		if (signatureView != null) {
			// This is the pad's live bitmap, which clear recycles, so callers should not keep it
			// across a clear.
			return signatureView.getBitmap();
		} else {
			return null;
		}

	}

	/**
	 * @return true if the user has added to the signature since the last clear
	 */
	public boolean isModified() {
		// Requires attachPad to have run first.
		return signatureView.isModified();
	}

	/**
	 * Set the digital signature to draw
	 */
	public void setBitmap(final Bitmap bitmap) {
		
		if (signatureView != null) {

			signatureView.setBitmap(bitmap);

		}

	}

}
