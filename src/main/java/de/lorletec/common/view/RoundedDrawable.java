package de.lorletec.common.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.core.view.GravityCompat;

/**
 * Drawable to draw rounded corners for Bitmaps.
 *
 * @see #setCornerRadius(float)
 * @see #setCircular(boolean)
 */
public class RoundedDrawable extends Drawable {
    /**
     * Default paint flags
     */
    private static final int DEFAULT_PAINT_FLAGS =
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG;

    /**
     * Draws a bitmap with rounded corners, as a circle, or with only some corners rounded.
     * Geometry is computed lazily on the next draw.
     */
    private Bitmap mBitmap;
    private int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    private float mCornerRadius;
    private int mGravity = Gravity.FILL;

    private final Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
    private final Matrix mShaderMatrix = new Matrix();
    private final Rect mDstRect = new Rect();   // gravityCompatApply() sets this
    private final RectF mDstRectF = new RectF();

    private final BitmapShader mBitmapShader;

    /**
     * Bitmap size scaled to mTargetDensity. Both are -1 when there is no usable bitmap.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;

    private boolean mIsCircular;
    private boolean mApplyGravity = true;

    /**
     * Only checked for > 0 in updateDstRect to pick which corners stay rounded. Left is checked
     * after the other three.
     */
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    private boolean notFullSquare = true;

    private final RectF mSquareCornersRect = new RectF();

    /**
     * Returns the paint used to render this drawable.
     */
    public final Paint getPaint() {
        return mPaint;
    }

    /**
     * Returns the bitmap used by this drawable to render. May be null.
     */
    public final Bitmap getBitmap() {
        return mBitmap;
    }

    private void computeBitmapSize() {
        // Scales from the bitmap's own density. For example, a 100 px bitmap at 160 dpi becomes
        // 200 at a target of 320.
        mBitmapWidth = mBitmap.getScaledWidth(mTargetDensity);
        mBitmapHeight = mBitmap.getScaledHeight(mTargetDensity);
    }

    /**
     * Sets the density at which this drawable's bitmap will be rendered.
     *
     * @param canvas The Canvas from which to derive the target density.
     */
    public void setTargetDensity(final Canvas canvas) {
        setTargetDensity(canvas.getDensity());
    }

    /**
     * @param metrics The DisplayMetrics indicating the density configuration of
     *                the canvas
     * @see #setTargetDensity(Canvas)
     */
    public void setTargetDensity(final DisplayMetrics metrics) {
        setTargetDensity(metrics.densityDpi);
    }

    /**
     * @param density The density scale for this Drawable's bitmap
     * @see #setTargetDensity(Canvas)
     */
    public void setTargetDensity(final int density) {
        if (mTargetDensity != density) {
            // A density of 0 means unknown, so the default density is used instead.
            mTargetDensity = (density == 0) ?
                    DisplayMetrics.DENSITY_DEFAULT : density;
            if (mBitmap != null && !mBitmap.isRecycled()) {
                computeBitmapSize();
            }
            invalidateSelf();
        }
    }

    /**
     * Returns the gravity used to position/stretch the bitmap within its
     * bounds.
     *
     * @see #setGravity(int)
     * @see android.view.Gravity
     */
    public int getGravity() {
        return mGravity;
    }

    /**
     * Sets the gravity used to position/stretch the bitmap within its bounds.
     * <p>
     * By default, the gravity is {@code Gravity.FILL}.
     *
     * @param gravity The gravity used to position the bitmap within its bounds.
     * @see #getGravity()
     * @see android.view.Gravity
     */
    public void setGravity(final int gravity) {
        if (mGravity != gravity) {
            mGravity = gravity;
            // Marks the destination rect and shader matrix to be recomputed on the next draw.
            mApplyGravity = true;
            invalidateSelf();
        }
    }

