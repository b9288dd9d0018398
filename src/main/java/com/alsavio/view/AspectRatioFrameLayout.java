package com.alsavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that sizes itself to the aspect ratio of its content (a video or thumb), within the
 * space its parent offers. The resize mode says which side is kept.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    /** Shrinks one side so the content fits inside the offered space. */
    public static final int RESIZE_MODE_FIT = 0;
    /** Keeps the width and derives the height. */
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /** Keeps the height and derives the width. */
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /** Takes the offered space and ignores the aspect ratio. */
    public static final int RESIZE_MODE_FILL = 3;
    /** Grows one side so the content covers the offered space. */
    public static final int RESIZE_MODE_ZOOM = 4;

    private float aspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width divided by height; 0 or less means unknown, and the layout measures as a FrameLayout. */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0 || resizeMode == RESIZE_MODE_FILL) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                if (width == 0) return;
                height = Math.round(width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                if (height == 0) return;
                width = Math.round(height * aspectRatio);
                break;
            default:
                if (width == 0 || height == 0) return;
                boolean contentWider = aspectRatio > (float) width / height;
                // Fit keeps the side along which the content is longer, zoom keeps the other one.
                if ((resizeMode == RESIZE_MODE_ZOOM) == contentWider) {
                    width = Math.round(height * aspectRatio);
                } else {
                    height = Math.round(width / aspectRatio);
                }
        }
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
