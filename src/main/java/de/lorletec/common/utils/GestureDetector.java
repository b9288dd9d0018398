package de.lorletec.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a confirmed single tap (a tap not followed by a second one within the double tap
 * timeout) and a long press from the raw touch events of an activity, e.g. fed from
 * dispatchTouchEvent. Unlike the framework detector it can be paused (no detection, pending
 * gestures dropped) and resumed, and pending gestures can be cancelled.
 */
public class GestureDetector {

    public interface OnGestureListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        default void onLongPress(MotionEvent e) {
        }
    }

    public static class SimpleOnGestureListener implements OnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }

    private final OnGestureListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlopSquare;
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    private boolean paused;
    private MotionEvent downEvent;
    private boolean inTapRegion;
    private boolean longPressed;
    /** the current touch is the second tap of a double tap, which confirms no single tap */
    private boolean secondTap;
    private MotionEvent tapEvent;

    private final Runnable longPress = this::dispatchLongPress;
    private final Runnable tapConfirmed = this::dispatchSingleTap;

    public GestureDetector(Context context, OnGestureListener listener) {
        this.listener = listener;
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (paused) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(longPress);
                secondTap = tapEvent != null;
                if (secondTap) {
                    handler.removeCallbacks(tapConfirmed);
                    recycleTapEvent();
                }
                recycleDownEvent();
                downEvent = MotionEvent.obtain(ev);
                inTapRegion = true;
                longPressed = false;
                handler.postDelayed(longPress, longPressTimeout);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inTapRegion && downEvent != null) {
                    float dx = ev.getX() - downEvent.getX();
                    float dy = ev.getY() - downEvent.getY();
                    if (dx * dx + dy * dy > touchSlopSquare) {
                        inTapRegion = false;
                        handler.removeCallbacks(longPress);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // more than one finger is no tap and no long press
                inTapRegion = false;
                handler.removeCallbacks(longPress);
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (inTapRegion && !longPressed && !secondTap && downEvent != null) {
                    tapEvent = MotionEvent.obtain(downEvent);
                    handler.postDelayed(tapConfirmed, doubleTapTimeout);
                }
                recycleDownEvent();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        return longPressed;
    }

    /**
     * Stops detecting until resume() and drops any pending tap or long press.
     */
    public void pause() {
        paused = true;
        cancel();
    }

    public void resume() {
        paused = false;
    }

    /**
     * Drops a pending tap or long press, e.g. when the activity stops mid gesture.
     */
    public void cancel() {
        handler.removeCallbacks(longPress);
        handler.removeCallbacks(tapConfirmed);
        recycleDownEvent();
        recycleTapEvent();
        inTapRegion = false;
        longPressed = false;
        secondTap = false;
    }

    private void dispatchLongPress() {
        if (downEvent == null) {
            return;
        }
        longPressed = true;
        inTapRegion = false;
        listener.onLongPress(downEvent);
    }

    private void dispatchSingleTap() {
        MotionEvent e = tapEvent;
        tapEvent = null;
        if (e != null) {
            listener.onSingleTapConfirmed(e);
            e.recycle();
        }
    }

    private void recycleDownEvent() {
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }

    private void recycleTapEvent() {
        if (tapEvent != null) {
            tapEvent.recycle();
            tapEvent = null;
        }
    }
}