    /**
     * Enables or disables bitmap filtering. By default, filtering is enabled.
     *
     * @param filter true to enable filtering, false to disable
     */
    @Override
    public void setFilterBitmap(final boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    /**
     * Enables or disables the dithering of the inner paint. Dithering is
     * disabled by default.
     *
     * @see Paint#setDither(boolean)
     */
    @Override
    public void setDither(final boolean dither) {
        mPaint.setDither(dither);
        invalidateSelf();
    }

    void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect) {
        // Layout direction 0 is left-to-right, so relative gravities such as START resolve as
        // LEFT.
        GravityCompat.apply(gravity, w, h, container, outRect, 0);
    }

    void updateDstRect() {
        if (mApplyGravity) {
            // Compute the image bounds
            if (mIsCircular) {
                // A square of the bitmap's smaller side is placed first. The result is then shrunk
                // to a centered square. Example: bounds of 200x100 with FILL give a 200x100 rect,
                // so dx=50 and dy=0, leaving a centered 100x100 square with radius 50.
                final int minSize = Math.min(mBitmapWidth, mBitmapHeight);
                gravityCompatApply(mGravity, minSize, minSize, getBounds(), mDstRect);

                final int minDrawSize = Math.min(mDstRect.width(), mDstRect.height());
                final int dx = Math.max(0, (mDstRect.width() - minDrawSize) / 2);
                final int dy = Math.max(0, (mDstRect.height() - minDrawSize) / 2);
                mDstRect.inset(dx, dy);
                // This replaces any radius set earlier, including the provisional one from
                // updateCircularCornerRadius.
                mCornerRadius = minDrawSize * 0.5f;
            } else {
                gravityCompatApply(mGravity, mBitmapWidth, mBitmapHeight,
                        getBounds(), mDstRect);
            }

            mDstRectF.set(mDstRect);

            // The shader is null when the bitmap was missing or recycled at construction.
            if (mBitmapShader != null) {
                mShaderMatrix.setTranslate(mDstRectF.left, mDstRectF.top);
                // Scales by the unscaled pixel size, not the density-scaled size. A 50 px bitmap
                // drawn into a 100 px rect gets a scale of 2.
                mShaderMatrix.preScale(mDstRectF.width() / mBitmap.getWidth(),
                        mDstRectF.height() / mBitmap.getHeight());
                mBitmapShader.setLocalMatrix(mShaderMatrix);
                mPaint.setShader(mBitmapShader);
            }

            // rect drawn over the rounded rect to keep the other corners square
            if (notFullSquare) {
                mSquareCornersRect.set( mDstRectF );
                if (this.top > 0) {
                    mSquareCornersRect.top = mSquareCornersRect.bottom - mCornerRadius - mCornerRadius;
                } else if (this.right > 0) {
                    mSquareCornersRect.right = mSquareCornersRect.left + mCornerRadius + mCornerRadius;
                } else if (this.bottom > 0) {
                    mSquareCornersRect.bottom = mSquareCornersRect.top + mCornerRadius + mCornerRadius;
                } else if (this.left > 0) {
                    mSquareCornersRect.left = mSquareCornersRect.right - mCornerRadius - mCornerRadius;
                }
            }

            mApplyGravity = false;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        final Bitmap bitmap = mBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            updateDstRect();
            // There is no shader when the radius is at or below the threshold, so the bitmap is
            // drawn plainly into mDstRect.
            if (mPaint.getShader() == null) {
                canvas.drawBitmap(bitmap, null, mDstRect, mPaint);
            } else {
                canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mPaint);
                // draw the corners as square...
                if (notFullSquare) {
                    canvas.drawRect(mSquareCornersRect, mPaint);
                }
            }
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return mPaint.getColorFilter();
    }

