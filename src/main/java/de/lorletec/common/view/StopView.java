/*
 * Draws a white X centred in the view with the word "STOP" in bold red text centred on top of it.
 * onSizeChanged does all the sizing and caches it in the paints and rects. The text size comes
 * from the larger view dimension and the stroke width from the height. The cross is a square whose
 * side equals the measured text width. onDraw only reads these cached values, and it paints the
 * cross first so that the text lies over it.
 */
package de.lorletec.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StopView extends View {
    private static final String TAG = "DBG.StartView";
    private static final boolean DEBUG = false;

    private static final float STROKE_WIDTH_PERCENT = 0.03f; //relative to the view height
    /**
     * Fraction of the larger of width and height, so a 400x200 view gets 60 px text.
     */
    private static final float TEXT_SIZE_PERCENT = 0.15f;
    private static final String TEXT = "STOP";

    private int mTextColor;
    private int mCrossColor;
    private Paint mTextPaint;
    private Paint mCrossPaint;
    private Rect mTextRect;
    private Rect mCrossRect;

    public StopView(Context context) {
        this(context, null);
    }

    public StopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyAttrs(context, attrs);
    }

    /**
     * The colours must be set before init(), because init copies them into the paints.
     */
    private void applyAttrs(Context context, AttributeSet attrs) {
        mCrossColor = Color.WHITE;
        mTextColor = Color.parseColor("#d13d28");

        this.init();
    }

    /**
     * Text size and stroke width are left at the Paint defaults here; onSizeChanged sets them
     * before any sized draw.
     */
    private void init() {
        mTextRect = new Rect();
        mCrossRect = new Rect();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCrossPaint.setStyle(Paint.Style.STROKE);
        mCrossPaint.setStrokeCap(Paint.Cap.BUTT);
        mCrossPaint.setColor(mCrossColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > h) {
            mTextPaint.setTextSize(w * TEXT_SIZE_PERCENT);
        } else {
            mTextPaint.setTextSize(h * TEXT_SIZE_PERCENT);
        }
        // The bounds are measured after the text size is set, so mTextRect always matches the
        // current size.
        mTextPaint.getTextBounds(TEXT, 0, TEXT.length(), mTextRect);

        int offset = h / 2;
        int centerX = w / 2;
        int halfTextWidth = mTextRect.width() / 2;

        // The cross is a square of side equal to the text width, centred on the view. Example: a
        // 400x200 view with a text width of 160 gives offset 100 and centerX 200, so the square
        // spans x 120..280 and y 20..180.
        mCrossRect.top = offset - halfTextWidth;
        mCrossRect.bottom = offset + halfTextWidth;
        mCrossRect.left = centerX - halfTextWidth;
        mCrossRect.right = centerX + halfTextWidth;

        mCrossPaint.setStrokeWidth(h * STROKE_WIDTH_PERCENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw X
        canvas.drawLine(mCrossRect.left, mCrossRect.top, mCrossRect.right, mCrossRect.bottom, mCrossPaint);
        canvas.drawLine(mCrossRect.left, mCrossRect.bottom, mCrossRect.right, mCrossRect.top, mCrossPaint);

        // Text bounds are relative to the baseline origin, so subtracting left and bottom centres
        // the glyphs' ink box rather than the origin.
        final float textX = (float) getWidth() / 2 - (float) mTextRect.width() / 2 - mTextRect.left;
        final float textY = (float) getHeight() / 2 + (float) mTextRect.height() / 2 - mTextRect.bottom;
        canvas.drawText(TEXT, textX, textY, mTextPaint);
    }
}
