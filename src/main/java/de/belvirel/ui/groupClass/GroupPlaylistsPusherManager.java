/*
 * Coordinates one group playlist across devices over a Pusher presence channel, in one of two
 * roles chosen by isKiosk. The constructor queues a job to fetch the playlist, marks this device
 * as pinged and subscribes; statuses go out through sendStatus and are queued in mPendingEvents
 * until the channel is subscribed and connected, then flushed by onSubscribed. The kiosk records
 * each device's status in mPlaylistStatus and answers new devices with a pong. Once every device,
 * at least two, is ready, a debounced task on its own HandlerThread broadcasts a force-play with
 * the wait left and posts a local MODE_PLAY event. A TV answers pings, reports server discovery
 * and force-play to its callback, and turns heart-rate user and sample events into HrEvents.
 * release tears all of this down once.
 */
package de.belvirel.ui.groupClass;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.birbit.android.jobqueue.TagConstraint;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.background.PusherManager;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.events.GroupClassPlaylistEvent;
import de.belvirel.events.HrEvent;
import de.belvirel.jobs.GetGroupPlaylistJob;
import de.belvirel.model.hr.HrPusherUser;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.api.model.hr.HrPusherEvent;
import de.lorletec.api.model.hr.HrPusherUserSettings;
import de.lorletec.api.model.hr.PusherEventPlaylistStatus;
import de.lorletec.api.model.pusher.PusherGroupPlaylistEvent;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Communication manager for processing group playlist pusher events
 */
public class GroupPlaylistsPusherManager {
    public static final String TAG = "DBG.PusherManager.GP";
    private static final String EVENT_GROUP_PLAYLIST = "client-group-playlist";
    private static final String EVENT_HR = "client-hr";
    private static final String EVENT_USERS_DISCONNECT = "client-users-disconnect";
    /**
     * These two are prefixes matched against the start of an event's data, not event names: after
     * user: comes a user JSON, after xuser: a bare user id.
     */
    private static final String EVENT_HR_USER_ADD = "user:";
    private static final String EVENT_HR_USER_REMOVE = "xuser:";
    /**
     * Status values exchanged in client-group-playlist events; the kiosk registers a device on
     * PING_SERVER or PONG_CLIENT and starts the class only when every entry is CLIENT_READY.
     */
    public static final String STATUS_CLIENT_READY = "STATUS_CLIENT_READY";
    public static final String STATUS_PING_SERVER = "STATUS_PING_SERVER";
    private static final String STATUS_PING_CLIENT = "STATUS_PING_CLIENT";
    private static final String STATUS_PONG_SERVER = "STATUS_PONG_SERVER";
    private static final String STATUS_PONG_CLIENT = "STATUS_PONG_CLIENT";
    private static final String STATUS_FORCE_PLAY = "STATUS_FORCE_PLAY";

    private static final boolean DEBUG = false;
    /**
     * Random tag given to the playlist job so release can cancel exactly that job.
     */
    private String getGroupPlaylistEventId;
    /**
     * Incoming statuses naming another playlist are ignored.
     */
    public String mPlaylistId;
    /**
     * Once true, nearly every public method and listener callback returns early; release runs its
     * body only once.
     */
    public boolean mIsReleased;
    /**
     * Gates the heart-rate branches of onEvent and the testing feed in debugHr; false until set
     * from outside.
     */
    public boolean mHrEnabled;
    private PusherManager mPusherManager;
    private boolean isKiosk;
    private String mDeviceId;
    private String mChannelName;
    /**
     * Device id to last status, including this device. Accessed under its own lock because the
     * start check reads it on the pl-mgr handler thread.
     */
    private HashMap<String, String> mPlaylistStatus;
    /**
     * Statuses awaiting a subscribed, connected channel, sent in insertion order.
     */
    private ArrayList<PusherEventPlaylistStatus> mPendingEvents;
    private PresenceChannel mChannel;
    /**
     * Heart-rate users known on a TV, by id; an HR sample is posted only if its profile is a key
     * here.
     */
    private HashMap<String, HrPusherUser> mUsers;
    /**
     * Set on PONG_SERVER and cleared on every successful subscription.
     */
    private boolean isServerFound;
    private GroupPlaylistPusherCallback mSubscriptionCallback;
    /**
     * Forwarded into each HrEvent; 200 unless setAvatarSize changes it.
     */
    private int mAvatarSize;
    /**
     * The thread, handler and start task exist only in kiosk mode.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private Runnable mDelayedStart;
    /**
     * Reference point for the six-second get-ready window reported with force-play.
     */
    private long startCachingTime;
    /**
     * True from subscribe until success or auth failure; onSubscribed acts only while it is true.
     */
    private boolean isSubscribing;
    private Playlist playlist;
    private ScheduledThreadPoolExecutor mDebugHRScheduler;

