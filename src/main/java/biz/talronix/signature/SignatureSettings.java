/*
 * Collects the capture screen's options from the launching intent's extras, falling back to
 * built-in defaults and to the display size for the canvas. Every value is read once in the
 * constructor and afterwards exposed only through getters. Colours arrive as hexadecimal strings
 * and sizes as strings converted to pixels with the display metrics. A malformed or non-positive
 * value leaves the default in place.
 */
package biz.talronix.signature;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import biz.talronix.signature.units.PixelUnits;

final class SignatureSettings {


    /**
     * These are the defaults used when an extra is absent or invalid; the stroke defaults to
     * opaque black.
     */
    private String title           = "Signature Capture";
    private int strokeWidth        = 8;
    private int strokeColor        = 0xff000000;
    private int backgroundColor    = 0;
    private String fileName        = null;
    private String uploadUrl       = null;
    private boolean crop           = true;

    /**
     * Canvas size in pixels; it starts as the display size and may be replaced by the Width and
     * Height extras.
     */
    private int width;
    private int height;

    /**
     * Left null unless the matching extra is given; both URLs are passed to the save task
     * unchanged.
     */
    private String successUrl;

    private String failureUrl;

    public  SignatureSettings(final Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        // The orientation is read before and after the size. If a rotation happens between the two
        // reads, the size is read again, so width and height come from one orientation.
        int originalRotation  = display.getOrientation();

        width  = display.getWidth();
        height = display.getHeight();

        int newRotation = display.getOrientation();

        if (originalRotation != newRotation) {
            width = display.getWidth();
            height = display.getHeight();
        }

        Bundle extras = activity.getIntent().getExtras();

        // Without extras every setting keeps its default and the canvas matches the display.
        if (extras != null) {

            String stringExtra;

            stringExtra = extras.getString("biz.talronix.signature.Title");
            if (stringExtra != null) {
                title = stringExtra;
            }

            int intExtra;

            // getInt yields 0 for a missing extra, so only a positive value replaces the default
            // stroke width.
            intExtra = extras.getInt("biz.talronix.signature.StrokeWidth");
            if (intExtra > 0) {
                strokeWidth = intExtra;
            }

            stringExtra = extras.getString("biz.talronix.signature.StrokeColor");
            if (stringExtra != null) {
                // Parsing as a long accepts eight-digit ARGB values whose top bit is set, and the
                // cast keeps the low 32 bits: "ff0000ff" becomes the int 0xff0000ff. Text that is
                // not hexadecimal leaves the default colour.
                try {
                    strokeColor = (int) Long.parseLong(stringExtra, 16);
                } catch (NumberFormatException e) {
                }
            }

            stringExtra = extras.getString("biz.talronix.signature.BackgroundColor");
            if (stringExtra != null) {
                try {
                    backgroundColor = (int) Long.parseLong(stringExtra, 16);
                } catch (NumberFormatException e) {
                }
            }

            stringExtra = extras.getString("biz.talronix.signature.FileName");
            if (stringExtra != null) {
                fileName = stringExtra;
            }

            stringExtra = extras.getString("biz.talronix.signature.UploadURL");
            if (stringExtra != null) {
                uploadUrl = stringExtra;
            }

            boolean booleanExtra;

            // A missing Crop extra counts as true, the same as the field default.
            booleanExtra = extras.getBoolean("biz.talronix.signature.Crop", true);
            crop = booleanExtra;

            DisplayMetrics metrics = new DisplayMetrics();
            Display d = activity.getWindowManager().getDefaultDisplay();
            d.getMetrics(metrics);

            // Any exception from the conversion, or a result of zero or less, keeps the display
            // dimension.
            stringExtra = extras.getString("biz.talronix.signature.Width");
            if (stringExtra != null) {
                try {
                    intExtra = PixelUnits.stringToPixel(stringExtra, metrics);
                    if (intExtra > 0) {
                        width  = intExtra;
                    }
                } catch (Exception e) {
                }
            }
            stringExtra = extras.getString("biz.talronix.signature.Height");
            if (stringExtra != null) {
                try {
                    intExtra = PixelUnits.stringToPixel(stringExtra, metrics);
                    if (intExtra > 0) {
                        height = intExtra;
                    }
                } catch (Exception e) {
                }
            }

            stringExtra = extras.getString("biz.talronix.signature.SuccessURL");
            if (stringExtra != null) {
                successUrl = stringExtra;
            }

            stringExtra = extras.getString("biz.talronix.signature.FailureURL");
            if (stringExtra != null) {
                failureUrl = stringExtra;
            }
        }
    }

    public final String getTitle() {
        return title;
    }

    public final int getStrokeWidth() {
        return strokeWidth;
    }

    public final int getStrokeColor() {
        return strokeColor;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getUploadUrl() {
        return uploadUrl;
    }

    public final boolean isCrop() {
        return crop;
    }


    public final String getSuccessUrl() {
        return successUrl;
    }

    public final String getFailureUrl() {
        return failureUrl;
    }
}
