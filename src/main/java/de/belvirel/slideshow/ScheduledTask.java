/*
 * Base for timed tasks that report start and end to a TaskLifecycle listener on the main thread.
 * All instances share one lazily created InternalHandler bound to the main Looper. Subclasses post
 * MESSAGE_TASK_START or MESSAGE_TASK_END with themselves as the message object, and the handler
 * dispatches it to that task's listener. mStartAt and mEndAt hold times in the unit getUnit
 * reports, seconds.
 */
package de.belvirel.slideshow;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

public class ScheduledTask<T extends ScheduledTask> implements Runnable {
    protected static final int MESSAGE_TASK_START = 1;
    protected static final int MESSAGE_TASK_END = 2;
    private static InternalHandler sHandler;
    private final android.os.Handler mHandler;
    protected TaskLifecycle<T> mLifecycleListener;
    protected long mStartAt;
    protected long mEndAt;

    public ScheduledTask() {
        mHandler = getMainHandler();
    }

    private static Handler getMainHandler() {
        // The lock makes tasks constructed on different threads all receive the same handler
        // instance.
        synchronized (AsyncTask.class) {
            if (sHandler == null) {
                sHandler = new InternalHandler(Looper.getMainLooper());
            }
            return sHandler;
        }
    }

    protected void sendMessageNow(int msgCode, Object obj) {
        // obj must be a ScheduledTask, because InternalHandler casts it when dispatching.
        mHandler.obtainMessage(msgCode, obj).sendToTarget();
    }

    /**
     * The delay is in milliseconds, while mStartAt and mEndAt are in seconds.
     */
    protected void sendMessageDelayed(int msgCode, Object obj, long delayMillis) {
        Message msg = mHandler.obtainMessage(msgCode, obj);
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    @Override
    public void run() {

    }

    public void setLifecycleListener(TaskLifecycle<T> listener) {
        mLifecycleListener = listener;
    }

    public long getStartAt() {
        return mStartAt;
    }

    public TimeUnit getUnit() {
        return TimeUnit.SECONDS;
    }

    public void cancel() {
        if (mHandler != null) {
            // Because the handler is shared, the null token removes pending messages of every
            // ScheduledTask, not only this one.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private static class InternalHandler<T extends ScheduledTask<T>> extends Handler {

        InternalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ScheduledTask result = (ScheduledTask) msg.obj;
            // The listener is read when the message is handled, not when it is posted, so clearing
            // it in between suppresses the callback; unknown codes are ignored.
            if (result.mLifecycleListener == null) {
                return;
            }
            switch (msg.what) {
                case ScheduledTask.MESSAGE_TASK_START:
                    result.mLifecycleListener.onStart(result);
                    break;
                case ScheduledTask.MESSAGE_TASK_END:
                    result.mLifecycleListener.onEnd(result);
                    break;
            }
        }
    }
}
