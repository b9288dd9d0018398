/*
 * Draws the word START in bold, centred in the view, and surrounded by three concentric stroked
 * circles in fixed colours. Text size and stroke width are derived from the height in landscape
 * and from the width in portrait. All geometry is computed in onSizeChanged and only read in
 * onDraw.
 */
package de.lorletec.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * START view
 */
public class StartView extends View {

    private static final String TAG = "DBG.StartView";
    private static final boolean DEBUG = false;
    private static final float STROKE_WIDTH_PERCENT = 0.025f;
    private static final String TEXT = "START";
    private static final float TEXT_SIZE_PERCENT = 0.2f;

    private Paint mTextPaint;
    private Paint mCirclePaint1;
    private Paint mCirclePaint2;
    private Paint mCirclePaint3;

    private int mCircleColor1;
    private int mCircleColor2;
    private int mCircleColor3;
    private int mTextColor;

    private RectF mCircleRect1;
    private RectF mCircleRect2;
    private RectF mCircleRect3;
    private Rect mTextRect;

    /**
     * Read again only when the size changes, so if the orientation changes without a new size, the
     * old scaling stays in use.
     */
    private boolean isHorizontal;

    public StartView(Context context) {
        this(context, null);
    }

    public StartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttrs(context, attrs);
    }

    private void applyAttrs(Context context, AttributeSet attrs) {

        mCircleColor1 = 0xFFCCCCCC;
        mCircleColor2 = Color.parseColor("#AACCCCCC");
        mCircleColor3 = Color.parseColor("#44CCCCCC");
        mTextColor = Color.parseColor("#7CD126");

        init();
    }

    private void init() {
        mCircleRect1 = new RectF();
        mCircleRect2 = new RectF();
        mCircleRect3 = new RectF();
        mTextRect = new Rect();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mCirclePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mCircleColor1);

        mCirclePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint2.setStyle(Paint.Style.STROKE);
        mCirclePaint2.setColor(mCircleColor2);

        mCirclePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint3.setStyle(Paint.Style.STROKE);
        mCirclePaint3.setColor(mCircleColor3);

        Configuration c = getResources().getConfiguration();
        isHorizontal = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isHorizontal = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final float strokeWidth;
        if (isHorizontal) {
            strokeWidth = h * STROKE_WIDTH_PERCENT;
            mTextPaint.setTextSize(h * TEXT_SIZE_PERCENT);
        } else {
            strokeWidth = w * STROKE_WIDTH_PERCENT;
            mTextPaint.setTextSize(w * TEXT_SIZE_PERCENT);
        }

        // The bounds are relative to the text origin on the baseline, so left and bottom may be
        // non-zero; the centring below subtracts them.
        mTextPaint.getTextBounds(TEXT, 0, TEXT.length(), mTextRect);

        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        // x and y form the baseline origin that centres the glyph box in the view; onDraw repeats
        // the same calculation to place the text.
        final float x = centerX - mTextRect.width() / 2.0f - mTextRect.left;
        final float y = centerY + mTextRect.height() / 2.0f - mTextRect.bottom;

        mCircleRect1.set(mTextRect);
        // Moves the glyph box to where the text is actually drawn; the offsets are truncated to
        // whole pixels.
        mCircleRect1.offset((int) x, (int) y);

        // make it a circle
        mCircleRect1.top = centerY - (mCircleRect1.width() / 2.0f);
        // Top and bottom are set to give the box a height equal to the text width around the
        // view's centre, making it a square, so drawOval draws a circle instead of an ellipse.
        mCircleRect1.bottom = centerY + (mCircleRect1.width() / 2.0f);
        // Negative insets enlarge the box. Example: in portrait with w = 400, the stroke is 10 px
        // and the text size is 80 px, so the inner circle extends 30 px beyond the text on each
        // side.
        mCircleRect1.inset(-strokeWidth * 3, -strokeWidth * 3);

        mCircleRect2.set(mCircleRect1);
        // Each outer circle is 6 stroke widths larger per side than the one inside it, which is 60
        // px in the example above, truncated to whole pixels.
        mCircleRect2.inset(-(int) (strokeWidth * 6), -(int) (strokeWidth * 6));

        mCircleRect3.set(mCircleRect2);
        mCircleRect3.inset(-(int) (strokeWidth * 6), -(int) (strokeWidth * 6));

        mCirclePaint1.setStrokeWidth(strokeWidth);
        mCirclePaint2.setStrokeWidth(strokeWidth);
        mCirclePaint3.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(mCircleRect1, mCirclePaint1);
        canvas.drawOval(mCircleRect2, mCirclePaint2);
        canvas.drawOval(mCircleRect3, mCirclePaint3);
        canvas.drawText(TEXT,
                getWidth() / 2.0f - mTextRect.width() / 2.0f - mTextRect.left,
                getHeight() / 2.0f + mTextRect.height() / 2.0f - mTextRect.bottom,
                mTextPaint
        );
    }
}
