/*
 * Draws a countdown as a number centred in the view, optionally surrounded by an arc that grows
 * clockwise from the top, with the arc and number colour blended from a start to an end colour.
 * start sets the counter and duration, creates a one-second PausableTimer that decrements both,
 * and runs a linear ValueAnimator over the arc. All colour, text and redraw updates go through
 * setSweepAngle. pause, resume and release act on the timer and the animator together, and release
 * also runs on detach. Colours set by setColors, show or setColorFinish take effect at the next
 * setSweepAngle call.
 */
package de.lorletec.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import de.lorletec.common.R;
import de.lorletec.common.utils.PausableTimer;

/**
 * CountDownNewView works similar to progress bar
 */
@SuppressWarnings("unused")
public class CountDownNewView extends View {

    private static final String TAG = "DBG.CountDownNewView";
    private static final boolean DEBUG = false;

    /**
     * Both fractions are of the view width and are applied in onSizeChanged.
     */
    public static final float STROKE_WIDTH_PERCENT = 0.05f;
    public static final float TEXT_SIZE_PERCENT = 0.333f;

    private int mStrokeColor;

    private int mStartColor;
    private int mEndColor;

    private Paint mPaint;

    private float sweepAngle;

    private RectF mRect;

    private PausableTimer mScheduler;

    //好几秒前显示的是结束时间的颜色
    private int mFinishSec;
    /**
     * Arc angle, in degrees, from which the end-colour blend starts when mFinishSec is nonzero; it
     * is computed in start.
     */
    private float mFixAngle;

    private Paint mTextPaint;

    private Rect mTextRect;

    private int mDuration;

    /**
     * Counter value that the cached string and position were computed for; -1 means none yet.
     */
    private int mCalculatedText;
    private String mCalculatedTextStr;
    private int mCalculatedTextY;
    private int mCalculatedTextX;

    private ValueAnimator mProgress;

    private boolean showBackgroundStroke;
    private Paint mBackgroundStrokePaint;
    private int mBackgroundStrokeColor;

    //Color of counter text, default set as mStrokeColor if not set
    private int mTextColor;
    /**
     * Counter value to display, decremented on each tick; it is -1 before start, and the text is
     * drawn only while it is above zero.
     */
    private int mCounterStart;

    private boolean showCircle;

    public CountDownNewView(Context context) {
        this(context, null);
    }

