package de.dravaro.api;

import de.lorletec.api.base.BaseCall;
import de.dravaro.model.Room;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RoomsApi {

    /**
     * Only these columns are requested for each room via the select query.
     */
    String COLUMNS_ROOM = "id,title,pusher_channels";

    /**
     * Alle Räume bekommen, die für ein Kiosk oder Tv Device freigeschaltet sind
     * @param kioskIds Kiosk deviceIds
     * @param tvIds TV-Device Ids
     * @return Liste der Räume
     */
    @GET("api/room?include=category&select=" + COLUMNS_ROOM)
    BaseCall<List<Room>> getRoomsForDevice(@Query("kiosk_devices") String kioskIds, @Query("tv_devices") String tvIds);

    /**
     * All four control endpoints use the path room/action/playlist and return no body.
     */
    @GET("api/room/{roomId}/start/{playlistId}")
    BaseCall<Void> startPlaylist(@Path("roomId") String roomId, @Path("playlistId") String playlistId);

    @GET("api/room/{roomId}/stop/{playlistId}")
    BaseCall<Void> stopPlaylist(@Path("roomId") String roomId, @Path("playlistId") String playlistId);

    @GET("api/room/{roomId}/pause/{playlistId}")
    BaseCall<Void> pausePlaylist(@Path("roomId") String roomId, @Path("playlistId") String playlistId);

    @GET("api/room/{roomId}/resume/{playlistId}")
    BaseCall<Void> resumePlaylist(@Path("roomId") String roomId, @Path("playlistId") String playlistId);
}
