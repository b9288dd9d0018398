/*
 * Keeps a device connected to a Pusher websocket and turns its push events into app actions. init
 * builds the client, with an authorizer that sends the stored token to the server's auth endpoint,
 * and connect then subscribes to a device channel, a POI channel and, in hotel builds, a project
 * channel, each named by a prefix plus a hash of its id. onEvent dispatches each incoming event by
 * name to the PusherEvents callback, the EventBus, background jobs or a
 * GroupPlaylistsPusherManager, and most paths then pass the event on to Rooms. The client, the
 * current ids, the channel map, listeners queued by bindEvent and the livestream presence state
 * are shared by all methods. Callers must run initialize, then init, then connect, because onEvent
 * uses the callback and bus without null checks.
 */
package de.belvirel.background;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PresenceChannelEventListenerAdapter;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.Connection;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.events.ScreenMirrorEvent;
import de.belvirel.events.ShowMessageDialogEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.PusherSubscribeInterface;
import de.belvirel.jobs.AppUpdateJob;
import de.belvirel.jobs.ExecRemoteJob;
import de.belvirel.model.Device;
import de.belvirel.ui.groupClass.GroupPlaylistsPusherManager;
import de.lorletec.api.model.BaseIdModel;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.pusher.PusherGroupPlaylistEvent;
import de.lorletec.api.model.pusher.PusherPlaylistUpdateData;
import de.lorletec.api.model.pusher.RfidGatesControl;
import de.lorletec.api.modelR8.QrCode;
import de.lorletec.api.modelR8.pusher.EventCategory;
import de.lorletec.api.modelR8.pusher.EventNewAppVersion;
import de.lorletec.api.modelR8.pusher.EventNews;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.SystemUtils;
import de.dravaro.Rooms;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the connection listener and the private-channel listener for every channel it subscribes
 * itself; one shared instance is created by initialize and read through getInstance.
 */
public class PusherManager implements ConnectionEventListener, PrivateChannelEventListener, PusherSubscribeInterface {
    public static final String TAG = "DBG.PusherManager";
    /**
     * Constant true, so every debug log line and stack trace guarded by it is emitted.
     */
    private static final boolean DEBUG = true;
    /**
     * volatile, so an instance assigned by initialize on one thread is seen by getInstance on
     * another.
     */
    private static volatile PusherManager instance = null;

    /**
     * Chooses the larger kiosk event set for the device channel and is passed on to each
     * GroupPlaylistsPusherManager.
     */
    private boolean isKiosk;

    // app events
    public static final String EVENT_NEW_APP_VERSION = "new_app_version";

    /**
     * Used by fromJson for every payload and handed to Rooms.handlePusherEvent.
     */
    public Gson gson;

    // client - device
    public static final String EVENT_DEVICE_UPDATE = "client-device_update";
    public static final String EVENT_DEVICE_DELETE = "client-device_delete";
    public static final String EVENT_PLAYLIST_UPDATE = "client-playlist_update";
    public static final String EVENT_PLAYLIST_DEVICE_ADDED = "client-playlist_invite";
    public static final String EVENT_PLAYLIST_DEVICE_REMOVED = "client-playlist_kick";
    public static final String EVENT_POI_UPDATE = "client-poi_update";

    public static final String EVENT_PLAYLIST_STOP = "client-playlist_stop";
    public static final String EVENT_PLAYLIST_START = "client-playlist_start";

    /**
     * onEvent switches on these exact strings, so they must match the sender's event names
     * character for character.
     */
    public static final String EVENT_STREAM_START = "client-screen-mirrorig-start";
    public static final String EVENT_STREAM_STOP = "client-screen-mirrorig-stop";

    public static final String EVENT_HIDE_QR = "client-hide_qr";
    /**
     * Only sent through triggerDevice by onRfidScanned; it appears in no subscription list, so
     * this device never receives it.
     */
    public static final String EVENT_APPLY_RFID = "client-apply_rfid";
    public static final String EVENT_SCAN_RFID = "client-scan_rfid";
    public static final String EVENT_OPEN_GATE = "open_gate";
    public static final String EVENT_SHOW_QR = "client-show_qr";

    // server - project
    public static final String EVENT_CATEGORY_UPDATE = "category_update";
    public static final String EVENT_CATEGORY_DELETE = "category_delete";
    public static final String EVENT_NEWS_ADD = "news_add";
    public static final String EVENT_NEWS_UPDATE = "news_update";
    public static final String EVENT_NEWS_DELETE = "news_delete";
    /**
     * Subscribed on the device channel in kiosk, solarium and TV builds, not on the project
     * channel.
     */
    public static final String EVENT_SEND_LOGCAT = "client-send_logcat";

