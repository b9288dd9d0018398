/*
 * Stand-in for BlurView of the BlurView library (com.eightbitlab:blurview), which no registry
 * here serves. It is a FrameLayout that, once set up with a root view, draws the frame-clear
 * drawable (if any) and a translucent overlay under its children instead of a blurred copy of
 * the root. The chained setters of the library's facade are kept for the callers.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    /** Drawn over the area the blur would cover. */
    private static final int OVERLAY_COLOR = 0x66000000;

    private ViewGroup rootView;
    private Drawable frameClearDrawable;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Starts drawing the overlay for the content of rootView; the setters chain on the result. */
    public BlurView setupWith(ViewGroup rootView) {
        this.rootView = rootView;
        invalidate();
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        this.frameClearDrawable = frameClearDrawable;
        invalidate();
        return this;
    }

    // No blur is computed, so the algorithm, radius, auto-update and transformation-matrix
    // settings have nothing to act on.
    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        return this;
    }

    public BlurView setBlurAutoUpdate(boolean enabled) {
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rootView == null) {
            return;
        }
        if (frameClearDrawable != null) {
            // Drawn with its own bounds: it is usually the window background, shared with the window.
            frameClearDrawable.draw(canvas);
        }
        canvas.drawColor(OVERLAY_COLOR);
    }
}