    /**
     * Sets the drawable to be rendered in a circular fashion. If
     * {@code enabled} is {@code true}, the drawable will render within the
     * largest circle contained in its bounds. If {@code enabled} is
     * {@code false}, the corner radius is reset to 0.
     *
     * @param enabled {@code true} if the drawable should render in a circular
     *                fashion, {@code false} otherwise
     * @see #isCircular()
     */
    public void setCircular(final boolean enabled) {
        mIsCircular = enabled;
        mApplyGravity = true;

        if (enabled) {
            // This integer radius is provisional until updateDstRect sets half of the drawn
            // square.
            updateCircularCornerRadius();
            mPaint.setShader(mBitmapShader);
            invalidateSelf();
        } else {
            // Turning circular mode off clears the radius and removes the shader.
            setCornerRadius(0);
        }
    }

    private void updateCircularCornerRadius() {
        // Integer division: a smaller side of 81 gives 40, not 40.5.
        mCornerRadius = (Math.min(mBitmapHeight, mBitmapWidth)) / 2;
    }

    /**
     * Returns {@code true} if the drawable is circular.
     *
     * @return {@code true} if the drawable is circular
     * @see #setCircular(boolean)
     */
    public boolean isCircular() {
        return mIsCircular;
    }

    /**
     * Sets the corner radius to be applied when drawing the bitmap.
     *
     * @param cornerRadius The radius of the corners in pixels
     * @see #getCornerRadius()
     * @see #setCircular(boolean)
     */
    public void setCornerRadius(final float cornerRadius) {
        if (mCornerRadius == cornerRadius) {
            return;
        }

        // Setting an explicit radius always turns circular mode off.
        mIsCircular = false;
        // A radius of 0.05 or less counts as zero and switches draw() to a plain drawBitmap.
        if (isGreaterThanZero(cornerRadius)) {
            mPaint.setShader(mBitmapShader);
        } else {
            mPaint.setShader(null);
        }
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        if (mIsCircular) {
            updateCircularCornerRadius();
        }
        // Bounds changes take effect on the next draw, through updateDstRect.
        mApplyGravity = true;
    }

    /**
     * Returns the corner radius for this drawable.
     *
     * @see #setCornerRadius(float)
     */
    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    @Override
    public int getOpacity() {
        // Opaque only when the bitmap fills its bounds with no transparency, no alpha and no
        // rounding.
        if ((mGravity == Gravity.FILL) &&
                !mIsCircular &&
                mBitmap != null &&
                !mBitmap.isRecycled() &&
                !mBitmap.hasAlpha() &&
                mPaint.getAlpha() >= 255 &&
                !isGreaterThanZero(mCornerRadius)) {
            return PixelFormat.OPAQUE;
        } else {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public void recycle() {
        // After this, draw() renders nothing because the bitmap is null.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * The four ints choose which corners stay rounded (see updateDstRect). They are stored before
     * setCornerRadius so the shader already exists when it is installed.
     */
    public RoundedDrawable(Resources res, Bitmap bitmap, float cornerRadius, int left, int top, int right, int bottom) {
        if (res != null) {
            mTargetDensity = res.getDisplayMetrics().densityDpi;
        }
        mBitmap = bitmap;
        if ((mBitmap != null) && (!mBitmap.isRecycled())) {
            computeBitmapSize();
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else {
            // -1 is how Drawable reports that there is no intrinsic size.
            mBitmapWidth = mBitmapHeight = -1;
            mBitmapShader = null;
        }

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        setCornerRadius( cornerRadius );
    }

    public RoundedDrawable(Resources res, Bitmap bitmap, float cornerRadius) {
        // The 1s have no effect because notFullSquare is cleared next, which rounds all four
        // corners.
        this( res, bitmap, cornerRadius, 1, 1, 1, 1);
        notFullSquare = false;
    }

    /**
     * Threshold below which a corner radius counts as zero.
     */
    private static final float ANTI_ALIAS_THRESHOLD = 0.05f;

    /**
     * Tests if the given float value is greater than zero, using a small
     * threshold instead of an exact comparison.
     *
     * @param value The float to test
     * @return True if the value is greater than {@link #ANTI_ALIAS_THRESHOLD}
     */
    private static boolean isGreaterThanZero(final float value) {
        return value > ANTI_ALIAS_THRESHOLD;
    }
}