    public GroupPlaylistsPusherManager(PusherManager parent, boolean isKiosk, String deviceId,
                                       PusherGroupPlaylistEvent pusherGroupPlaylistEvent) {
        mPusherManager = parent;
        mPlaylistId = pusherGroupPlaylistEvent._id;
        getGroupPlaylistEventId = UUID.randomUUID().toString();
        this.isKiosk = isKiosk;
        mDeviceId = deviceId;
        mChannelName = pusherGroupPlaylistEvent.pusher_channel_hr;
        mPlaylistStatus = new HashMap<>();
        mPendingEvents = new ArrayList<>();
        mIsReleased = false;
        mAvatarSize = 200;
        // A kiosk needs its own looper for the debounced start check; a TV instead resumes the
        // playlist cache.
        if (isKiosk) {
            mThread = new HandlerThread("pl-mgr");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        } else {
            PlaylistCache.getInstance().resume();
        }
        DigitalSignageApp.getJobManager().addJobInBackground(new GetGroupPlaylistJob(pusherGroupPlaylistEvent, getGroupPlaylistEventId));
        // This device counts as not ready until setPlaylist or reset marks it CLIENT_READY.
        mPlaylistStatus.put(deviceId, STATUS_PING_CLIENT);

        // Subscribing last means the listener sees every field already initialized.
        subscribe();
    }

    public void release(boolean sendStopEvent, boolean isRealStop) {
        if (mIsReleased) return;
        mIsReleased = true;
        // Cancels by the tag from the constructor, so only this manager's fetch is dropped.
        DigitalSignageApp.getJobManager().cancelJobsInBackground(null, TagConstraint.ALL, getGroupPlaylistEventId);
        synchronized (mPlaylistStatus) {
            mPlaylistStatus.clear();
        }
        mPendingEvents.clear();
        if (mPusherManager != null) {
            // A stop event is posted locally only on request: MODE_STOP for a real stop, otherwise
            // MODE_SOFT_STOP.
            if (sendStopEvent) {
                if (isRealStop) {
                    mPusherManager.post(new GroupClassPlaylistEvent(mPlaylistId, GroupClassPlaylistEvent.MODE_STOP));
                } else {
                    mPusherManager.post(new GroupClassPlaylistEvent(mPlaylistId, GroupClassPlaylistEvent.MODE_SOFT_STOP));
                }
            }
            mPusherManager.unsubscribe(mChannelName);
            mChannel = null;
        }
        if (isKiosk) {
            // Cancel any pending start before quitting the thread so a queued force-play cannot
            // fire after release.
            mHandler.removeCallbacks(mDelayedStart);
            mDelayedStart = null;
            if (mThread != null) {
                mThread.quit();
                mThread = null;
            }
        }
        if (BuildConfig.IS_TESTING.get()) {
            if (mDebugHRScheduler != null) {
                mDebugHRScheduler.shutdown();
            }
        }
    }

    /**
     * Resets everything and sets this device in ready state
     *
     * @return true if this manager is still able to operate
     */
    public boolean reset() {
        // Forgets every other device and keeps only this one as ready, so the kiosk must hear
        // CLIENT_READY from each device again before it can start.
        synchronized (mPlaylistStatus) {
            mPlaylistStatus.clear();
            mPlaylistStatus.put(mDeviceId, STATUS_CLIENT_READY);
        }
        mPendingEvents.clear();
        // Returns false only when no PusherManager is attached.
        if (mPusherManager == null) return false;
        mPusherManager.post(new GroupClassPlaylistEvent(mPlaylistId, playlist, GroupClassPlaylistEvent.MODE_RESET));
        if (isKiosk) {
            // Restarts the six-second window that the force-play wait time is measured against.
            startCachingTime = SystemClock.elapsedRealtime();
        }
        return true;
    }


