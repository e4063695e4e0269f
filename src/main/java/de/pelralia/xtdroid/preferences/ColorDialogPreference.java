/*
 * Shows a hue wheel in a preference dialog and saves the picked color as an int. Touching or
 * dragging on the wheel turns the touch angle into a color, shows it in the center disc and
 * redraws. Lifting the finger copies that color into selectedColor. Closing the dialog with the
 * positive button persists it. The wheel starts from the int stored under the key "color", or
 * black if there is none.
 */
package de.pelralia.xtdroid.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorDialogPreference extends DialogPreference {

    /**
     * A value of 0 means nothing was picked in this dialog session. Wheel colors always have alpha
     * 0xFF, so a real pick is never 0.
     */
    private int selectedColor = 0;
    private ColorListener listener = null;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A negative close, or a positive close with no pick, leaves the stored value as it was.
        if (positiveResult && selectedColor != 0) {
            persistInt(selectedColor);
        }
        // Reset so that the next time the dialog opens it starts with no pick.
        selectedColor = 0;
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        listener = new ColorListener() {
        };

        final int color = getSharedPreferences().getInt("color", Color.BLACK);

        final ColorWheel colorWheel = new ColorWheel(getContext(), color);

        builder.setView(colorWheel);


        super.onPrepareDialogBuilder(builder);
    }

    public interface ColorListener {
    }

    private class ColorWheel extends View {

        private Paint ringPaint = null;
        private Paint centerPaint = null;
        private boolean pressed = false;

        /**
         * Six even segments run red, magenta, blue, cyan, green, yellow and back to red. Because
         * the first and last stops are equal, the ring closes without a seam and hues 0 and 1 give
         * the same color.
         */
        private final int[] hueColors = {
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
                0xFF00FF00, 0xFFFFFF00, 0xFFFF0000,
        };

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Makes the touch point relative to the wheel center that onDraw uses: half the root
            // view's width across and 100 px down.
            final float x = event.getX() - (getRootView().getWidth() / 2);
            final float y = event.getY() - 100;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // atan2 returns -π..π, so dividing by 2π gives -0.5..0.5, and adding 1 to
                    // negative values maps it to 0..1. For example, a touch straight below the
                    // center gives π/2, which becomes unit 0.25 and hue 0.25.
                    final double angle = (float) Math.atan2(y, x);
                    final float unit = (float) (angle / (2 * Math.PI));
                    float hue = (unit < 0) ? (1 + unit) : (unit);
                    centerPaint.setColor(calculateColor(hue));
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    selectedColor = centerPaint.getColor();
                    break;
            }

            // Returning true claims the gesture, so the MOVE and UP events keep arriving.
            return true;
        }

        ColorWheel(Context context, int c) {
            super(context);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient is centered at the origin because onDraw first moves the canvas to the
            // wheel center. With null positions, the stops are spaced evenly.
            ringPaint.setShader(new SweepGradient(0.0f, 0.0f, hueColors, null));
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(32);
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(c);
            centerPaint.setStrokeWidth(5);
        }

        /**
         * Scales h over the six segments and blends the two stops on either side. For h=0.25:
         * p=1.5, so i=1 and the fraction is 0.5. Blending 0xFFFF00FF and 0xFF0000FF gives red
         * 255+round(-127.5)=128, which yields 0xFF8000FF.
         */
        private int calculateColor(float h) {
            // These clamps keep i+1 inside the array; without them h=1 would index one past the
            // last stop.
            if (h <= 0.0f) {
                return hueColors[0];
            } else if (h >= 1.0f) {
                return hueColors[hueColors.length - 1];
            }

            float p = h * (hueColors.length - 1);
            int i = (int) p;
            p -= i;

            int c0 = hueColors[i];
            int c1 = hueColors[i + 1];

            return Color.argb(
                    interpolate(Color.alpha(c0), Color.alpha(c1), p),
                    interpolate(Color.red(c0), Color.red(c1), p),
                    interpolate(Color.green(c0), Color.green(c1), p),
                    interpolate(Color.blue(c0), Color.blue(c1), p));
        }

        /**
         * Linear blend of one channel: p=0 gives a and p=1 gives b.
         */
        private int interpolate(int a, int b, float p) {
            return a + Math.round(p * (b - a));
        }

        @Override
        protected void onDraw(Canvas canvas) {

            final int dx = getRootView().getWidth() / 2;
            final int dy = 100;
            // The stroke is 32 wide, so the radius is 84 and the ring covers 68..100 from the
            // center. Its outer edge therefore touches the top of the view.
            final float radius = 100 - (ringPaint.getStrokeWidth() * 0.5f);

            canvas.translate(dx, dy);
            canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringPaint);
            canvas.drawCircle(0, 0, 32, centerPaint);

            if (pressed) {
                int currentColor = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                centerPaint.setAlpha(0x80);
                canvas.drawCircle(0, 0,
                        centerPaint.getStrokeWidth() + 32,
                        centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(currentColor);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec,
                                 int heightMeasureSpec) {
            final int parentWidth = getRootView().getWidth();
            // Falls back to a width of 250 while the root view has no width yet. The height of 200
            // fits the whole ring, whose center is 100 down.
            setMeasuredDimension((parentWidth == 0) ? 250 : parentWidth, 200);
        }
    }
}