    public CountDownNewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownNewView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttrs(context, attrs);
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, de.lorletec.common.R.styleable.CountDownNewView, 0, 0);

        // All three colours start out equal, so no blend is visible until setColorFinish or show
        // changes the start or end colour.
        int strokeColor = a.getColor(de.lorletec.common.R.styleable.CountDownNewView_cdForegroundStrokeColor,
                ContextCompat.getColor(context, android.R.color.darker_gray));
        setColors(strokeColor, strokeColor, strokeColor);

        // Defaulting to mStrokeColor marks the text as following the progress colour.
        // setSweepAngle checks this equality, so an explicit text colour equal to the stroke
        // colour behaves the same way.
        mTextColor = a.getColor(de.lorletec.common.R.styleable.CountDownNewView_cdTextColor, mStrokeColor);

        this.showCircle = a.getBoolean(de.lorletec.common.R.styleable.CountDownNewView_progressShowCircle, true);

        showBackgroundStroke = a.getBoolean(R.styleable.CountDownNewView_cdDrawBackgroundStroke, false);

        // The background colour is read only when the background ring is enabled, and its paint is
        // only created in that case.
        if (showBackgroundStroke) {
            mBackgroundStrokeColor = a.getColor(R.styleable.CountDownNewView_cdBackgroundStrokeColor, Color.WHITE);
        }

        a.recycle();

        init();
    }

    private void init() {
        mDuration = -1;
        mCounterStart = -1;
        mCalculatedText = -1;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setShader(null);

        mRect = new RectF();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (mTextColor != mStrokeColor) {
            mTextPaint.setColor(mTextColor);
        } else {
            mTextPaint.setColor(mStrokeColor);
        }

        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mTextRect = new Rect();

        if (showBackgroundStroke) {
            mBackgroundStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
            mBackgroundStrokePaint.setColor(mBackgroundStrokeColor);
        }
    }

    /**
     * Starts the countdown.
     * @param counterStart      value shown by the counter at the start
     * @param over              not used
     * @param under             start position of the progress, in segments
     * @param finish            end position of the progress, in segments
     * @param duration          duration in seconds
     * @param totalTime         number of segments in a full circle
     */
    public void start(int counterStart, int over, int under, int finish, int duration, int totalTime) {
        mDuration = duration;
        mCounterStart = counterStart;

        // The timer is created only on the first start. A later start while it exists only resets
        // the counter and duration, and the existing tick schedule keeps running. Ticks begin one
        // second after creation and repeat every second.
        if (mScheduler == null) {
            mScheduler = new PausableTimer();

            mScheduler.scheduleAtFixedRate(this::timeTick, 1000, 1000);
        }
        if (showCircle) {
            // Example: totalTime 60, under 0 and finish 60 give 6 degrees per segment and an arc
            // from 0 to 360. With mFinishSec 10, mFixAngle is 6 * (60 - 0 - 10) + 0 = 300 degrees.
            float segmentAngle = 360f / totalTime;
            float under_degree = segmentAngle * under;
            float finish_degree = segmentAngle * finish;
            if (mFinishSec != 0) {
                mFixAngle = segmentAngle * (finish - under - mFinishSec) + under_degree;
            }
            // An arc animation still running from an earlier start is stopped first.
            if (mProgress != null) {
                mProgress.cancel();
            }
            mProgress = ValueAnimator.ofFloat(under_degree, finish_degree);
            mProgress.setDuration(mDuration * 1000L);
            mProgress.addUpdateListener(animation -> {
                // Rounding to whole degrees and skipping unchanged values limits setSweepAngle,
                // and with it invalidate and requestLayout, to frames where the rounded angle
                // changes.
                int curDegree = Math.round((float) animation.getAnimatedValue());
                if (sweepAngle != curDegree) {
                    setSweepAngle(curDegree);
                }
            });
            mProgress.setInterpolator(new LinearInterpolator());
            mProgress.start();
        } else {
            // Without the circle, this builds the counter text and its position so the first draw
            // has a number to show.
            setSweepAngle(sweepAngle);
        }
    }

    private void timeTick() {
        mDuration--;
        mCounterStart--;
        // Without the circle no animator updates the counter text, so each tick does.
        if (!showCircle) {
            post(() -> setSweepAngle(sweepAngle));
        }
        // With the circle, the timer stops one tick earlier. For duration 5, ticks take it to 4,
        // 3, 2, 1, and release runs on the fourth tick, which also cancels the arc animation.
        // Without the circle, release runs on the fifth tick.
        if (mDuration <= ((showCircle) ? 1 : 0)) {
            release();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Text size and stroke width scale with the width only, so a wide but short view gets a
        // large number.
        mTextPaint.setTextSize(width * TEXT_SIZE_PERCENT);
        float strokeW = width * STROKE_WIDTH_PERCENT;

        // Example for a 200 x 200 view: stroke 10, side 190, radius 95, and left = 100 - 95 = 5
        // because the strokeW terms cancel. The rect spans 5 to 195, and half the stroke on each
        // side reaches exactly 0 and 200.
        float side = Math.min(width, height) - strokeW;
        float radius = side / 2;
        float centerX = width / 2f;
        float centerY = height / 2f;

        float left = (centerX - strokeW) - radius + strokeW;
        float top = (centerY - strokeW) - radius + strokeW;

        mRect.set(left, top, left + side, top + side);

        mPaint.setStrokeWidth(strokeW);

        if (showBackgroundStroke) {
            mBackgroundStrokePaint.setStrokeWidth(strokeW);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer and the animator so neither keeps updating a detached view.
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawn first so the number and the progress arc paint over the background ring.
        if (showBackgroundStroke) {
            canvas.drawOval(mRect, mBackgroundStrokePaint);
        }

        // Layout previews show a fixed sample number and arc, because no countdown runs there.
        if (isInEditMode()) {
            mTextPaint.getTextBounds("88:88", 0, 5, mTextRect);
            float x = (getWidth() / 2f) - (mTextRect.width() / 2f) - mTextRect.left;
            float y = (getHeight() / 2f) + (mTextRect.height() / 2f) - mTextRect.bottom;
            canvas.drawText("88:88", x, y, mTextPaint);

            float start = 270;
            float sweep = 160;
            canvas.drawArc(mRect, start, sweep, false, mPaint);

            return;
        }

        // mCalculatedTextX stays 0 until setSweepAngle has run once, so no text is drawn before
        // the first arc update, or before start when the circle is hidden.
        if (mCounterStart > 0 && mCalculatedTextX > 0) {
            canvas.drawText(mCalculatedTextStr, mCalculatedTextX, mCalculatedTextY, mTextPaint);
        }

        if (showCircle) {
            // 270 degrees is the top of the oval, and a positive sweep runs clockwise.
            canvas.drawArc(mRect, 270, sweepAngle, false, mPaint);
        }

    }

    /**
     * Colors
     *
     * @param strokeColor       color for the progress and counter
     * @param startColor:       color of circle and counter in the beginning
     * @param endColor          color of progress circle that varies based on counter time
     */
    public void setColors(int strokeColor, int startColor, int endColor) {
        // The colours are only stored here; the paints pick them up at the next setSweepAngle
        // call.
        mStrokeColor = strokeColor;
        mStartColor = startColor;
        mEndColor = endColor;
    }

    /**
     * set exact value for angle
     *
     * @param value angle in degrees
     */
    private void setSweepAngle(float value) {
        // Set Angle
        sweepAngle = value;
        // The colour is computed only when something uses it: the arc, or text that follows the
        // progress colour.
        if (showCircle || mTextColor == mStrokeColor) {

            int progress_color;

            if (mFinishSec == 0) {
                // Without a finish window, the blend spans the whole circle; for example, 180
                // degrees gives the midpoint between the start and end colours.
                progress_color = ColorUtils.blendARGB(mStartColor, mEndColor, sweepAngle / 360);
            } else {
                // With a finish window, the start colour holds until the counter reaches
                // mFinishSec, and then the blend spans mFixAngle to 360. With mFixAngle 300, an
                // angle of 330 gives (330 - 300) / 60 = 0.5.
                if (mCounterStart <= mFinishSec) {
                    progress_color = ColorUtils.blendARGB(mStartColor, mEndColor, (sweepAngle - mFixAngle) / (360 - mFixAngle));
                } else {
                    progress_color = mStartColor;
                }
            }

            if (mTextColor == mStrokeColor) {
                mTextPaint.setColor(progress_color);
            }
            if (showCircle) {
                mPaint.setColor(progress_color);
            }
        }

        if (mCounterStart >= 0 && mCalculatedText != mCounterStart) {
            // cache the counter text and its position so onDraw does not recalculate it
            mCalculatedText = mCounterStart;
            mCalculatedTextStr = String.valueOf(mCalculatedText);

            mTextPaint.getTextBounds(mCalculatedTextStr, 0, mCalculatedTextStr.length(), mTextRect);
            // Centres the text bounds on the view; subtracting left and bottom removes the glyph
            // offsets from the drawing origin and the baseline.
            mCalculatedTextX = (int) ((getWidth() / 2f) - (mTextRect.width() / 2f) - mTextRect.left);
            mCalculatedTextY = (int) ((getHeight() / 2f) + (mTextRect.height() / 2f) - mTextRect.bottom);
        }

        invalidate();
        // requestLayout is skipped during a layout pass; invalidate has already scheduled the
        // redraw.
        if (isInLayout()) {
            return;
        }
        requestLayout();
    }

    /**
     * The fields are set to null, so repeated calls do nothing and a later start creates a new
     * timer.
     */
    public void release() {
        if (mScheduler != null) {
            mScheduler.release();
            mScheduler = null;
        }
        if (mProgress != null) {
            mProgress.cancel();
            mProgress = null;
        }
    }

    /**
     * Only the flag changes; nothing is redrawn, started or stopped here.
     */
    public void setShowCircle(boolean showCircle) {
        if (this.showCircle == showCircle) return;
        this.showCircle = showCircle;
        //maybe we should re-init the colors depending on whether we use progress or not
    }

    /**
     * Sets the counter, the duration and a single start and end colour, without starting the timer
     * or animator and without redrawing.
     */
    public void show(int colors, int duration) {
        mDuration = duration;
        mCounterStart = duration;
        mStartColor = colors;
        mEndColor = colors;
    }

    /**
     * Each part is skipped if start has not created it or release has cleared it.
     */
    public void pause() {
        if (mScheduler != null) {
            mScheduler.pause();
        }
        if (mProgress != null) {
            mProgress.pause();
        }
    }

    public void resume() {
        if (mScheduler != null) {
            mScheduler.resume();
        }
        if (mProgress != null) {
            mProgress.resume();
        }
    }

    public void setColorFinish(int finishSec, int colorFinish) {
        // A nonzero value turns on the late end-colour blend, towards colorFinish, in start and
        // setSweepAngle.
        mFinishSec = finishSec;
        mEndColor = colorFinish;
    }
}