    public void processEventKiosk(PusherEventPlaylistStatus model) {
        if (!Compare.equals(model.playlist, mPlaylistId)) {
            // event was not for this playlist
            return;
        }
        // A PING_SERVER or PONG_CLIENT from an unknown device registers it and gets a PONG_SERVER
        // addressed to that device; a device already in the map gets no reply and keeps its old
        // status.
        if (model.status.equals(STATUS_PING_SERVER) || model.status.equals(STATUS_PONG_CLIENT)) {
            synchronized (mPlaylistStatus) {
                if (mPlaylistStatus.containsKey(model.device))
                    return;
                mPlaylistStatus.put(model.device, model.status);
            }
            sendStatus(mPlaylistId, model.device, STATUS_PONG_SERVER, -1);
        } else {
            synchronized (mPlaylistStatus) {
                // Any other status overwrites the device's entry. Each one restarts a one-second
                // start check, so a burst of ready messages yields one check.
                mPlaylistStatus.put(model.device, model.status);
            }
            tryToStart(1000);
        }
    }

    private void tryToStart(long delay) {
        // Only the kiosk starts the class: mHandler exists in kiosk mode only (as in release). The
        // web-app screen calls setPlaylist on a TV device too.
        if (!isKiosk) return;
        // Built once and reused so removeCallbacks below can cancel the previously posted copy;
        // each call pushes the check back by the new delay.
        if (mDelayedStart == null) {
            mDelayedStart = () -> {
                final Set<String> devices;
                synchronized (mPlaylistStatus) {
                    // Starts only with at least two devices, this kiosk and one other, and only if
                    // all of them are CLIENT_READY; any other status aborts silently.
                    if (mIsReleased || mThread == null || !mThread.isAlive() || Empty.is(mPlaylistStatus)
                            || mPlaylistStatus.size() < 2) {
                        return;
                    }
                    for (String status : mPlaylistStatus.values()) {
                        if (!status.equals(STATUS_CLIENT_READY)) return;
                    }
                    // Copied under the lock so the set posted with MODE_PLAY is not changed by
                    // later status updates.
                    devices = new HashSet<>(mPlaylistStatus.keySet());
                }
                // Example: caching began at 10000 ms and now is 12500 ms, so 6000 - 2500 = 3500 ms
                // remain. After six seconds the value is negative. It goes out in the broadcast
                // and in the local MODE_PLAY event.
                long waitTime = 6000L - (SystemClock.elapsedRealtime() - startCachingTime);
                // all are ready - sending status to force play
                sendStatus(mPlaylistId, null, STATUS_FORCE_PLAY, waitTime);

                GroupClassPlaylistEvent syncWithGroup = new GroupClassPlaylistEvent(mPlaylistId, devices, GroupClassPlaylistEvent.MODE_PLAY);
                syncWithGroup.getReadyLeftTime = waitTime;
                mPusherManager.post(syncWithGroup);
            };
        }
        mHandler.removeCallbacks(mDelayedStart);
        mHandler.postDelayed(mDelayedStart, delay);
    }

    private void processEventTV(PusherEventPlaylistStatus model) {
        if (mIsReleased || !Compare.equals(mPlaylistId, model.playlist)) {
            // event was not for this playlist
            return;
        }
        // A null device means a broadcast to every TV; otherwise only the named device reacts.
        if (model.device != null && !Compare.equals(mDeviceId, model.device)) {
            // event was not for this device
            return;
        }
        // Statuses not listed here are ignored on a TV.
        switch (model.status) {
            case STATUS_PING_CLIENT:
                // The reply carries this device's id, which the kiosk registers and answers with
                // PONG_SERVER.
                sendStatus(mPlaylistId, mDeviceId, STATUS_PONG_CLIENT, -1);
                break;
            case STATUS_PONG_SERVER:
                isServerFound = true;
                if (mSubscriptionCallback != null) {
                    mSubscriptionCallback.onServerFound();
                }
                break;
            case STATUS_FORCE_PLAY:
                if (mSubscriptionCallback != null) {
                    // Passes on the kiosk's remaining get-ready time, which may be negative.
                    mSubscriptionCallback.onForcePlay(model.getReadyLeftTime);
                }
                break;
        }
    }

