/*
 * Turns room requests into background RoomsJob jobs on a JobManager, all sharing one RoomsApi that
 * Retrofit creates in the constructor. Room lists are fetched per kiosk or TV device, and playlist
 * start, stop, pause and resume commands are queued per room. Channel subscription is queued as an
 * order_status_change job. subscribeToRoomsChannels registers this object on the EventBus so that
 * onRoomsEvent can record the channels from the published job result. release then unsubscribes
 * those channels and unregisters, so it belongs after subscription. Static helpers parse JSON with
 * Gson and build a cached array of every room event name.
 */
package de.dravaro;

import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.belvirel.interfaces.PusherSubscribeInterface;
import de.dravaro.api.RoomsApi;
import de.dravaro.api.RoomsJob;
import de.dravaro.model.Room;
import de.dravaro.utils.Empty;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Retrofit;

public class Rooms {

    private static final boolean DEBUG = false;
    private static final String TAG = "DBG.Rooms";

    private final RoomsApi api;
    private final JobManager jobManager;
    private final EventBus bus;
    private final PusherSubscribeInterface pusher;
    /**
     * Set only by onRoomsEvent and replaced by whatever each received RoomsJobEvent carries. It
     * stays null until such an event arrives.
     */
    private List<String> roomChannels;

    /**
     * Filled lazily by getTVEvents and shared by every instance. Because it is public and mutable,
     * outside writes change what containsEvent matches.
     */
    public static String[] pusherEvents;

    public Rooms(JobManager jobManager, EventBus bus, PusherSubscribeInterface pusher, Retrofit retrofit) {
        // Retrofit generates the RoomsApi implementation once here, and every job built by this
        // instance reuses it.
        this.api = retrofit.create(RoomsApi.class);
        this.jobManager = jobManager;
        this.pusher = pusher;
        this.bus = bus;
    }

    /**
     * Only the kiosk id is set, so the TV id stays null. publishResult(true) asks for the fetched
     * rooms to be published to listeners.
     */
    public void getRoomsForKiosk(String id, String groupId) {
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_GET_ROOMS, groupId)
                .kioskDeviceId(id)
                .publishResult(true).build());
    }

    /**
     * Same as getRoomsForKiosk, but filters by the TV device id instead.
     */
    public void getRoomsForTv(String id, String groupId) {
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_GET_ROOMS, groupId)
                .tvDeviceId(id)
                .publishResult(true).build());
    }

    /**
     * Registering before the job is queued means the result event is not missed. The isRegistered
     * guard keeps repeated calls from registering twice, which EventBus rejects with an exception.
     * The empty group id, the TV id and order_status_change select the subscribe branch in
     * RoomsJob.
     */
    public void subscribeToRoomsChannels(String id) {
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_PROCESS_EVENT, "")
                .pusher(pusher)
                .tvDeviceId(id)
                .eventType(RoomEventType.order_status_change)
                .publishResult(true).build());
    }

    /**
     * Each playlist method queues a command job without publishResult, so no result is expected.
     * The room must be non-null because its id is read here.
     */
    public void startPlaylist(Room room, String playlistId, String groupId) {
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_PROCESS_EVENT, groupId)
                .roomId(room.id)
                .playlistId(playlistId)
                .eventType(RoomEventType.playlist_start)
                .build());
    }

    public void stopPlaylist(Room room, String playlistId, String groupId) {
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_PROCESS_EVENT, groupId)
                .roomId(room.id)
                .playlistId(playlistId)
                .eventType(RoomEventType.playlist_stop)
                .build());
    }

    public void pausePlaylist(Room room, String playlistId, String groupId) {
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_PROCESS_EVENT, groupId)
                .roomId(room.id)
                .playlistId(playlistId)
                .eventType(RoomEventType.playlist_pause)
                .build());
    }

    public void resumePlaylist(Room room, String playlistId, String groupId) {
        jobManager.addJobInBackground(RoomsJob.create(api, RoomsJob.MODE_PROCESS_EVENT, groupId)
                .roomId(room.id)
                .playlistId(playlistId)
                .eventType(RoomEventType.playlist_resume)
                .build());
    }

    /**
     * Invoked by EventBus only while this object is registered. It stores the channel list exactly
     * as the job result holds it.
     */
    @Subscribe
    public void onRoomsEvent(RoomsJob.RoomsJobEvent event) {
        roomChannels = event.result.pusherChannels;
    }

    /**
     * Unsubscribes through the interface it is passed, not the stored pusher, and skips that step
     * when no channels were recorded. Unregistering is guarded, so release may run before
     * subscribing or more than once.
     */
    public void release(PusherSubscribeInterface psi) {
        if(!Empty.is(roomChannels)) {
            psi.unsubscribePrivate(roomChannels);
        }
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    /**
     * Returns null for a null Gson, and also for malformed JSON after logging the raw text. Other
     * exceptions propagate to the caller.
     */
    public static <T> T fromJson(Gson gson, String jsonString, Class<T> classOfT) {
        if (gson == null) {
            return null;
        }

        try {
            return gson.fromJson(jsonString, classOfT);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Malformed Json: " + jsonString, e);
        }
        return null;
    }

    /**
     * checks if event is one of the known room pusher events
     */
    private static boolean containsEvent(String event) {
        // Builds the cache first if needed. With eight names always present, a null event throws
        // NullPointerException at the first comparison. For example, "client-room_playlist_stop"
        // matches the second entry.
        if (pusherEvents == null) {
            getTVEvents();
        }

        for (String e : pusherEvents) {
            if (event.equals(e)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the pusher event names of all room event types
     *
     * @return array of events
     */
    public static String[] getTVEvents() {
        // Builds the array once in enum declaration order, so index 0 holds playlist_start's name
        // and index 7 holds room_booking_changed's name. Later calls return the same array
        // instance.
        if (pusherEvents == null) {
            RoomEventType[] values = RoomEventType.values();
            pusherEvents = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                pusherEvents[i] = values[i].pusherEvent;
            }
        }

        return pusherEvents;
    }

    public static boolean handlePusherEvent(String channelName, String eventName, Gson gson, EventBus bus) {
        // events are never handled here
        return false;
    }
}
