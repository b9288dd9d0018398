/*
 * Background job that carries out room requests against RoomsApi, chosen by a mode and, in event
 * mode, by an event type. Callers get a RoomsJobParams builder from create, chain its setters and
 * call build. getApiResult, overridden from BaseJob, dispatches on those params. Get-rooms mode
 * wraps the fetched room list. order_status_change fetches rooms, subscribes to each room's first
 * channel and returns those channel names. Playlist events send one command and return null.
 */
package de.dravaro.api;

import de.belvirel.interfaces.PusherSubscribeInterface;
import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.jobs.JobParams;
import de.dravaro.RoomEventType;
import de.dravaro.model.Room;
import de.dravaro.utils.Empty;

import java.util.ArrayList;
import java.util.List;

public class RoomsJob extends BaseJob<RoomsJob.RoomsJobResult, RoomsJob.RoomsJobEvent> {

    /**
     * Values for RoomsJobParams.mode. Any other value makes getApiResult make no calls and return
     * null.
     */
    public static final int MODE_GET_ROOMS = 1;
    public static final int MODE_PROCESS_EVENT = 2;

    public RoomsJob(RoomsJobParams jobParams) {
        super(jobParams);
    }

    @Override
    protected RoomsJobResult getApiResult() {
        // The cast holds because the only constructor accepts RoomsJobParams.
        RoomsJobParams params = (RoomsJobParams) jobParams;
        RoomsApi api = params.api;

        switch (params.mode) {
            case MODE_GET_ROOMS:
                return getRoomsList(api, params.kioskDeviceId, params.tvDeviceId);
            case MODE_PROCESS_EVENT:
                RoomEventType eventType = params.eventType;
                // A null eventType throws NullPointerException in this switch. The room_booking_*
                // types match no case and fall through to return null.
                switch (eventType) {
                    case order_status_change:
                        return subscribeToRoomsChannels(api, params.pusher, params.kioskDeviceId, params.tvDeviceId);
                    // The four playlist branches produce no result object, so the job ends with
                    // null.
                    case playlist_start:
                        api.startPlaylist(params.roomId, params.playlistId);
                        break;
                    case playlist_stop:
                        api.stopPlaylist(params.roomId, params.playlistId);
                        break;
                    case playlist_pause:
                        api.pausePlaylist(params.roomId, params.playlistId);
                        break;
                    case playlist_resume:
                        api.resumePlaylist(params.roomId, params.playlistId);
                        break;
                }
                break;
        }

        return null;
    }

    /**
     * Subscribes only the first channel of each room, under the order_status_change event name,
     * and skips rooms whose channel list is empty. The result is created lazily, so it stays null
     * when nothing was subscribed. Example: rooms with channels [a, b], [] and [c] subscribe a and
     * c and return [a, c].
     */
    private RoomsJobResult subscribeToRoomsChannels(RoomsApi api, PusherSubscribeInterface pusher, String kioskDeviceId, String tvDeviceId) {
        List<Room> rooms = api.getRoomsForDevice(kioskDeviceId, tvDeviceId).data;
        RoomsJobResult result = null;

        if (!Empty.is(rooms)) {
            for (Room r : rooms) {
                if (Empty.is(r.pusher_channels)) continue;
                String channel = r.pusher_channels.get(0);
                pusher.subscribePrivate(channel, RoomEventType.order_status_change.pusherEvent);
                if (result == null) {
                    result = new RoomsJobResult();
                    result.pusherChannels = new ArrayList<>();
                }

                result.pusherChannels.add(channel);
            }
        }

        if (result == null) {
            // Clears the inherited publishResult flag when nothing was subscribed, overriding the
            // caller's publishResult(true).
            publishResult = false;
        }
        return result;
    }

    /**
     * Returns null only when the response has no data. An empty list still produces a result
     * holding that empty list.
     */
    private RoomsJobResult getRoomsList(RoomsApi api, String kioskDeviceId, String tvDeviceId) {

        List<Room> resultData = api.getRoomsForDevice(kioskDeviceId, tvDeviceId).data;

        if(resultData != null) {
            return new RoomsJobResult(resultData);
        } else {
            return null;
        }
    }


    /**
     * Each mode fills one field: rooms for get-rooms, and pusherChannels for subscription.
     */
    public static class RoomsJobResult {
        public List<Room> rooms;
        public List<String> pusherChannels;

        public RoomsJobResult() {

        }

        public RoomsJobResult(List<Room> rooms) {
            this.rooms = rooms;
        }
    }

    public static class RoomsJobEvent extends BaseEvent<RoomsJobResult> {
    }

    /**
     * Only api and mode are always set. Which other fields are read depends on mode and eventType:
     * playlist events read roomId and playlistId, and subscription reads pusher and the two device
     * ids.
     */
    public static class RoomsJobParams extends JobParams {
        private RoomsApi api;
        private String kioskDeviceId;
        private String tvDeviceId;
        private int mode;
        private String roomId;
        private RoomEventType eventType;
        private PusherSubscribeInterface pusher;
        private String playlistId;

        public RoomsJobParams(RoomsApi api, int mode, String groupId) {
            super(groupId);
            this.api = api;
            this.mode = mode;
        }

        public RoomsJobParams eventType(RoomEventType eventType) {
            this.eventType = eventType;
            return this;
        }


        public RoomsJobParams kioskDeviceId(String deviceId) {
            this.kioskDeviceId = deviceId;
            return this;
        }

        public RoomsJobParams tvDeviceId(String deviceId) {
            this.tvDeviceId = deviceId;
            return this;
        }

        public RoomsJobParams roomId(String roomId) {
            this.roomId = roomId;
            return this;
        }

        public RoomsJobParams pusher(PusherSubscribeInterface pusher) {
            this.pusher = pusher;
            return this;
        }

        public RoomsJobParams playlistId(String playlistId) {
            this.playlistId = playlistId;
            return this;
        }

        @Override
        public RoomsJob build() {
            return new RoomsJob(this);
        }
    }


    public static RoomsJobParams create(RoomsApi api, int mode, String groupId) {
        return new RoomsJobParams(api, mode, groupId);
    }
}
