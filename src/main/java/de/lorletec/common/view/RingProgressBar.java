/*
 * The setters clamp their input and redraw only when the value changes; onSizeChanged sizes both
 * strokes and the square drawing rect, and onDraw paints the track, then the arc.
 */
package de.lorletec.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows progress as a ring: a faint full circle with an arc over it that runs clockwise from
 * the top, progress/max of the way round. The stroke is a tenth of the smaller side.
 */
public class RingProgressBar extends View {

    public static final float STROKE_WIDTH_PERCENT = 0.1f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private int mMax = 100;
    private int mProgress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(0x40FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFFFFFFFF);
    }

    public void setMax(int max) {
        // A max below 1 becomes 1, so onDraw never divides by zero, and setting the progress again
        // clamps it to the new max.
        mMax = Math.max(1, max);
        setProgress(mProgress);
    }

    public void setProgress(int progress) {
        // Clamps into 0..mMax, e.g. 150 with max 100 becomes 100; an unchanged value skips
        // invalidate().
        progress = Math.max(0, Math.min(mMax, progress));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float stroke = Math.min(w, h) * STROKE_WIDTH_PERCENT;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        // The rect is inset by half a stroke on each side so the stroke stays inside the view,
        // e.g. 200x100 gives stroke 10, side 90 and rect 55,5 to 145,95.
        float side = Math.min(w, h) - stroke;
        mRect.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(mRect, mTrackPaint);
        // -90 degrees is the top; the sweep is computed in float, e.g. 25 of 100 gives 90 degrees.
        canvas.drawArc(mRect, -90f, 360f * mProgress / mMax, false, mProgressPaint);
    }
}
