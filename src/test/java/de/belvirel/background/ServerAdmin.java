package de.belvirel.background;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.IOException;

import de.belvirel.helper.Preferences;
import de.lorletec.common.utils.SystemUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.server.StubServers;

/** What an administrator does on the server (the stand-in) to this device's record. */
final class ServerAdmin {
    private ServerAdmin() {
    }

    /** Changes the device's record (JSON Patch) and tells the device through its Pusher channel. */
    static void changeDevice(StubServers servers, String jsonPatch) throws IOException {
        Preferences prefs = Preferences.getInstance();
        Request r = new Request.Builder()
                .url(servers.getBaseUrl() + "api/device/" + prefs.getDeviceId())
                .header("x-access-token", prefs.getToken())
                .patch(RequestBody.create(MediaType.parse("application/json"), jsonPatch))
                .build();
        try (Response response = new OkHttpClient().newCall(r).execute()) {
            assertEquals(200, response.code());
        }
        assertEquals(1, servers.getPusher().publish(deviceChannel(), "client-device_update", "{}"));
    }

    /** Replaces a playlist's record and tells the device through its Pusher channel. */
    static void changePlaylist(StubServers servers, JsonObject playlist) {
        servers.getRest().put("playlists", playlist);
        assertEquals(1, servers.getPusher().publish(deviceChannel(), "client-playlist_update",
                "{\"playlistId\":\"" + playlist.get("_id").getAsString() + "\"}"));
    }

    /** this device's own channel */
    static String deviceChannel() {
        return PusherManager.CHANEL_DEVICE_UPDATE_PREFIX + SystemUtils.getMd5Hash(Preferences.getInstance().getDeviceId());
    }
}
