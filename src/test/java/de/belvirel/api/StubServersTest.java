/*
 * Runs the app's own REST and Pusher clients against a StubServers instance, which setUp creates
 * for each test and tearDown stops. The two REST tests log in, load a playlist, and create and
 * update a device, then check the results and the stub's stored records. The Pusher test waits
 * until the stub lists the device's private channel as subscribed. It then posts an event to the
 * stub over HTTP and waits for the matching callback.
 */
package de.belvirel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.belvirel.background.PusherManager;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Device;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.api.model.playlist.PlaylistType;
import de.lorletec.api.model.pusher.PusherPlaylistUpdateData;
import de.lorletec.common.utils.SystemUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServers;

/**
 * Points the app's server_url setting at the local stand-in (stubs/server) on a free loopback port
 * and talks to it through the app's own clients: RestClient for REST, PusherManager
 * (pusher-java-client) for the websocket with the channel authorisation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubServersTest {

    private StubServers server;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The stub's data directory is resolved against
        // the "basedir" system property.
        server = new StubServers(0, new File(System.getProperty("basedir"), "stubs/data"), StubServers.DEFAULT_KEY, StubServers.DEFAULT_SECRET);
        prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the URL is stored before any test body runs.
        prefs.getSharedPreferences().edit().putString("server_url", server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        // key_token is removed here because the Pusher test stores one, and Preferences is a
        // shared singleton that could carry it into the next test.
        prefs.getSharedPreferences().edit().remove("server_url").remove("key_token").commit();
        server.stop();
    }

    @Test
    public void restClientLogsInAndLoadsPlaylist() {
        RestClient client = new RestClient();

        LoginFromClubId login = client.loginFromClubId("DEMO1234");
        assertEquals("stub-token-demo", login.token);
        assertEquals("poi::demo", login.poi.getId());
        assertTrue(login.poi.isLucyEnabled());
        assertNotNull(login.poi.getUpdated());

        // The playlist request runs with the token that the login returned.
        client.setToken(login.token);
        Playlist playlist = client.getPlaylistById("pls::demo", null);
        assertEquals(PlaylistType.schedule, playlist.playlist_type);
        // Reads the first item of the first Monday timeslot in the schedule playlist.
        assertEquals("med::image", playlist.hours_schedule.monday.get(0).items.get(0).getMediaId());
    }

    @Test
    public void restClientCreatesTheDeviceOnceAndUpdatesIt() {
        RestClient client = new RestClient();
        client.setToken("stub-token-demo");
        UUID uuid = UUID.randomUUID();

        // Both calls pass the same UUID, so the second call must find the stored device instead of
        // creating one.
        Device created = client.getCreateUpdateDevicesQuery(uuid);
        assertEquals(uuid.toString(), created.device_id);
        // the next start finds the stored device and creates no second one
        assertEquals(created._id, client.getCreateUpdateDevicesQuery(uuid)._id);
        // Counts the stub's raw "devices" records carrying this UUID; exactly one proves the
        // second call added no duplicate.
        int stored = 0;
        for (JsonElement d : server.getRest().get("devices")) {
            stored += uuid.toString().equals(d.getAsJsonObject().get("device_id").getAsString()) ? 1 : 0;
        }
        assertEquals(1, stored);

        created.device_name = "Lobby";
        client.updateDevice(created);
        // Reads the device back by its UUID string to confirm the update reached the stub.
        assertEquals("Lobby", client.getDevicesQuery(uuid.toString()).device_name);
    }

    @Test
    public void pusherManagerReceivesPublishedEvent() throws Exception {
        // The token is stored before init, which is handed these preferences.
        prefs.getSharedPreferences().edit().putString("key_token", "stub-token-demo").commit();
        // Only the device-update callback counts this latch down; every other callback is empty.
        CountDownLatch deviceUpdate = new CountDownLatch(1);
        PusherManager pusher = new PusherManager(false);
        pusher.init(prefs, new EventBus(), new PusherManager.PusherEvents() {
            @Override public void pusherEventDeviceUpdate() { deviceUpdate.countDown(); }
            @Override public void pusherEventDeviceDelete() { }
            @Override public void pusherEventPlaylistUpdate(PusherPlaylistUpdateData playlistData) { }
            @Override public void pusherEventRfidGatesControl() { }
            @Override public void pusherEventPoiUpdate() { }
            @Override public void pusherEventRegisterRfid() { }
            @Override public void pusherEventCategoryUpdate(String categoryId, String postType) { }
            @Override public void pusherEventCategoryDelete(String categoryId) { }
            @Override public void pusherEventPostUpdate(String postId, String categoryId) { }
            @Override public void pusherEventPostDelete(String postId, String categoryId) { }
        });
        Device device = new Device();
        device._id = "dev::demo";
        try {
            pusher.connect(device);

            // the stand-in lists a private channel only once its auth signature was accepted
            String channel = "private-dev-" + SystemUtils.getMd5Hash(device._id);
            // Subscription completes asynchronously after connect, so the loop polls every 50 ms
            // for at most 15 s.
            long until = System.currentTimeMillis() + 15000;
            while (!server.getPusher().getChannels().contains(channel) && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            // Checked again after the loop so that a timeout fails with the channel named in the
            // message.
            assertTrue("subscribed to " + channel, server.getPusher().getChannels().contains(channel));

            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "apps/stub/events").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The event's data is itself a JSON string ("{}"), not a nested object.
                out.write(("{\"name\":\"client-device_update\",\"channel\":\"" + channel + "\",\"data\":\"{}\"}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the reply.
            assertEquals(200, c.getResponseCode());

            assertTrue("client-device_update received", deviceUpdate.await(10, TimeUnit.SECONDS));
        } finally {
            // Disconnecting in finally stops the websocket even when an assertion failed, before
            // tearDown stops the server.
            pusher.disconnect();
        }
    }
}
