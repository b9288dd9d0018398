package de.belvirel.queue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PusherEvent;

import de.belvirel.DigitalSignageApp;
import de.belvirel.FlavorManager;
import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.background.PusherManager;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.model.QueueDB;
import de.belvirel.helper.Preferences;
import de.belvirel.jobs.QueueJob;
import de.lorletec.api.model.QueueItem;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Queue display of a project with the queue feature. Queue items arrive as Pusher events on the
 * poi's queue channel and are stored and announced by QueueJob. A called entry (type 0) is shown
 * in the announce area and hidden again after the call-up duration. With the health cycle
 * enabled, the list of waiting entries (type 1) is shown every health cycle duration. While
 * paused (settings open, app in background) nothing new is shown.
 */
public class QueueManager {

    private static final String TAG = "DBG.QueueManager";

    public static final String CHANNEL_PREFIX = "public-queue-";
    public static final String EVENT_QUEUE_UPDATE = "queue_update";
    /**
     * Back stack name that MainActivityBase pops to hide the queue.
     */
    private static final String BACKSTACK_NAME = "QueueFragment";

    private final EventBus bus;
    private final ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture<?> hideFuture;
    private ScheduledFuture<?> healthFuture;
    private String channel;

    private int callUpDuration;
    private boolean healthEnabled;
    private int healthCycleDuration;
    private boolean paused;
    private boolean released;

    private final ChannelEventListener listener = new ChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String channelName) {
            L.d(TAG, "subscribed " + channelName);
        }

        @Override
        public void onEvent(PusherEvent event) {
            // "null" as data clears the queue (see QueueJob).
            QueueItem item = PusherManager.getInstance().gson.fromJson(event.getData(), QueueItem.class);
            DigitalSignageApp.getJobManager().addJobInBackground(new QueueJob(item));
        }
    };

    public QueueManager() {
        Preferences preferences = Preferences.getInstance();
        bus = EventBus.getDefault();
        callUpDuration = preferences.getCallUpDuration();
        healthEnabled = preferences.isHealthCycleEnabled();
        healthCycleDuration = preferences.getHealthDuration();
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setRemoveOnCancelPolicy(true);
    }

    public synchronized void start() {
        String poiId = Preferences.getInstance().getPoiId();
        if (!Empty.is(poiId)) {
            channel = CHANNEL_PREFIX + SystemUtils.getMd5Hash(poiId);
            PusherManager.getInstance().subscribe(channel, listener, EVENT_QUEUE_UPDATE);
        }
        scheduleHealthCycle();
    }

    /**
     * Stops receiving queue items.
     */
    public synchronized void stop() {
        if (channel != null) {
            PusherManager.getInstance().unsubscribe(channel);
            channel = null;
        }
    }

    /**
     * Stops the timers and hides the queue. The manager can't be used afterwards.
     */
    public synchronized void release() {
        released = true;
        scheduler.shutdownNow();
        bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, null, true));
    }

    public synchronized void pause() {
        paused = true;
        scheduleHealthCycle();
    }

    public synchronized void resume() {
        paused = false;
        scheduleHealthCycle();
    }

    /**
     * Shows the queue fragment for data (see QueueFragmentImpl.create) in the announce area. Runs
     * on the main thread.
     */
    public void showQueueFragment(FragmentManager fragmentManager, Object data, boolean show, int subType) {
        if (!show) {
            fragmentManager.popBackStack(BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        synchronized (this) {
            if (paused || released || data == null) return;
        }
        Fragment current = fragmentManager.findFragmentById(R.id.announce_fragment);
        // A removal (subType 2) while the list is shown is handled by the list itself.
        if (subType == 2 && current instanceof QueueFragment && ((QueueFragment) current).getType() == 1) {
            return;
        }
        Fragment fragment = FlavorManager.createQueueFragment(data, subType);
        if (fragment == null) return;
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.fade_in_2000, R.animator.fade_out_2000)
                .replace(R.id.announce_fragment, fragment, BACKSTACK_NAME)
                .addToBackStack(BACKSTACK_NAME)
                .commitAllowingStateLoss();
        hideQueueWithDelay();
    }

    /**
     * Hides the queue after the call-up duration; a later call restarts the delay.
     */
    public synchronized void hideQueueWithDelay() {
        if (released) return;
        if (hideFuture != null) hideFuture.cancel(false);
        hideFuture = scheduler.schedule(
                () -> bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, null, true)),
                callUpDuration, TimeUnit.SECONDS);
    }

    public synchronized void setCallUpDuration(int duration) {
        callUpDuration = duration;
    }

    public synchronized void setHealthEnabled(boolean enabled) {
        healthEnabled = enabled;
        scheduleHealthCycle();
    }

    public synchronized void setHealthCycleDuration(int duration) {
        healthCycleDuration = duration;
        scheduleHealthCycle();
    }

    private void scheduleHealthCycle() {
        if (released) return;
        if (healthFuture != null) {
            healthFuture.cancel(false);
            healthFuture = null;
        }
        if (healthEnabled && !paused && healthCycleDuration > 0) {
            healthFuture = scheduler.scheduleWithFixedDelay(this::showWaitingList,
                    healthCycleDuration, healthCycleDuration, TimeUnit.SECONDS);
        }
    }

    private void showWaitingList() {
        List<QueueDB> all = AppDatabase.getInstance().queueDao().getAll();
        if (Empty.is(all)) return;
        bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, 1, new ArrayList<>(all), false));
    }
}
