/*
 * A text view whose text size can follow a fraction of its parent's height or width, and whose
 * text can be pinned to the top, bottom or centre by drawing its layout directly. The XML
 * attributes are read once in the constructor. After each layout pass, onLayout turns the
 * percentages into pixel sizes, applying each one either at once or through a posted runnable.
 * onMeasure and onDraw use forcedGravity to shrink the height and shift the drawn text. The last
 * applied pixel sizes are cached, so a pass with an unchanged parent size does not set the text
 * size again.
 */
package de.lorletec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import de.lorletec.common.R;

/**
 * TextView, that supports width and/or height percentages
 */
public class TextViewPercentage extends AppCompatTextView {

    /**
     * These codes match the integers read from the forcedGravity attribute; with NONE, drawing is
     * left entirely to the superclass.
     */
    private static final int GRAVITY_NONE = -1;
    private static final int GRAVITY_TOP = 0;
    private static final int GRAVITY_BOTTOM = 1;
    private static final int GRAVITY_CENTER = 2;
    private float textPercentHeight = 0.0f;
    private float textPercentWidth = 0.0f;
    /**
     * The last applied pixel sizes. They start at 0, so the first positive computed size always
     * counts as a change.
     */
    private float textPercentWidthPx = 0.0f;
    private float textPercentHeightPx = 0.0f;
    private int forcedGravity = GRAVITY_NONE;
    /**
     * When true, a new size is applied synchronously inside onLayout; otherwise it is posted to
     * run after the pass.
     */
    private boolean setTextDirect;

    public TextViewPercentage(Context context) {
        this(context, null);
    }

    public TextViewPercentage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewPercentage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.TextViewPercentage, defStyle, 0);

        try {
            textPercentWidth = a.getFloat(R.styleable.TextViewPercentage_percentWidth, 0.0f);
            textPercentHeight = a.getFloat(R.styleable.TextViewPercentage_percentHeight, 0.0f);
            forcedGravity = a.getInteger(R.styleable.TextViewPercentage_forcedGravity, GRAVITY_NONE);
            setTextDirect = a.getBoolean(R.styleable.TextViewPercentage_setTextDirect, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (forcedGravity == GRAVITY_NONE) {
            super.onDraw(canvas);
            return;
        }

        // Because super.onDraw is skipped, the paint gets the current text colour and drawable
        // state here before the layout draws with it.
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        // shift the layout by the gap between text size and line height
        float centreGap = getTextSize() - getLineHeight();
        // Example: text size 40 and line height 47 give a gap of -7, so TOP moves the text up 7 px
        // and BOTTOM moves it down 7 px. CENTER moves it up 3.5 px and is the only branch that
        // also shifts it right by the start padding.
        if (forcedGravity == GRAVITY_TOP) {
            canvas.translate(0, centreGap);
        } else if (forcedGravity == GRAVITY_BOTTOM) {
            canvas.translate(0, -centreGap);
        } else {
            canvas.translate(getPaddingStart(), centreGap / 2);
        }
        // Before the first layout pass there is no layout, so nothing is drawn.
        if (getLayout() != null) {
            getLayout().draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only for CENTER gravity with a non-exact height is the height forced to the text size
        // truncated to int, so a 40.6 px text gives a 40 px height. All other cases pass the spec
        // through unchanged.
        super.onMeasure(widthMeasureSpec,
                forcedGravity != GRAVITY_CENTER || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                        ? heightMeasureSpec : MeasureSpec.makeMeasureSpec((int) getTextSize(), MeasureSpec.EXACTLY)); // height becomes the text size
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This requires the parent to be a View. Example: a percentage of 0.1 with a 600 px parent
        // gives 60 px text.
        if (textPercentHeight > 0.0f) {
            int h = ((View) getParent()).getHeight();
            float textSizePx = textPercentHeight * h;
            if (textSizePx != textPercentHeightPx) {
                textPercentHeightPx = textSizePx;

                // In the layout preview the size is always applied directly, whatever
                // setTextDirect says.
                if (isInEditMode()) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPercentHeightPx);
                } else {
                    setTextSizeInt(textPercentHeightPx);
                }
            }
        }

        // This runs after the height rule, so when both percentages change in the same pass, the
        // width-based size is applied last and takes effect.
        if (textPercentWidth > 0.0f) {
            int w = ((View) getParent()).getWidth();
            float textSizePx = textPercentWidth * w;
            if (textSizePx != textPercentWidthPx) {
                textPercentWidthPx = textSizePx;

                if (isInEditMode()) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPercentWidthPx);
                } else {
                    setTextSizeInt(textPercentWidthPx);
                }

            }
        }
    }

    /**
     * Equal sizes return early, which avoids setting the text size again. Otherwise, unless
     * setTextDirect is set, setTextSize is posted so that it runs outside the current layout pass.
     */
    private void setTextSizeInt(final float size) {
        if (getTextSize() == size) {
            return;
        }
        if (setTextDirect) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } else {
            post(() -> setTextSize(TypedValue.COMPLEX_UNIT_PX, size));
        }
    }

    /**
     * Set the text width percentage.<br>
     * Invalidates the layout -> requires a layout pass.
     *
     * @param percentWidth TextView text width percentage
     */
    public void setPercentWidth(final float percentWidth) {
        // Only the width percentage changes. The new pixel size is computed in the next onLayout.
        this.textPercentWidth = percentWidth;
        requestLayout();
    }

}
