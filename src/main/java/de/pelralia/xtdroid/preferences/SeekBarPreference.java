/*
 * Shows a preference row with a title, a 0 to 100 seek bar and the current number, snapping values
 * to steps of five. onGetDefaultValue clamps and rounds the XML default, and onSetInitialValue
 * loads the persisted or default value into progressValue. onCreateView builds the row from that
 * value. Each change that onProgressChanged accepts updates progressValue and the label, then
 * writes the int under the preference key.
 */
package de.pelralia.xtdroid.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements OnSeekBarChangeListener {

	/**
	 * Last accepted value; onCreateView reads it for the starting bar position, and the bar is
	 * pushed back to it when a change listener rejects a move.
	 */
	private float progressValue = 50;
	/**
	 * Assigned only in onCreateView, which is also where this object becomes the bar's listener,
	 * so onProgressChanged always finds it set.
	 */
	private TextView valueText;

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		int tmp = typedArray.getInt(index, 50);

		// Clamp to 0..100 and round to steps of 5
		if (tmp > 100) {
			tmp = 100;
		} else if (tmp < 0) {
			tmp = 0;
		} else {
			if (tmp % 5 != 0) {
				// Values in range snap to the nearest multiple of five, e.g. 53 / 5 = 10.6 rounds
				// to 11, giving 55, while 52 gives 50; out-of-range values are clamped above
				// without rounding.
				tmp = Math.round((float) tmp / 5) * 5;
			}
		}
		return tmp;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Round to steps of 5
		int tmp = Math.round((float) value / 5) * 5;
		// The dragged value is rounded the same way first, e.g. 43 becomes 45; if a change
		// listener rejects it, nothing is stored and the bar returns to progressValue.
		if (!callChangeListener((Number) tmp)) {
			seek.setProgress((int) progressValue); // Recover current value
			return;
		} else {
			seek.setProgress(tmp);
			progressValue = tmp;
			valueText.setText(tmp + "");

			SharedPreferences.Editor editor = getEditor();
			editor.putInt(getKey(), tmp);
			editor.commit();

			notifyChanged();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LinearLayout layout = new LinearLayout(getContext());

		LayoutParams leftP = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		leftP.gravity = Gravity.LEFT;
		leftP.weight = 1.0f;

		LayoutParams rightP = new LayoutParams(80,
				LayoutParams.WRAP_CONTENT);
		rightP.gravity = Gravity.RIGHT;

		LayoutParams rightP2 = new LayoutParams(
				30,
				LayoutParams.WRAP_CONTENT);
		rightP2.gravity = Gravity.CENTER;

		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		TextView title = new TextView(getContext());
		title.setText(getTitle());
		title.setTextSize((float) 22.0);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title.setGravity(Gravity.LEFT);
		title.setLayoutParams(leftP);

		SeekBar seek = new SeekBar(getContext());
		seek.setMax(100);
		seek.setProgress((int) progressValue);
		seek.setLayoutParams(rightP);
		seek.setOnSeekBarChangeListener(this);

		valueText = new TextView(getContext());
		valueText.setTextSize((float) 12.0);
		valueText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		valueText.setLayoutParams(rightP2);
		valueText.setPadding(2, 5, 0, 0);
		valueText.setText(seek.getProgress() + "");

		layout.addView(title);
		layout.addView(seek);
		layout.addView(valueText);
		layout.setId(android.R.id.widget_frame);

		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		int tmp;
		if (restore) {
			// Restoring reads the stored int with 50 as fallback; otherwise the value from
			// onGetDefaultValue is used and persisted at once.
			tmp = getPersistedInt(50);
		} else {
			tmp = (Integer) defaultValue;
		}

		if (!restore) {
			persistInt(tmp);
		}
		progressValue = tmp;
	}
}
