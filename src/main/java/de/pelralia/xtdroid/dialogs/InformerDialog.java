/*
 * Builds and shows a dialog with no title bar, entirely in code. It holds a logo, an HTML-rendered
 * message and buttons that open the extension modules form, suppress the dialog from then on, or
 * (outside trial builds) just close it. The only state it touches is the caller's
 * SharedPreferences editor, which receives a dontshowagain flag. Cancelling is routed through the
 * don't-show-again button, so backing out has the same effect as declining.
 */
package de.pelralia.xtdroid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.forms.FormExtensionModules;
import de.pelralia.xtdroidtrial.R;

public class InformerDialog {
	public interface DialogHost {
	}
	public InformerDialog(InformerDialog.DialogHost host) {
	}
	public void showDialog(Context context, final SharedPreferences.Editor prefsEditor) {
		final Dialog dialog = new Dialog(context);
		// Must come before setContentView, as Android requires for window features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScrollView scrollView = new ScrollView(context);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		ImageView logoView = new ImageView(context);
		logoView.setImageResource(R.drawable.product_logo_xt_mobil_new);
		logoView.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
		logoView.setPadding(16, 0, 16, 10);
		linearLayout.addView(logoView);

		TextView tv = new TextView(context);
		String msg = context.getString(R.string.txtInAppModsInformerMessage);
		// fromHtml renders any HTML tags in the resource text as styling.
		tv.setText(Html.fromHtml(msg));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setBackgroundColor(context.getResources().getColor(R.color.darkgray));
		tv.setTextColor(context.getResources().getColor(R.color.lightgray));
		tv.setWidth(240);
		tv.setPadding(16, 8, 16, 0);
		// Caps the message at 14 lines; the surrounding ScrollView scrolls the whole column of
		// views, not this text.
		tv.setMaxLines(14);
		linearLayout.addView(tv);

		Button btLearnMore = new Button(context);
		btLearnMore.setText(context.getString(R.string.txtInformerLearnMore));
		btLearnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), FormExtensionModules.class);
				// Starts the form from the button's own context; the dialog is not dismissed here.
				view.getContext().startActivity(i);
			}
		});
		linearLayout.addView(btLearnMore);

		final Button btDontShowAgain = new Button(context);
		btDontShowAgain.setText(context.getString(R.string.txtAppRaterNoThanks));
		btDontShowAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null editor is tolerated, and the dialog then closes without recording
				// anything; commit writes the flag synchronously.
				if (prefsEditor != null) {
					prefsEditor.putBoolean("dontshowagain", true);
					prefsEditor.commit();
				}
				dialog.dismiss();
			}
		});
		linearLayout.addView(btDontShowAgain);

		// In trial builds this button is absent, so any way of closing the dialog records
		// dontshowagain.
		if (MyApplication.isTrialBuild == false) {
			Button btRemindmeLater = new Button(context);
			btRemindmeLater.setText(context.getString(R.string.txtAppRaterRemindMeLater));
			btRemindmeLater.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			linearLayout.addView(btRemindmeLater);
		}

		scrollView.addView(linearLayout);
		dialog.setContentView(scrollView);
		dialog.setCancelable(true);
		// Cancelling, for example with Back, runs the don't-show-again handler, which writes the
		// flag and dismisses.
		dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						btDontShowAgain.performClick();
					}
				}
				);
		dialog.show();
	}
}
