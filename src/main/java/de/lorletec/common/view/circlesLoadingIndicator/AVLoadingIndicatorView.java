package de.lorletec.common.view.circlesLoadingIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: a ring of circles that grow and fade one after the other, going round once
 * a second. It animates only while it is shown and attached to a window.
 */
public class AVLoadingIndicatorView extends View {

    private static final int CIRCLES = 8;
    private static final long CYCLE_MS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float maxRadius = size / 10f;
        float ringRadius = size / 2f - maxRadius;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float phase = (SystemClock.uptimeMillis() % CYCLE_MS) / (float) CYCLE_MS;

        for (int i = 0; i < CIRCLES; i++) {
            // 1 for the circle at the head of the run, falling to 0 behind it
            float age = (phase * CIRCLES - i + CIRCLES) % CIRCLES / CIRCLES;
            float scale = 1f - age;
            double angle = 2 * Math.PI * i / CIRCLES - Math.PI / 2;
            mPaint.setAlpha((int) (55 + 200 * scale));
            canvas.drawCircle(cx + (float) (ringRadius * Math.cos(angle)),
                    cy + (float) (ringRadius * Math.sin(angle)),
                    maxRadius * (0.4f + 0.6f * scale), mPaint);
        }

        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