    /**
     * A channel name is one of these prefixes plus SystemUtils.getMd5Hash of the id; the
     * "private-" prefix makes the Pusher client authenticate the subscription through the
     * HttpAuthorizer.
     */
    public final static String CHANEL_DEVICE_UPDATE_PREFIX = "private-dev-";
    public final static String CHANEL_POI_UPDATE_PREFIX = "private-poi-";
    public final static String CHANEL_PROJECT = "public-prj-";

    private String projectId;
    private String poiId;
    private String deviceId;
    private String deviceChannel;

    /**
     * Tracks only the private channels that safeSubscribePrivate subscribed; safeUnsubscribe acts
     * only on names found here. The synchronized wrapper makes each get, put and remove atomic,
     * not the check-then-act sequences built from them.
     */
    private final Map<String, Channel> channelNameToChannelMap = Collections.synchronizedMap(new HashMap<>());

    private PusherEvents callback;
    public EventBus bus;
    private Pusher pusher;
    /**
     * Set by onAppStop and cleared by onAppStart; while true, playlist start events are dropped.
     */
    private boolean isInBackground;

    /**
     * At most one group playlist session is held: a playlist start replaces or resets it, and a
     * playlist stop releases it and sets it to null.
     */
    private GroupPlaylistsPusherManager mGroupPlaylistsPusherManager;

    private Livestream livestream;
    /**
     * Three states: null means the status is unknown since the channel was subscribed; true or
     * false comes from a presence event or from updateLivestreamStatus.
     */
    private Boolean livestreamIsActive;
    private String livestreamChannel;

    /**
     * Listeners asked for by bindEvent before the device channel was subscribed, keyed by event
     * name, so a second bind for one name replaces the first; created lazily and emptied in
     * onSubscriptionSucceeded.
     */
    private Map<String, PrivateChannelEventListener> pendingBindings;


    /**
     * Only prepares Gson; no Pusher client exists until init runs with a non-empty token.
     */
    public PusherManager(boolean isKiosk) {
        this.isKiosk = isKiosk;
        this.gson = new GsonBuilder().create();
    }

    /**
     * callback and bus are stored before the client is built because onEvent dereferences both
     * without checks.
     */
    public void init(Preferences p, EventBus bus, PusherEvents callback) {
        this.callback = callback;
        this.bus = bus;
        init(p.getToken(), p.getPoiId(), p.getProjectId());
    }

