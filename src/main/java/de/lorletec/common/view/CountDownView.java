/*
 * Draws a circular progress indicator: a full background ring, a clockwise arc from the top
 * covering percent of the circle, and a filled marker dot at the arc's end. Colours and sizes are
 * read from layout attributes during construction. onMeasure forces a square, onSizeChanged
 * derives the ring radius, and setPercent clamps the value and triggers onDraw.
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

/**
 * CountDownView works similar to progress bar
 */
@SuppressWarnings("unused")
public class CountDownView extends View {

    /**
     * ARGB colours. The two size defaults are used as pixels when the attributes are absent,
     * because getDimension returns pixel values.
     */
    public static final int DEFAULT_ELAPSED_COLOR = 0xff369bc6;
    public static final int DEFAULT_BACK_COLOR = 0xff888481;
    public static final int DEFAULT_CIRCLE_WIDTH = 5;
    public static final int DEFAULT_MARKER_RADIUS = 10;
    private float radius;
    private Paint paint;
    private int width;
    private int height;
    /**
     * Progress from 0 to 100, clamped in setPercent.
     */
    private int percent;
    /**
     * These are per instance, so each CountDownView keeps the attributes it was initialised with.
     */
    private int backcolor = DEFAULT_BACK_COLOR;
    private int elapsedcolor = DEFAULT_ELAPSED_COLOR;
    private float circleWidth = DEFAULT_CIRCLE_WIDTH;
    private float markerRadius = DEFAULT_MARKER_RADIUS;

    public CountDownView(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context, attrs);
    }

    private void initializeViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CountDownView, 0, 0);

            try {
                backcolor = a.getColor(R.styleable.CountDownView_backColor, DEFAULT_BACK_COLOR);
                elapsedcolor = a.getColor(R.styleable.CountDownView_elapsedColor, DEFAULT_ELAPSED_COLOR);
                circleWidth = a.getDimension(R.styleable.CountDownView_circleStrokeWidth, DEFAULT_CIRCLE_WIDTH);
                markerRadius = a.getDimension(R.styleable.CountDownView_markerRadius, DEFAULT_MARKER_RADIUS);
            } finally {
                a.recycle();
            }
        }

        paint = new Paint();
        paint.setAntiAlias(true);

        // Layout previews show a quarter-filled ring.
        if (isInEditMode()) {
            percent = 25;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.width = w;
        this.height = h;

        int min = Math.min(w, h);
        // Leaves room for the larger of the half stroke and the marker radius, doubled. Example:
        // 200 px, stroke 5 and marker 10 give max(2.5, 10) = 10, so radius = 100 - 20 = 80. min /
        // 2 is integer division.
        this.radius = min / 2 - (Math.max(circleWidth / 2, markerRadius) * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the smaller of the two spec sizes regardless of the measure mode, so the measured
        // size is square.
        int min = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(min, min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int min = Math.min(width, height);

        float angleMax = 360;

        float sweepAngle = (percent * angleMax) / 100f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleWidth);

        paint.setColor(backcolor);
        canvas.drawCircle(width / 2, height / 2, radius, paint);

        paint.setColor(elapsedcolor);

        // The arc's oval is inset by p on each side so its radius matches the background circle.
        // With the example above, p = max(5, 20) = 20 and the oval spans 20 to 180, giving radius
        // 80. On the longer axis, the inset also adds half the size difference to keep the oval
        // centred.
        float p = Math.max(circleWidth, markerRadius * 2);
        float left = p;
        float top = p;
        if (width > height) {
            left += (width - height) / 2;
            min = height;
        } else {
            top += (height - width) / 2;
        }
        RectF rectF = new RectF(left, top, width - left, height - top);

        float startAngle = -90;

        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);

        // The marker sits at the arc's end, with the angle measured clockwise from the top. For
        // example, 25 percent (90 degrees) gives center x + radius and center y, the 3 o'clock
        // point.
        float cx = (width / 2) + (float) (radius * Math.sin(Math.toRadians(sweepAngle)));
        float cy = (height / 2) - (float) (radius * Math.cos(Math.toRadians(sweepAngle)));

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, markerRadius, paint);

    }

    /**
     * set exact value for angle
     *
     * @param value int for percent
     */
    public void setPercent(int value) {
        // Out-of-range values are clamped rather than rejected; for example, 150 becomes 100 and
        // -5 becomes 0.
        if (value > 100) {
            value = 100;
        } else if (value < 0) {
            value = 0;
        }
        percent = value;
        // redraw view
        invalidate();
    }
}
