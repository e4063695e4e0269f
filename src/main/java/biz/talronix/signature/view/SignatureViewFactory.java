/*
 * Inflates a layout found by name at runtime, whose root must be a SignatureView. It then attaches
 * a drawing pad sized and colored by the arguments, where 0 for width or height makes the pad
 * match its parent.
 */
package biz.talronix.signature.view;

import android.content.Context;
import android.view.LayoutInflater;

public class SignatureViewFactory {

	public static SignatureView get(Context _ctx, int width, int height, int lineWidth, int lineColor, int backgroundColor) {

		final Context ctx = _ctx;
		LayoutInflater vi;
		vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SignatureView v;
		v = (SignatureView) vi.inflate(
				ctx.getResources().getIdentifier("biz_talronix_signature_layout",
				        "layout", ctx.getPackageName()),
				       null);
		v.attachPad(width,height,lineWidth,lineColor,backgroundColor);

		return v;
	}

}