    public boolean isSubscribed() {
        return mChannel != null && mChannel.isSubscribed();
    }

    public boolean isSubscribing() {
        return isSubscribing;
    }

    public void setCallback(GroupPlaylistPusherCallback subscriptionCallback) {
        mSubscriptionCallback = subscriptionCallback;
        // The testing heart-rate feed starts here only if mHrEnabled was set before this call.
        debugHr();
    }

    public void subscribe() {
        if (mIsReleased)
            return;
        try {
            // Set before subscribePresence so the immediate onSubscribed below is not skipped.
            isSubscribing = true;
            ArrayList<String> events = new ArrayList<>();
            events.add(EVENT_GROUP_PLAYLIST);
            // Only a TV listens for heart-rate events.
            if (!isKiosk) {
                events.add(EVENT_HR);
            }
            PresenceChannelEventListener eventListener = new PresenceChannelEventListener() {
                @Override
                public void onUsersInformationReceived(String channelName, Set<User> users) {
                    if (mIsReleased || mChannel == null)
                        return;
                    if (!isKiosk && users != null && Compare.equals(channelName, mChannelName)) {
                        // Rebuilds the user map from the full member list, leaving out this
                        // client's own member and members without info.
                        mUsers = new HashMap<>(users.size());
                        String meId = mChannel.getMe().getId();
                        for (User user : users) {
                            if (user.getId().equals(meId)) {
                                continue;
                            }
                            if (user.getInfo() != null) {
                                HrPusherUser info = mPusherManager.fromJson(user.getInfo(), HrPusherUser.class);
                                mUsers.put(user.getId(), info);
                            }
                        }
                    }
                }

                @Override
                public void userSubscribed(String channelName, User user) {
                    if (mIsReleased)
                        return;
                    if (!isKiosk && user != null && Compare.equals(channelName, mChannelName)) {
                        if (mUsers == null) {
                            mUsers = new HashMap<>();
                        }
                        mUsers.put(user.getId(), mPusherManager.fromJson(user.getInfo(), HrPusherUser.class));
                    }
                }

                @Override
                public void userUnsubscribed(String channelName, User user) {
                    if (mIsReleased)
                        return;
                    if (!isKiosk && user != null && Compare.equals(channelName, mChannelName)) {
                        // An HrEvent carrying only the id is posted just when a tracked user was
                        // actually removed.
                        if (mUsers != null && mUsers.remove(user.getId()) != null) {
                            mPusherManager.post(new HrEvent(user.getId()));
                        }
                    }
                }

                @Override
                public void onAuthenticationFailure(String message, Exception e) {
                    // Reported even after release; clearing isSubscribing means a later success
                    // callback is ignored until subscribe is called again.
                    mPusherManager.processPusherAuthError(message, e);
                    if (mIsReleased)
                        return;
                    isSubscribing = false;
                }

                @Override
                public void onSubscriptionSucceeded(String channelName) {
                    if (mIsReleased)
                        return;
                    onSubscribed();
                }

                @Override
                public void onEvent(final PusherEvent event) {
                    String channelName = event.getChannelName();
                    String eventName = event.getEventName();
                    String json = event.getData();
                    // do nothing if eventName is empty
                    if (mIsReleased || Empty.is(eventName))
                        return;
                    // channel must match
                    if (!Compare.equals(channelName, mChannelName))
                        return;

                    // ignore events without data
                    if (Empty.is(json))
                        return;

                    // The data prefixes are checked before the event name, so any event on this
                    // channel whose data starts with them is handled as a user add or remove.
                    if (json.startsWith(EVENT_HR_USER_ADD)) {
                        if (!mHrEnabled)
                            return;
                        HrPusherUser hrPusherUser = mPusherManager.fromJson(json.substring(EVENT_HR_USER_ADD.length()), HrPusherUser.class);
                        if (hrPusherUser == null) {
                            return;
                        }
                        // Keyed by the user's own _id here, whereas presence callbacks key by
                        // member id.
                        mUsers.put(hrPusherUser._id, hrPusherUser);
                    } else if (json.startsWith(EVENT_HR_USER_REMOVE)) {
                        if (!mHrEnabled)
                            return;
                        String userId = json.substring(EVENT_HR_USER_REMOVE.length());
                        // user removed?
                        if (mUsers.remove(userId) != null) {
                            mPusherManager.post(new HrEvent(userId));
                        }
                    } else if (eventName.equals(EVENT_HR)) {
                        if (!mHrEnabled)
                            return;
                        HrPusherEvent hrPusherEvent = mPusherManager.fromJson(json, HrPusherEvent.class);
                        if (hrPusherEvent == null) {
                            return;
                        }

                        // A heart-rate sample is dropped unless its profile matches a known user.
                        HrPusherUser hrPusherUser = mUsers.get(hrPusherEvent.profile);
                        if (hrPusherUser == null) {
                            return;
                        }
                        mPusherManager.post(new HrEvent(hrPusherEvent, hrPusherUser, mAvatarSize));
                    } else if (eventName.equals(EVENT_GROUP_PLAYLIST)) {
                        PusherEventPlaylistStatus model = mPusherManager.fromJson(json, PusherEventPlaylistStatus.class);
                        if (model == null)
                            return;

                        // Group playlist statuses go to the handler for this manager's role.
                        if (isKiosk) {
                            processEventKiosk(model);
                        } else {
                            processEventTV(model);
                        }
                    }
                }
            };
            // If the returned channel already reports subscribed, onSubscribed runs here; the
            // isSubscribing flag keeps it from running twice if the listener also reports success.
            mChannel = mPusherManager.subscribePresence(mChannelName, eventListener, Strings.toStrArray(events));
            if (mChannel != null && mChannel.isSubscribed()) {
                onSubscribed();
            }
        } catch (IllegalArgumentException e) {
            // On this exception the failure is only logged and isSubscribing stays true.
            L.e(TAG, e, "subscribe");
        }
    }

