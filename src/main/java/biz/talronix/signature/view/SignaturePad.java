package biz.talronix.signature.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * A finished stroke is drawn into the backing bitmap on finger-up. The stroke in progress exists
 * only in path and is drawn to the screen.
 */
final class SignaturePad extends View {
	// ===========================================================
	// Fields
	// ===========================================================

	/** background color of the signature. */
	private int color;
	/**
	 * With a tolerance of 0 the check always passes, so every move event extends the path.
	 */
	private final static int TOUCH_TOLERANCE = 0;

	/** The bitmap of the signature. */
	private Bitmap bitmap;

	/** the current canvas. */
	private Canvas canvas;

	/** the current bitmap paint. */
	private Paint bitmapPaint;

	/** the signature path. */
	private Path path;

	/** the signature paint. */
	private Paint paint;

	/** coordinates of last touch event. */
	private float lastX, lastY;

	/** indicates the bitmap is current. */
	private boolean hasBitmap = false;

	/** indicates a motion event occurred within this view. */
	private boolean hasMoved = false;

	/** indicates the user has introduced an update to the signature */
	private boolean modified = false;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Instantiates a new signature view.
	 * 
	 * @param ctx
	 *            the context of the parent view.
	 * @param _w
	 *            the width, or 0 to match the parent.
	 * @param _h
	 *            the height, or 0 to match the parent.
	 * @param _lw
	 *            the line width.
	 * @param _lc
	 *            the line color.
	 * @param _bc
	 *            the background color.
	 */
	public SignaturePad(final Context ctx, final int _w, final int _h, final int _lw, final int _lc,
			final int _bc) {

		super(ctx);
		// -1 is MATCH_PARENT, which is used when the caller passes 0.
		int w = -1;
		if (_w != 0) {
			w = _w;
		}
		int h = -1;
		if (_h != 0) {
			h = _h;
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
		setLayoutParams(params);

		// set up the paint
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(_lc);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(_lw);

		// set up background color
		color = _bc;

		// set up the path
		this.path = new Path();

		// set up the bitmap
		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);

		hasBitmap = false;

		// instantiate bitmap and draw canvas
		if (w > 0 && h > 0) {
			bitmap = createBitmap(_w, _h);
			canvas = new Canvas(bitmap); // also draw on the bitmap
			hasBitmap = true;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/*
	 * (non-Javadoc)
	 * Creates the bitmap on first draw if it does not exist yet.
	 *
	 * @see
	 * android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected final void onDraw(final Canvas _canvas) {

		if (this.hasBitmap == false) {

			// The size is fixed at first draw. onSizeChanged does not recreate the bitmap
			// afterward.
			bitmap = createBitmap(getWidth(),getHeight());

			// set up the associated canvas
			this.canvas = new Canvas(this.bitmap); // also draw on the bitmap
			this.hasBitmap = true;
		}

		// draw the pad background
		Resources resources = this.getResources();
		// The resource background is painted first, and the bitmap drawn over it hides it wherever
		// the bitmap is opaque.
		_canvas.drawColor(resources.getColor(
				resources.getIdentifier("biz_talronix_signature_Background",
						"color", getContext().getPackageName())));

		// draw the underlying bitmap (if any)
		_canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

		// draw the path
		_canvas.drawPath(path, paint);
	}

    private Bitmap createBitmap(final int width, final int height) {

        Bitmap bitmap;

        try {
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // Allocation is retried once after a collection. A second OutOfMemoryError propagates
            // to the caller.
            System.gc();

            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }
        final int argb = color;
        // This is a temporary array of width*height ints: 800x400 needs 320000 ints, about 1.28
        // MB.
        final int[] colors = new int[width * height];

        Arrays.fill(colors, argb);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
	 * @return the underlying bitmap of the signature.
	 */
	public final Bitmap getBitmap() {
		return this.bitmap;
	}

	/**
	 * Sets the bitmap for this view.
	 * 
	 * @param _bitmap
	 *            the new bitmap.
	 */
	public final void setBitmap(final Bitmap _bitmap) {

		// Canvas needs a mutable bitmap. Later strokes are drawn directly into the caller's
		// bitmap, and the modified flag is left unchanged.
		this.setLayoutParams(new LinearLayout.LayoutParams(_bitmap.getWidth(), _bitmap
				.getHeight()));
		this.hasBitmap = true;
		this.bitmap = _bitmap;
		this.canvas = new Canvas(bitmap);
		invalidate();
	}

	/**
	 * Clears the pad
	 */
	public final void clear() {

		if (bitmap==null) {return;}
		final int width  = bitmap.getWidth();
		final int height = bitmap.getHeight();

		// replace the bitmap with a fresh one filled with the background color
		bitmap.recycle();
		bitmap = null;
		bitmap = createBitmap(width,height);	
		canvas = new Canvas(bitmap);
		invalidate();
		modified = false;
	}

	/**
	 * @return true if the view has been modified by the user
	 */
	final boolean isModified() {
		return modified;
	}

	// ===========================================================
	// Inherited Methods
	// ===========================================================

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected final void onSizeChanged(final int w, final int h,
			final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {

		final float x = event.getX();
		final float y = event.getY();

		// The action is not masked, so multi-touch pointer actions fall through to the default
		// case.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			hasMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			if (dx >= SignaturePad.TOUCH_TOLERANCE ||
			    dy >= SignaturePad.TOUCH_TOLERANCE) {
				// The last point is used as the control point and the curve ends at the midpoint.
				// With last (10,10) and now (20,30), the curve ends at (15,20).
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
				hasMoved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (hasMoved) {
				path.lineTo(lastX, lastY);
			} else {
				// A tap without movement leaves a single dot. This needs canvas, which exists once
				// the bitmap has been created.
				canvas.drawPoint(lastX, lastY, paint);
			}

			canvas.drawPath(path, paint);
			path.reset();
			// Any completed stroke or tap marks the pad as modified.
			modified = true;
			break;
		default:
			// Other actions, such as cancel, leave the path untouched and skip the redraw.
			return true;
		}

		invalidate();
		return true;
	}
}
