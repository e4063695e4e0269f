/*
 * Click listener that only dismisses the dialog it was built with, whatever view was clicked.
 */
package de.pelralia.xtdroid.utils;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final Dialog dialog;

	DismissClickListener(final Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View view) {
		dialog.dismiss();
	}
}
