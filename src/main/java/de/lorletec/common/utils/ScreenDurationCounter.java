/*
 * Runs an inactivity countdown that warns five seconds before it ends and then reports completion
 * through the callback. Two one-shot tasks on a single-thread scheduler fire after the remaining
 * warning and close delays, and each posts its callback to the main looper. Pausing saves the time
 * left so that resuming continues from there, while a tap or reset restores the full duration,
 * read in minutes from the callback. After onDestroy, resuming does nothing.
 */
package de.lorletec.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.belvirel.Config;

public class ScreenDurationCounter {
	private static final String TAG = "DBG.ScrDurationCounter";
	private static final boolean DEBUG = false;

	/**
	 * With a 2-minute duration the close fires after 120000 ms and the warning after 115000 ms.
	 */
	private static final long DELAY_TO_SHOW_MESSAGE = 5000;

	private ScheduledThreadPoolExecutor mScheduler;
	private ScheduledFuture<?> futureClose;
	private ScheduledFuture<?> futureShowAlert;

	private Handler uiHandler;

	private long timeoutToClose;
	private long timeoutToShowAlert;

	private long timeoutToCloseDefault;
	private long timeoutToShowAlertDefault;

	private ScreenDurationCounterCallback callback;

	public ScreenDurationCounter(ScreenDurationCounterCallback callback) {
		mScheduler = new ScheduledThreadPoolExecutor(1);
		uiHandler = new Handler(Looper.getMainLooper());
		this.callback = callback;
	}

	public void onScreenTap() {
		pauseTimer();
		timeoutToClose = timeoutToCloseDefault;
		timeoutToShowAlert = timeoutToShowAlertDefault;
		resumeTimer();
		callback.onHideWarning();
	}

	private void resumeTimer() {
		if (mScheduler == null) return;

		// Zero marks the defaults as not yet loaded, so they are read on the first resume.
		if (timeoutToCloseDefault == 0) {
			timeoutToCloseDefault = TimeUnit.MINUTES.toMillis(callback.getScreenDuration());
			timeoutToShowAlertDefault = timeoutToCloseDefault - DELAY_TO_SHOW_MESSAGE;
			timeoutToClose = timeoutToCloseDefault;
			timeoutToShowAlert = timeoutToShowAlertDefault;
		}

		futureClose = mScheduler.schedule(() -> {
			uiHandler.post(() -> {
				// Restoring the full durations here means the next resume after finishing starts a
				// fresh countdown.
				timeoutToClose = timeoutToCloseDefault;
				timeoutToShowAlert = timeoutToShowAlertDefault;
				futureClose = null;
				futureShowAlert = null;
				callback.onFinish();
			});
		}, timeoutToClose, TimeUnit.MILLISECONDS);

		futureShowAlert = mScheduler.schedule(() -> {
			uiHandler.post(() -> {
				callback.onShowWarning();
			});
		}, timeoutToShowAlert, TimeUnit.MILLISECONDS);
	}

	public void pauseTimer() {
		if (futureClose != null) {
			// getDelay returns the time still left, e.g. 30000 of 120000 ms, so resumeTimer
			// reschedules only that remainder. Both futures are assigned together, so
			// futureShowAlert is set whenever futureClose is.
			timeoutToClose = futureClose.getDelay(TimeUnit.MILLISECONDS);
			timeoutToShowAlert = futureShowAlert.getDelay(TimeUnit.MILLISECONDS);
			futureClose.cancel(true);
			futureShowAlert.cancel(true);
		}

		if (mScheduler != null) {
			// Cancelled tasks stay queued by default, so the queue is cleared explicitly.
			mScheduler.getQueue().clear();
		}
	}

	public void onPause() {
		pauseTimer();
	}

	public void onResume() {
		resumeTimer();
	}

	public void onDestroy() {
		if (futureClose != null) {
			futureClose.cancel(true);
			futureClose = null;
		}

		if (futureShowAlert != null) {
			futureShowAlert.cancel(true);
			futureShowAlert = null;
		}

		if (mScheduler != null) {
			mScheduler.shutdownNow();
			mScheduler = null;
		}

		if (uiHandler != null) {
			uiHandler = null;
		}
	}

	public void onActivityResult(int requestCode) {
		// When cycling is off the countdown stays paused; otherwise a changed duration replaces
		// the defaults and remaining delays, which take effect on the next resume.
		if (requestCode == Config.SETTINGS_REQUEST_CODE) {
			if (!callback.screenCycleEnabled()) {
				pauseTimer();
				return;
			}

			long inputTime = TimeUnit.MINUTES.toMillis(callback.getScreenDuration());
			if (inputTime != timeoutToCloseDefault) {
				timeoutToCloseDefault = inputTime;
				timeoutToShowAlertDefault = timeoutToCloseDefault - DELAY_TO_SHOW_MESSAGE;
				timeoutToClose = timeoutToCloseDefault;
				timeoutToShowAlert = timeoutToShowAlertDefault;
			}
		}
	}

	public void resetAndResume() {
		pauseTimer();
		timeoutToClose = timeoutToCloseDefault;
		timeoutToShowAlert = timeoutToShowAlertDefault;
		resumeTimer();
	}

	public void onTouchEvent(MotionEvent ev) {
		// Only finger-down counts, so one gesture restarts the countdown once.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			onScreenTap();
		}
	}

	public interface ScreenDurationCounterCallback {
		long getScreenDuration();
		boolean screenCycleEnabled();

		void onShowWarning();
		void onHideWarning();

		void onFinish();
	}

	/**
	 * getScreenDuration stays abstract; cycling defaults to disabled and the notifications do
	 * nothing.
	 */
	public abstract static class ScreenDurationCounterCallbackAdapter implements ScreenDurationCounterCallback {
		@Override
		public boolean screenCycleEnabled() {
			return false;
		}

		@Override
		public void onShowWarning() {
		}

		@Override
		public void onHideWarning() {
		}

		@Override
		public void onFinish() {

		}
	}
}
