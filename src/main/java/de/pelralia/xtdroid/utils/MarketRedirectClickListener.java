/*
 * Click listener that opens the market page for the package of the clicked view, then dismisses
 * the dialog.
 */
package de.pelralia.xtdroid.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class MarketRedirectClickListener implements View.OnClickListener {
	final Context context;

	final Dialog dialog;

	MarketRedirectClickListener(final Context context, final Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View view) {
		try {
			// If starting the market: URI throws, e.g. when no app handles it, the http page is
			// opened instead; the dismiss runs after whichever launch succeeds.
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + view.getContext().getPackageName())));
		} catch (final Exception e) {
			// no market app installed, fall back to the web page
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + view.getContext().getPackageName())));
		}

		dialog.dismiss();
	}
}