    private void debugHr() {
        if (!mHrEnabled || !BuildConfig.IS_TESTING.get()) {
            return;
        }
        // Only one feed per manager; release shuts it down.
        if (mDebugHRScheduler != null) return;
        mDebugHRScheduler = new ScheduledThreadPoolExecutor(1);
        HrPusherUserSettings settings = new HrPusherUserSettings();
        settings.training_heart_rate = 160;

        MediaSimple mediaSimple = new MediaSimple();
        mediaSimple.cloudinary_name = "example-cloud";
        mediaSimple.cloudinary_id = "fmw5pumoprc0btdqwaue";
        MediaContainer media = new MediaContainer();
        media.thumb = mediaSimple;


        HrPusherUser info = new HrPusherUser();
        info.username = "username123";
        info.startTime = SystemClock.elapsedRealtime();
        info.settings = settings;
        info.media = media;

        HrPusherUser info2 = new HrPusherUser();
        info2.username = "username234";
        info2.startTime = SystemClock.elapsedRealtime();
        info2.settings = settings;
        info2.media = media;

        HrPusherUser info3 = new HrPusherUser();
        info3.username = "username345";
        info3.startTime = SystemClock.elapsedRealtime();
        info3.settings = settings;
        info3.media = media;

        HrPusherUser info4 = new HrPusherUser();
        info4.username = "username456";
        info4.startTime = SystemClock.elapsedRealtime();
        info4.settings = settings;
        info4.media = media;

        HrPusherEvent event = new HrPusherEvent();
        event.seat = 1;
        event.station = 0;
        event.profile = "1";

        HrPusherEvent event2 = new HrPusherEvent();
        event2.seat = 2;
        event2.station = 1;
        event2.profile = "2";

        HrPusherEvent event3 = new HrPusherEvent();
        event3.seat = 3;
        event3.station = 1;
        event3.profile = "3";

        HrPusherEvent event4 = new HrPusherEvent();
        event4.seat = 4;
        event4.station = 1;
        event4.profile = "4";

        // From the first moment and then every two seconds, posts the first test user with a
        // random heart rate in [0, 150).
        mDebugHRScheduler.scheduleAtFixedRate(() -> {
            event.hr = (float) (Math.random() * 150);
            mPusherManager.post(new HrEvent(event, info, mAvatarSize));
        }, 0, 2, TimeUnit.SECONDS);
    }


