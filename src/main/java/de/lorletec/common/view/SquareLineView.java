/*
 * Draws the outline of a rectangle that fills the whole view, in a stroke colour read from the
 * strokeColor XML attribute. The stroke width is five percent of the view's width and is
 * recomputed on every size change.
 */
package de.lorletec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.lorletec.common.R;

public class SquareLineView extends View {

    public static final float STROKE_WIDTH_PERCENT = 0.05f;

    private Paint mPaint;
    private int mStrokeColor = 0xFFFF0000;

    private RectF mRect;

    public SquareLineView(Context context) {
        this(context, null);
    }

    public SquareLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareLineView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        applyAttrs(context, attrs);
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareLineView, 0, 0);
        // When the attribute is absent, opaque black is used.
        mStrokeColor = a.getColor(R.styleable.SquareLineView_strokeColor, 0xFF000000);
        a.recycle();

        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mStrokeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setShader(null);
        mRect = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect.set(0, 0, w, h);
        // The stroke is centred on the view's edges, so about half of it falls outside the bounds.
        // Example: with w = 200 the stroke is 10 px wide and about 5 px of it is visible inside.
        mPaint.setStrokeWidth(w * STROKE_WIDTH_PERCENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(mRect, mPaint);
    }

}
