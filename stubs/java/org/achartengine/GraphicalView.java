// Stand-in for AChartEngine's org.achartengine.GraphicalView, which no registry serves. A plain
// view that draws the pie chart of a CategorySeries with the colours of its DefaultRenderer (a
// highlighted slice is pushed outwards, labels are drawn outside the pie) and reports the slice
// under the last touch through getCurrentSeriesAndPoint.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class GraphicalView extends View {
    private final CategorySeries dataset;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint();
    private float touchX = -1, touchY = -1;

    public GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Without a fixed height the chart takes two thirds of its width.
        int height = width * 2 / 3;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    private double total() {
        double sum = 0;
        for (int i = 0; i < dataset.getItemCount(); i++)
            sum += dataset.getValue(i);
        return sum;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) * 0.32f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer.isApplyBackgroundColor())
            canvas.drawColor(renderer.getBackgroundColor());
        double sum = total();
        if (sum <= 0)
            return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(renderer.getLabelsTextSize());
        float angle = 0;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            SimpleSeriesRenderer sr = renderer.getSeriesRendererAt(i);
            float sweep = (float) (dataset.getValue(i) / sum * 360);
            double mid = Math.toRadians(angle + sweep / 2);
            float shift = sr.isHighlighted() ? r * 0.08f : 0;
            float dx = (float) Math.cos(mid) * shift, dy = (float) Math.sin(mid) * shift;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr.getColor());
            canvas.drawArc(new RectF(cx - r + dx, cy - r + dy, cx + r + dx, cy + r + dy), angle, sweep, true, paint);

            String label = dataset.getCategory(i);
            if (renderer.isDisplayValues() && sr.isDisplayChartValues())
                label += " " + (sr.getChartValuesFormat() != null ? sr.getChartValuesFormat().format(dataset.getValue(i)) : String.valueOf(dataset.getValue(i)));
            float lx = cx + (float) Math.cos(mid) * (r * 1.12f);
            float ly = cy + (float) Math.sin(mid) * (r * 1.12f);
            paint.setColor(renderer.getLabelsColor());
            // Labels stay inside the view: a long one is pushed back from the edge.
            float w = paint.measureText(label);
            if (Math.cos(mid) >= 0) {
                paint.setTextAlign(Paint.Align.LEFT);
                lx = Math.max(0, Math.min(lx, getWidth() - w));
            } else {
                paint.setTextAlign(Paint.Align.RIGHT);
                lx = Math.min(getWidth(), Math.max(lx, w));
            }
            canvas.drawText(label, lx, ly, paint);
            angle += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The slice under the last touch, or null when the touch hit no slice (or clicks are off).
     */
    public SeriesSelection getCurrentSeriesAndPoint() {
        double sum = total();
        if (!renderer.isClickEnabled() || sum <= 0 || touchX < 0)
            return null;
        float dx = touchX - getWidth() / 2f, dy = touchY - getHeight() / 2f;
        if (Math.sqrt(dx * dx + dy * dy) > radius() * 1.08f + renderer.getSelectableBuffer())
            return null;
        double touchAngle = Math.toDegrees(Math.atan2(dy, dx));
        if (touchAngle < 0)
            touchAngle += 360;
        double angle = 0;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            angle += dataset.getValue(i) / sum * 360;
            if (touchAngle <= angle)
                return new SeriesSelection(i);
        }
        return null;
    }

    public void repaint() {
        invalidate();
    }

    /**
     * The chart drawn at the view's current size, or null before the view has a size.
     */
    public Bitmap toBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