    private void onSubscribed() {
        // Guards against the double call described in subscribe.
        if (!isSubscribing)
            return;

        isSubscribing = false;
        // A TV must receive a fresh PONG_SERVER after every new subscription.
        isServerFound = false;
        if (mSubscriptionCallback != null) {
            mSubscriptionCallback.onSubscribed();
        }
        if (isKiosk) {
            // The kiosk broadcasts PING_CLIENT with no device, so every TV answers PONG_CLIENT and
            // gets registered; the get-ready window restarts too.
            sendStatus(mPlaylistId, null, STATUS_PING_CLIENT, -1);
            startCachingTime = SystemClock.elapsedRealtime();
        }
        sendPendingEvents();
    }

    private void sendPendingEvents() {
        // Queued statuses are sent only while connected. Otherwise the queue is kept for a later call.
        if (mIsReleased || mPendingEvents.isEmpty() || mPusherManager == null || !mPusherManager.isConnected()) {
            return;
        }
        // Sent in queue order, and the queue is cleared afterwards whether or not sendEvent
        // dropped a model.
        for (PusherEventPlaylistStatus model : mPendingEvents) {
            sendEvent(model);
        }
        mPendingEvents.clear();
    }

    private void sendEvent(PusherEventPlaylistStatus model) {
        if (mIsReleased || model == null || mChannel == null || mPusherManager == null) {
            return;
        }

        // Three payload shapes: force-play carries getReadyLeftTime and no device; other statuses
        // add a device field only when one device is addressed.
        if (STATUS_FORCE_PLAY.equals(model.status)) {
            mChannel.trigger(EVENT_GROUP_PLAYLIST, String.format(Locale.ROOT, "{\"playlist\":\"%s\",\"status\":%s,\"getReadyLeftTime\":%d}", model.playlist, model.status, model.getReadyLeftTime));
        } else {
            if (model.device == null) {
                mChannel.trigger(EVENT_GROUP_PLAYLIST, String.format("{\"playlist\":\"%s\",\"status\":%s}", model.playlist, model.status));
            } else {
                mChannel.trigger(EVENT_GROUP_PLAYLIST, String.format("{\"device\":\"%s\",\"playlist\":\"%s\",\"status\":%s}", model.device, model.playlist, model.status));
            }
        }
    }

    public void sendStatus(String playlistId, String deviceId, String status, long readyLeftTime) {
        // Dropped, not queued, when released or when no channel exists yet.
        if (mIsReleased || mChannel == null || mPusherManager == null) {
            return;
        }
        PusherEventPlaylistStatus model = new PusherEventPlaylistStatus(playlistId, deviceId, status, readyLeftTime);
        // With a channel that is not subscribed, or while disconnected, the status waits in
        // mPendingEvents for sendPendingEvents.
        if (mChannel.isSubscribed() && mPusherManager.isConnected()) {
            sendEvent(model);
        } else {
            mPendingEvents.add(model);
        }
    }

    public boolean isServerFound() {
        return isServerFound;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setAvatarSize(int avatarSize) {
        mAvatarSize = avatarSize;
    }

    public void setPlaylist(Playlist playlist) {
        // Kept for the MODE_RESET event posted by reset.
        this.playlist = playlist;
        // prepared to start
        synchronized (mPlaylistStatus) {
            mPlaylistStatus.put(mDeviceId, STATUS_CLIENT_READY);
        }
        // Checks at once; on a TV tryToStart returns immediately, so only the status entry
        // changes.
        tryToStart(0);
    }

    public void disconnectUsers() {
        if (mIsReleased || mChannel == null || mPusherManager == null) {
            return;
        }
        // Sent with empty data; this class's own onEvent ignores events with empty data.
        mChannel.trigger(EVENT_USERS_DISCONNECT, "");
    }

}