    /**
     * An empty token returns early with pusher still null, so a later connect only logs and
     * returns; poiId and projectId are stored only when a token is present.
     */
    private void init(String token, String poiId, String projectId) {
        if (Empty.is(token)) {
            return;
        }
        this.poiId = poiId;
        this.projectId = projectId;

        // The auth URL is made by plain string concatenation, so the server URL must end with a
        // slash for the path to join correctly.
        final String serverUrl = Preferences.getInstance().getServerUrl();
        final HttpAuthorizer authorizer =
                new HttpAuthorizer(
                        serverUrl + "api/pusher/auth");
        HashMap<String, String> authHeaders = new HashMap<>();
        // This header travels with every auth request the client makes for private and presence
        // channels.
        authHeaders.put("x-access-token", token);
        authorizer.setHeaders(authHeaders);

        // Integer.MAX_VALUE reconnection attempts makes the client keep retrying practically
        // without limit.
        PusherOptions options = new PusherOptions()
                .setEncrypted(true)
                .setAuthorizer(authorizer)
                .setMaxReconnectionAttempts(Integer.MAX_VALUE)
                .setCluster(BuildConfig.PUSHER_APP_CLUSTER);
        // another server than the built-in one serves the websocket itself, on its host and port
        if (!BuildConfig.BASE_URL.equals(serverUrl)) {
            // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse; port() gives
            // the explicit port or the scheme's default, and the same port is used for both ws and
            // wss, with TLS following the scheme.
            HttpUrl url = HttpUrl.get(serverUrl);
            options.setHost(url.host()).setWsPort(url.port()).setWssPort(url.port()).setUseTLS(url.isHttps());
        }
        // A constructor failure is swallowed and pusher stays null, so the methods that check for
        // a null client do nothing.
        try {
            pusher = new Pusher(BuildConfig.PUSHER_APP_KEY, options);
        } catch (Throwable e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    public void connect(Device newDevice) {
        if (newDevice == null) {
            L.e(TAG, "pusherConnect failed, device object is null");
            return;
        }
        if (pusher == null) {
            L.e(TAG, "pusherConnect failed, pusher object is null");
            return;
        }

        // The previous id is kept so that, on a live connection, a device change can swap only the
        // device channel.
        final String old = deviceId;
        deviceId = newDevice.getId();
        deviceChannel = getDeviceChannelName(deviceId);

        // A missing, disconnected or disconnecting connection gets a fresh connect and all three
        // subscriptions; CONNECTING, CONNECTED and other live states fall to the else branch.
        Connection connection = pusher.getConnection();
        if (connection == null ||
                connection.getState().equals(ConnectionState.DISCONNECTED) ||
                connection.getState().equals(ConnectionState.DISCONNECTING)) {
            pusher.connect(this);
            subscribeToChannels();
        } else {
            // Example: old id "a", new id "b" unsubscribes the channel built from "a" and
            // subscribes the one built from "b"; an unchanged id does nothing, and POI and project
            // channels are always kept.
            if (!Compare.equals(deviceId, old)) {
                safeUnsubscribe(getDeviceChannelName(old));
                subscribeToDeviceChannel();
            }
        }
    }

    /**
     * projectId is not cleared, so a later connect resubscribes the same project channel; the
     * client is set to null only when it was fully connected, otherwise it is disconnected but
     * kept for reuse.
     */
    public void disconnect() {
        try {
            // A null name for an empty poiId is ignored by safeUnsubscribe.
            safeUnsubscribe(getPoiChannelName(poiId));
            if (deviceChannel != null) {
                safeUnsubscribe(deviceChannel);
            }
            // The project channel goes through plain unsubscribe because it is subscribed with
            // subscribe and is never put in the channel map.
            unsubscribe(getProjectChannelName(projectId));
            poiId = null;
            deviceId = null;
            deviceChannel = null;

            if (isConnected()) {
                pusher.disconnect();
                pusher = null;
            } else if (pusher != null) {
                pusher.disconnect();
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "disconnect");
        }

    }

    private void subscribeToChannels() {
        subscribeToDeviceChannel();
        subscribeToPoiChannel();
        subscribeToProjectChannel();
    }

    /**
     * Only hotel builds listen on the project channel, a public channel that needs no auth, for
     * category and news changes.
     */
    private void subscribeToProjectChannel() {
        if (BuildConfig.IS_HOTEL_APP) {
            subscribe(getProjectChannelName(projectId), this, EVENT_CATEGORY_UPDATE, EVENT_CATEGORY_DELETE,
                    EVENT_NEWS_ADD, EVENT_NEWS_UPDATE, EVENT_NEWS_DELETE);
        }
    }

    private void subscribeToDeviceChannel() {
        // Both are needed, and deviceChannel is derived from deviceId in connect, so calling this
        // before connect does nothing.
        if (Empty.is(deviceId) || Empty.is(deviceChannel)) {
            return;
        }
        // Kiosk wins over the build flags; otherwise the hotel, solarium or TV list is used.
        if (isKiosk) {
            safeSubscribePrivate(deviceChannel,
                    EVENT_DEVICE_UPDATE, EVENT_DEVICE_DELETE,
                    EVENT_PLAYLIST_UPDATE,
                    EVENT_PLAYLIST_DEVICE_ADDED,
                    EVENT_STREAM_START, EVENT_STREAM_STOP,
                    EVENT_PLAYLIST_DEVICE_REMOVED, EVENT_HIDE_QR, EVENT_SHOW_QR, EVENT_PLAYLIST_START, EVENT_PLAYLIST_STOP,
                    EVENT_SCAN_RFID, EVENT_OPEN_GATE, EVENT_NEW_APP_VERSION, EVENT_SEND_LOGCAT);
        } else {
            if (BuildConfig.IS_HOTEL_APP) {
                safeSubscribePrivate(deviceChannel,
                        EVENT_DEVICE_UPDATE, EVENT_DEVICE_DELETE,
                        EVENT_PLAYLIST_UPDATE,
                        EVENT_PLAYLIST_DEVICE_ADDED,
                        EVENT_PLAYLIST_DEVICE_REMOVED, EVENT_NEW_APP_VERSION);
            } else if (BuildConfig.IS_SOLARIUM_APP) {
                safeSubscribePrivate(deviceChannel,
                        EVENT_DEVICE_UPDATE, EVENT_DEVICE_DELETE,
                        EVENT_PLAYLIST_UPDATE,
                        EVENT_PLAYLIST_DEVICE_ADDED,
                        EVENT_PLAYLIST_DEVICE_REMOVED,
                        EVENT_OPEN_GATE, EVENT_SCAN_RFID, EVENT_NEW_APP_VERSION, EVENT_SEND_LOGCAT);
            } else {
                // The HashSet drops names that getTVEvents and Rooms.getTVEvents share, so each
                // name is bound once; the order of the array is not kept.
                Set<String> events = new HashSet<>();
                Collections.addAll(events, getTVEvents());
                Collections.addAll(events, Rooms.getTVEvents());
                safeSubscribePrivate(deviceChannel, events.toArray(new String[]{}));
            }
        }
    }

    private String[] getTVEvents() {
        return new String[]{
                EVENT_DEVICE_UPDATE, EVENT_DEVICE_DELETE,
                EVENT_PLAYLIST_UPDATE,
                EVENT_PLAYLIST_DEVICE_ADDED,
                EVENT_PLAYLIST_DEVICE_REMOVED,
                EVENT_PLAYLIST_START, EVENT_PLAYLIST_STOP, EVENT_NEW_APP_VERSION, EVENT_SEND_LOGCAT
        };
    }

    private void subscribeToPoiChannel() {
        if (Empty.is(poiId)) {
            return;
        }
        safeSubscribePrivate(getPoiChannelName(poiId), EVENT_POI_UPDATE);
    }

    /**
     * Returns null for an empty id, which every subscribe and unsubscribe helper treats as
     * "nothing to do".
     */
    private String getDeviceChannelName(String deviceId) {
        if (Empty.is(deviceId)) {
            return null;
        }
        return CHANEL_DEVICE_UPDATE_PREFIX + SystemUtils.getMd5Hash(deviceId);
    }

    private String getPoiChannelName(String poiId) {
        if (Empty.is(poiId)) {
            return null;
        }
        return CHANEL_POI_UPDATE_PREFIX + SystemUtils.getMd5Hash(poiId);
    }

    private String getProjectChannelName(String id) {
        if (Empty.is(id)) {
            return null;
        }
        return CHANEL_PROJECT + SystemUtils.getMd5Hash(id);
    }

    /**
     * Idempotent: a channel already subscribed, whether tracked or only known to the client, is
     * left alone, so connect and updatePoi can call this repeatedly.
     */
    private void safeSubscribePrivate(String channelName, final String... eventNames) {
        if (pusher == null || Empty.is(channelName)) {
            return;
        }
        try {
            Channel channel = channelNameToChannelMap.get(channelName);
            if (channel != null && channel.isSubscribed()) {
                return;
            }

            // channel may already be subscribed without being tracked in the map
            PrivateChannel privateChannel = pusher.getPrivateChannel(channelName);
            if (privateChannel != null && privateChannel.isSubscribed()) {
                channelNameToChannelMap.put(channelName, privateChannel);
                return;
            }
            if (DEBUG) L.d(TAG, String.format("subscribe %s", channelName));
            // Any IllegalArgumentException the client raises here is logged below, and the map is
            // left as it was because the put comes after this call.
            privateChannel = pusher.subscribePrivate(channelName, this, eventNames);
            channelNameToChannelMap.put(channelName, privateChannel);
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "safeSubscribePrivate");
        }
    }

    /**
     * Acts only when the id differs by Compare.equals; an empty new id drops the old POI channel
     * and subscribes nothing.
     */
    public void updatePoi(String newPoiId) {
        if (!Compare.equals(poiId, newPoiId)) {
            safeUnsubscribe(getPoiChannelName(poiId));
            poiId = newPoiId;
            subscribeToPoiChannel();
        }
    }

    /**
     * Sends a scanned rfid to the device channel
     *
     * @param rfid
     */
    public void onRfidScanned(String rfid) {
        // Delivered only if connected and the device channel is subscribed; otherwise the scan is
        // dropped without notice.
        triggerDevice(EVENT_APPLY_RFID, rfid);
    }

    /**
     * Sends a client event on this device's own private channel; it is dropped when not connected,
     * when the channel is unknown or not yet subscribed, and an IllegalStateException from trigger
     * is logged instead of thrown.
     */
    public void triggerDevice(String event, String data) {
        if (!isConnected()) {
            return;
        }
        if (DEBUG) L.d(TAG, "triggerDevice " + event + " " + data);
        PrivateChannel c = pusher.getPrivateChannel(deviceChannel);
        if (c != null) {
            try {
                if (c.isSubscribed()) {
                    c.trigger(event, data);
                }
            } catch (IllegalStateException e) {
                L.e(TAG, e, "triggerDevice " + event);
            }
        }
    }

    /**
     * A name missing from the map is skipped, so channels subscribed through subscribe or
     * subscribePresence must be removed with unsubscribe.
     */
    private void safeUnsubscribe(String channel) {
        if (Empty.is(channel) || pusher == null) {
            return;
        }
        if (DEBUG) L.d(TAG, "unsubscribe " + channel);
        if (channelNameToChannelMap.remove(channel) != null) {
            pusher.unsubscribe(channel);
        }
    }

    /**
     * Returns null when there is no client or no name; unlike the private helper it neither checks
     * for an existing subscription nor records the channel.
     */
    public PresenceChannel subscribePresence(String channel, PresenceChannelEventListener callback, String... eventNames) {
        if (pusher == null || Empty.is(channel)) {
            return null;
        }

        Log.d(TAG, "subscribePresence: " + channel);
        return pusher.subscribePresence(channel, callback, eventNames);
    }

    /**
     * Skips a channel the client already reports as subscribed; the channel is not recorded in the
     * map.
     */
    public void subscribe(String channel, ChannelEventListener callback, String... eventNames) {
        if (pusher == null || Empty.is(channel)) {
            return;
        }

        Channel subscribed = pusher.getChannel(channel);
        if (subscribed != null && subscribed.isSubscribed()) {
            return;
        }

        Log.d(TAG, "subscribe: " + channel);
        pusher.subscribe(channel, callback, eventNames);
    }

    /**
     * Goes straight to the client and leaves the channel map unchanged.
     */
    public void unsubscribe(String channel) {
        if (Empty.is(channel) || pusher == null) {
            return;
        }
        if (DEBUG) L.d(TAG, "unsubscribe " + channel);
        pusher.unsubscribe(channel);
    }

    @Override
    public void onEvent(final PusherEvent pevent) {
        final String channel = pevent.getChannelName();
        final String event = pevent.getEventName();
        final String data = pevent.getData();

        if (DEBUG) L.d(TAG, String.format("onEvent (channel: %s event: %s data: %s)", channel, event, data));
        switch (event) {
            case EVENT_NEW_APP_VERSION:
                EventNewAppVersion newAppVersion = fromJson(data, EventNewAppVersion.class);
                // Both version and url are required before an update job is queued.
                if (newAppVersion == null || Empty.is(newAppVersion.version) || Empty.is(newAppVersion.url)) {
                    return;
                }

                DigitalSignageApp.jobManager.addJobInBackground(new AppUpdateJob(newAppVersion.version, newAppVersion.url));
                break;
            case EVENT_DEVICE_UPDATE:
                callback.pusherEventDeviceUpdate();
                break;
            case EVENT_DEVICE_DELETE:
                callback.pusherEventDeviceDelete();
                break;
            case EVENT_PLAYLIST_UPDATE:
            case EVENT_PLAYLIST_DEVICE_ADDED:
            case EVENT_PLAYLIST_DEVICE_REMOVED:
                // The payload is parsed only when it contains the text "playlistId"; for example
                // "{}" reaches the callback as null.
                PusherPlaylistUpdateData playlistData = data.contains("playlistId")
                        ? fromJson(data, PusherPlaylistUpdateData.class) : null;
                callback.pusherEventPlaylistUpdate(playlistData);
                break;
            case EVENT_PLAYLIST_START:
                // Start events that arrive while the app is in the background are dropped, so no
                // group manager is built then.
                if(isInBackground){
                    return;
                }
                PusherGroupPlaylistEvent playlistEvent = fromJson(data, PusherGroupPlaylistEvent.class);
                if (playlistEvent == null || Empty.is(playlistEvent._id)) {
                    return;
                }

                // Same channel: if reset returns true the current manager keeps running and
                // nothing is created; if false a new manager replaces it. A different channel
                // releases the old manager first.
                if (mGroupPlaylistsPusherManager != null && !mGroupPlaylistsPusherManager.mIsReleased) {
                    if (playlistEvent.pusher_channel_hr != null &&
                            playlistEvent.pusher_channel_hr.equals(mGroupPlaylistsPusherManager.getChannelName())) {
                        if(mGroupPlaylistsPusherManager.reset()){
                            return;
                        }

                    } else {
                        mGroupPlaylistsPusherManager.release(true, false);
                    }
                }
                mGroupPlaylistsPusherManager = new GroupPlaylistsPusherManager(this, isKiosk, deviceId, playlistEvent);
                break;
            case EVENT_PLAYLIST_STOP:
                // A stop needs a parsable _id, but the id is not compared with the running
                // session; any valid stop releases the current manager.
                BaseIdModel baseIdModel = fromJson(data, BaseIdModel.class);
                if (baseIdModel == null || Empty.is(baseIdModel._id)) {
                    return;
                }
                if (mGroupPlaylistsPusherManager != null) {
                        mGroupPlaylistsPusherManager.release(true, true);
                        mGroupPlaylistsPusherManager = null;
                }
                break;
            case EVENT_STREAM_START:
                // These go to the bus passed to init, while the solarium gate dialog below goes to
                // EventBus.getDefault().
                bus.post(new ScreenMirrorEvent(true));
                break;
            case EVENT_STREAM_STOP:
                bus.post(new ScreenMirrorEvent(false));
                break;
            case EVENT_POI_UPDATE:
                callback.pusherEventPoiUpdate();
                break;
            case EVENT_OPEN_GATE:
                // Solarium builds only show a dialog and return, so Rooms does not see this event;
                // other builds need a payload whose isValid holds.
                if (BuildConfig.IS_SOLARIUM_APP) {
                    EventBus.getDefault().post(new ShowMessageDialogEvent(true));
                    return;
                } else {
                    RfidGatesControl control = fromJson(data, RfidGatesControl.class);
                    if (control == null || !control.isValid()) {
                        return;
                    }
                    callback.pusherEventRfidGatesControl();
                }
                break;
            case EVENT_SCAN_RFID:
                // Only emptiness of the payload is checked; its content is not passed to the
                // callback.
                if (Empty.is(data)) {
                    return;
                }
                callback.pusherEventRegisterRfid();
                break;
            case EVENT_HIDE_QR:
                bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QR, null, true));
                break;
            case EVENT_SHOW_QR:
                // The payload is parsed only when it contains the text "QRCode"; otherwise nothing
                // is shown, but the event still reaches Rooms.
                if (data.contains("QRCode")) {
                    QrCode code = fromJson(data, QrCode.class);
                    if (code == null) {
                        return;
                    }
                    bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QR, code.code));
                }
                break;
            /** server */
            case EVENT_CATEGORY_DELETE: {
                // Sections must be present even though only the category id is used for the
                // deletion.
                EventCategory ec = fromJson(data, EventCategory.class);
                if (ec == null || Empty.is(ec.categoryId) || Empty.is(ec.categorySections)) {
                    return;
                }
                callback.pusherEventCategoryDelete(ec.categoryId);
            }
            break;
            case EVENT_CATEGORY_UPDATE: {
                EventCategory ec = fromJson(data, EventCategory.class);
                if (ec == null || Empty.is(ec.categoryId) || Empty.is(ec.categorySections)) {
                    return;
                }
                // "post-article" takes priority over "post-exercise-library"; a category listing
                // neither is treated as deleted, for example sections holding only "other" call
                // pusherEventCategoryDelete.
                String s = null;
                if (ec.categorySections.contains("post-article")) {
                    s = "post-article";
                } else if (ec.categorySections.contains("post-exercise-library")) {
                    s = "post-exercise-library";
                }
                if (s == null) {
                    callback.pusherEventCategoryDelete(ec.categoryId);
                } else {
                    callback.pusherEventCategoryUpdate(ec.categoryId, s);
                }
            }
            break;
            case EVENT_NEWS_ADD: {
                EventNews en = fromJson(data, EventNews.class);
                if (en == null || Empty.is(en.newsId) || Empty.is(en.newsSections)) {
                    return;
                }
                // Additions outside the two post sections are ignored.
                if (en.newsSections.contains("post-article") || en.newsSections.contains("post-exercise-library")) {
                    callback.pusherEventPostUpdate(en.newsId, en.newsCategory);
                }
            }
            break;
            case EVENT_NEWS_UPDATE: {
                EventNews en = fromJson(data, EventNews.class);
                if (en == null || Empty.is(en.newsId) || Empty.is(en.newsSections)) {
                    return;
                }
                // A news item moved out of both post sections is reported as deleted.
                if (en.newsSections.contains("post-article") || en.newsSections.contains("post-exercise-library")) {
                    callback.pusherEventPostUpdate(en.newsId, en.newsCategory);
                } else {
                    callback.pusherEventPostDelete(en.newsId, en.newsCategory);
                }
            }
            break;
            case EVENT_NEWS_DELETE: {
                EventNews en = fromJson(data, EventNews.class);
                // Deletion needs only a news id; sections are not checked.
                if (en == null || Empty.is(en.newsId)) {
                    return;
                }
                callback.pusherEventPostDelete(en.newsId, en.newsCategory);
            }
            break;
            case EVENT_SEND_LOGCAT:
                // The raw payload is passed unparsed to the remote job.
                DigitalSignageApp.jobManager.addJobInBackground(ExecRemoteJob.create()
                        .data(data)
                        .build());
                break;
            default:
        }
        // Event name and payload are read again from the event and forwarded with this manager's
        // gson and bus.
        Rooms.handlePusherEvent(pevent.getEventName(), pevent.getData(), gson, bus);
    }

    /**
     * Does nothing until init has set the bus.
     */
    public void post(Object o) {
        if (bus != null) {
            bus.post(o);
        }

    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        processPusherAuthError(message, e);
    }

    /**
     * Failures caused by an UnknownHostException are only debug-logged; every other case,
     * including a null exception, goes to the error log.
     */
    public void processPusherAuthError(String message, Exception e) {
        if (e != null && e.getCause() != null && e.getCause() instanceof UnknownHostException) {
            if (DEBUG) L.d(TAG, String.format("onAuthenticationFailure %s", message));
        } else {
            L.e(TAG, e, "onAuthenticationFailure " + message);
        }
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        if (DEBUG) L.d(TAG, String.format("onSubscriptionSucceeded %s", channelName));
        // Queued bindings are applied only when the current device channel's subscription
        // succeeds; the key set is copied because remove changes the map while it is walked.
        if (deviceChannel != null && deviceChannel.equals(channelName) && !Empty.is(pendingBindings)) {
            for (String eventName : new ArrayList<>(pendingBindings.keySet())) {
                bindEvent(eventName, pendingBindings.remove(eventName));
            }
        }
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange arg0) {
        // State changes are only logged; no resubscription happens here.
        Log.d(TAG, "onConnectionStateChange: " + arg0);
    }

    @Override
    public void onError(String message, String code, Exception e) {
        // Unreachable-host and refused-connection errors are expected while offline and are not
        // logged as errors.
        if (!(e instanceof UnknownHostException) && !(e instanceof ConnectException)) {
            L.e(TAG, e, "onConnectionError " + message + " " + code);
        }
    }

    /**
     * Returns null for malformed JSON or when gson is missing, so each caller in onEvent checks
     * for null before use.
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        if (gson != null) {
            try {
                return gson.fromJson(json, clazz);
            } catch (JsonSyntaxException e) {
                L.e(TAG, e, "Malformed Json: " + json);
                return null;
            }
        }
        return null;
    }

    public GroupPlaylistsPusherManager getPlaylistManager() {
        return mGroupPlaylistsPusherManager;
    }

    /**
     * Drops the reference without calling release, so the manager must already have been shut down
     * by its owner.
     */
    public void clearPlaylistManager() {
        L.d(TAG, "clearPlaylistManager: ");
        mGroupPlaylistsPusherManager = null;
    }


    /**
     * Replaces any earlier instance without disconnecting it.
     */
    public static void initialize(boolean isKiosk) {
        instance = new PusherManager(isKiosk);
    }

    /**
     * Returns null until initialize has run.
     */
    public static PusherManager getInstance() {
        return instance;
    }

    /**
     * Implemented by the host app; every method is called from onEvent on the thread that delivers
     * Pusher events.
     */
    public interface PusherEvents {
        void pusherEventDeviceUpdate();

        void pusherEventDeviceDelete();

        void pusherEventPlaylistUpdate(PusherPlaylistUpdateData playlistData);

        void pusherEventRfidGatesControl();

        void pusherEventPoiUpdate();

        void pusherEventRegisterRfid();

        void pusherEventCategoryUpdate(String categoryId, String postType);

        void pusherEventCategoryDelete(String categoryId);

        void pusherEventPostUpdate(String postId, String categoryId);

        void pusherEventPostDelete(String postId, String categoryId);
    }

    /**
     * Only CONNECTED counts; CONNECTING and reconnecting states return false, which makes
     * triggerDevice drop events.
     */
    public boolean isConnected() {
        return pusher != null && pusher.getConnection() != null && pusher.getConnection().getState() == ConnectionState.CONNECTED;
    }

    public void onAppStart() {
        isInBackground = false;
    }

    public void onAppStop() {
        isInBackground = true;
    }

    /**
     * Restarts the connection after network recovery unless an attempt is already in progress.
     */
    public void onNetworkConnected() {
        if (pusher != null
                && pusher.getConnection() != null
                && !ConnectionState.CONNECTING.equals(pusher.getConnection().getState())) {
            Log.d(TAG, "onNetworkConnected: pusher.connect");
            pusher.connect(this);
        }
    }

    /**
     * Channel and model are cleared before unsubscribing, so a late presence event sees an empty
     * livestreamChannel and is ignored; livestreamIsActive is left as it was.
     */
    private void unsubscribeLivestream() {
        if (livestream != null && !Empty.is(livestream.pusher_channels)) {
            String old = livestream.pusher_channels.get(0);
            livestream = null;
            livestreamChannel = null;
            unsubscribe(old);
        }
    }

    /**
     * Only the first entry of pusher_channels is used. Example: current "x" with a new list ["x"]
     * changes nothing, while ["y"] unsubscribes "x", subscribes "y" and resets the status to
     * unknown.
     */
    public void updateSubscriptionLivestream(Livestream livestream) {
        if (livestream == null || Empty.is(livestream.pusher_channels)) {
            unsubscribeLivestream();
            return;
        }

        if (Empty.is(livestream.pusher_channels) || (!livestream.pusher_channels.get(0).equals(livestreamChannel))) {

            // unsubscribe if differs
            unsubscribeLivestream();
            livestreamChannel = livestream.pusher_channels.get(0);
            this.livestream = livestream;
            livestreamIsActive = null;
            Log.d(TAG, "updateSubscriptionLivestream: " + livestreamChannel);

            subscribePresence(livestreamChannel, new PresenceChannelEventListenerAdapter() {
                @Override
                public void onEvent(PusherEvent arg0) {
                    // check if we are still subscribed
                    if (Empty.is(livestreamChannel)) {
                        return;
                    }
                    // Log event
                    String event = arg0.getEventName();
                    Log.d(TAG, "Livestream.onEvent: " + arg0.getEventName());
                    // Any event other than "livestream_started", such as done or processingVideo,
                    // marks the stream inactive.
                    livestreamIsActive = "livestream_started".equals(event);
                }
            }, "livestream_started", "livestream_done", "livestream_processingVideo");
        } else {
            // is same
            Log.d(TAG, "updateSubscriptionLivestream: ");
        }
    }

    /**
     * A null livestream also drops the subscription; a different channel gives false without
     * subscribing; the same channel returns the cached status, which is null until an event or
     * updateLivestreamStatus sets it.
     */
    public Boolean isLivestreamActive(Livestream livestream) {
        if (livestream == null) {
            Log.d(TAG, "isLivestreamActive: 1");
            unsubscribeLivestream();
            return false;
        }

        if (Empty.is(livestream.pusher_channels) || (!livestream.pusher_channels.get(0).equals(livestreamChannel))) {
            Log.d(TAG, "isLivestreamActive: 3");
            return false;
        } else {
            // is same
            Log.d(TAG, "isLivestreamActive: 2");
            return livestreamIsActive;
        }
    }

    /**
     * Fills in the status from the model only while it is unknown and the channel matches, so a
     * value set by a presence event is never overwritten.
     */
    public void updateLivestreamStatus(Livestream livestream) {
        if (livestream == null) {
            return;
        }

        if (livestreamIsActive == null && !Empty.is(livestream.pusher_channels)
                && !Empty.is(livestreamChannel)
                && livestreamChannel.equals(livestream.pusher_channels.get(0))) {

            livestreamIsActive = livestream.isActive();
        }
    }

    @Override
    public void subscribePrivate(String s, String... strings) {
        safeSubscribePrivate(s, strings);
    }

    @Override
    public void unsubscribePrivate(List<String> list) {
        if (Empty.is(list)) {
            return;
        }

        for (String s : list) {
            safeUnsubscribe(s);
        }

    }

    /**
     * Binds to the device channel at once when it is subscribed; otherwise the listener waits in
     * pendingBindings until onSubscriptionSucceeded. Nothing happens before connect has set the
     * device id.
     */
    public void bindEvent(String name, PrivateChannelEventListener listener) {
        if (Empty.is(deviceId) || Empty.is(deviceChannel)) {
            return;
        }
        try {
            Log.d(TAG, "bindEvent: " + name);
            PrivateChannel c = pusher.getPrivateChannel(deviceChannel);
            if (c == null || !c.isSubscribed()) {
                if (pendingBindings == null) {
                    pendingBindings = Collections.synchronizedMap(new HashMap<String, PrivateChannelEventListener>());
                }
                pendingBindings.put(name, listener);
            } else {
                c.bind(name, listener);
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "bindEvent");
        }
    }

    /**
     * Acts only on the live channel; a listener still waiting in pendingBindings for this name
     * stays queued and will be bound later.
     */
    public void unbindEvent(String name, PrivateChannelEventListener listener) {
        if (Empty.is(deviceId) || Empty.is(deviceChannel)) {
            return;
        }
        try {
            Log.d(TAG, "unbindEvent: " + name);
            PrivateChannel c = pusher.getPrivateChannel(deviceChannel);
            if (c != null) {
                c.unbind(name, listener);
            }
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "unbindEvent");
        }
    }
}
