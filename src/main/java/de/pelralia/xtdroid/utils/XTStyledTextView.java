package de.pelralia.xtdroid.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose typeface style and text colour can be switched per list row. The colour it
 * was created with is kept, so a recycled row can return to it.
 */
public class XTStyledTextView extends TextView {
    private final int defaultForegroundColor;

    /** Inflated from projectlist_row. */
    public XTStyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultForegroundColor = getCurrentTextColor();
    }

    /**
     * Takes a Typeface style such as Typeface.BOLD or Typeface.ITALIC; Typeface.NORMAL clears it.
     */
    public void setStyle(int style) {
        setTypeface(Typeface.create(getTypeface(), style), style);
    }

    public void setForegroundColor(int color) {
        setTextColor(color);
    }

    public int getDefaultForegroundColor() {
        return defaultForegroundColor;
    }
}
