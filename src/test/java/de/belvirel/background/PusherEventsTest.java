package de.belvirel.background;

import static de.belvirel.background.ServerAdmin.deviceChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rfid.RfidManagerImpl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import de.belvirel.BuildConfig;
import de.belvirel.R;
import de.belvirel.database.AppDatabase;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Slide;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.base.ContentFragmentBase;
import de.belvirel.ui.login.LoginActivity;
import de.lorletec.common.utils.SystemUtils;
import host.Host;
import stubs.server.StubServers;

/**
 * The events the server publishes on the device and POI channels, sent from the Pusher stand-in while
 * the app runs from its start (logged in by setup ID), and what they lead to in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PusherEventsTest {
    private static StubServers servers;
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Before
    public void noAnrRestartWhileTheHostWarmsUp() {
        // the first activity start in a JVM can keep the main looper busy longer than the app's 10 s ANR
        // watchdog allows (it then restarts the app); these tests are not about that, so it stops here
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("|ANR-WatchDog|".equals(t.getName())) {
                t.interrupt();
            }
        }
    }

    /** J10, J12: playlist update (with and without a media id), kick and invite reload it, and the screen follows. */
    @Test
    public void playlistEventsReloadThePlaylistOrItsMedia() throws Exception {
        MainActivity main = start();
        assertTrue(host.runUntil(30000, () -> BackgroundManager.getInstance().getPlaylist() != null
                && Preferences.getInstance().isPlaylistDownloaded()));
        // on WiFi, asked from another thread for a main-thread answer, the stored playlist comes on the main thread
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CompletableFuture<Thread> answeredOn = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> PlaylistManager.getInstance().getPlaylist(main, true,
                (playlist, alternate, foreground) -> answeredOn.complete(Thread.currentThread())));
        assertTrue(host.runUntil(5000, answeredOn::isDone));
        assertEquals(Looper.getMainLooper().getThread(), answeredOn.get());
        shadowOf(cm).setActiveNetworkInfo(mobile);

        JsonObject original = record("playlists", "pls::demo");
        try {
            // every timeslot now shows a new poster only
            servers.getRest().put("media", poster("Poster"));
            JsonObject changed = original.deepCopy();
            changed.addProperty("updated", "2025-02-01T10:00:00.000Z");
            for (Map.Entry<String, JsonElement> day : changed.getAsJsonObject("hours_schedule").entrySet()) {
                for (JsonElement slot : day.getValue().getAsJsonArray()) {
                    slot.getAsJsonObject().add("items", JsonParser.parseString("[{\"media\":\"med::poster\",\"duration\":10}]"));
                }
            }
            ServerAdmin.changePlaylist(servers, changed);
            assertTrue(host.runUntil(30000, () -> shown(main) != null && "med::poster".equals(shown(main).mediaId)));

            // one media item of the current playlist: its row and the slide on screen take the new title
            servers.getRest().put("media", poster("Poster v2"));
            publish(deviceChannel(), "client-playlist_update", "{\"playlistId\":\"pls::demo\",\"mediaId\":\"med::poster\"}");
            assertTrue(host.runUntil(15000, () -> shown(main) != null && "Poster v2".equals(shown(main).title)));
            assertEquals("Poster v2", CompletableFuture.supplyAsync(
                    () -> AppDatabase.getInstance().mediaDao().getById("med::poster").getTitle()).get());

            // the device is taken off the playlist: nothing left to show
            JsonObject kicked = changed.deepCopy();
            kicked.add("devices", new JsonArray());
            servers.getRest().put("playlists", kicked);
            publish(deviceChannel(), "client-playlist_kick", "{\"playlistId\":\"pls::demo\"}");
            String notFound = main.getString(R.string.msg_playlist_not_found, Preferences.getInstance().getDeviceId());
            assertTrue(host.runUntil(15000, () -> shown(main) == null && notFound.equals(message(main))));

            // and put on it again: its slides are back
            servers.getRest().put("playlists", original);
            publish(deviceChannel(), "client-playlist_invite", "{\"playlistId\":\"pls::demo\"}");
            assertTrue(host.runUntil(30000, () -> shown(main) != null && !"med::poster".equals(shown(main).mediaId)));
        } finally {
            servers.getRest().put("playlists", original);
        }
    }

    /** J8, J9, J7: POI update reloads the POI, device update reloads the device, device delete logs off. */
    @Test
    public void poiAndDeviceEventsReloadThemAndDeleteLogsOff() {
        MainActivity main = start();
        Preferences prefs = Preferences.getInstance();
        JsonObject poi = record("pois", "poi::demo");
        try {
            JsonObject changed = poi.deepCopy();
            JsonObject settings = changed.getAsJsonObject("device").getAsJsonObject("touch_app_settings");
            settings.addProperty("color", "#ff0000");
            settings.addProperty("template", "classic");
            servers.getRest().put("pois", changed);
            publish(poiChannel(), "client-poi_update", "{}");
            assertTrue(host.runUntil(15000, () -> prefs.getKioskColor() == Color.RED));
            assertFalse(prefs.isNewTemplate());
        } finally {
            servers.getRest().put("pois", poi);
        }

        // the approval is withdrawn on the server once the 15 s loop has taken the timeslot: the show
        // stops and waits for it
        assertTrue(host.runUntil(20000, () -> ShadowLog.getLogsForTag("DBG.BackgroundManager").stream()
                .anyMatch(l -> l.msg.startsWith("current timeslot has been changed"))));
        JsonObject device = record("devices", prefs.getDeviceId());
        try {
            JsonObject withdrawn = device.deepCopy();
            withdrawn.addProperty("approved", false);
            servers.getRest().put("devices", withdrawn);
            publish(deviceChannel(), "client-device_update", "{}");
            String waiting = main.getString(R.string.msg_waiting_approval);
            String created = main.getString(R.string.msg_created_waiting_approval);
            assertTrue(host.runUntil(15000, () -> shown(main) == null && (waiting.equals(message(main)) || created.equals(message(main)))));
            assertFalse(BackgroundManager.getInstance().getDevice().isApproved());
        } finally {
            servers.getRest().put("devices", device);
        }

        String channel = deviceChannel();
        publish(channel, "client-device_delete", "{}");
        host.await(LoginActivity.class, 15000);
        assertFalse(prefs.isLoggedIn());
        assertTrue(host.runUntil(10000, () -> !servers.getPusher().getChannels().contains(channel)));
    }

    /** J22, J24, J27: remote commands, a new app version, and a scanned card sent back on the device channel. */
    @Test
    public void remoteCommandsAndRfidAnswerOnTheDeviceChannel() {
        start();
        String deviceId = Preferences.getInstance().getDeviceId();

        publish(deviceChannel(), "client-send_logcat", "get_info");
        assertTrue(host.runUntil(15000, () -> clientEvent("client-send_logcat_res") != null));
        String info = clientEvent("client-send_logcat_res").get("data").getAsString();
        assertTrue(info, info.contains("\n" + deviceId + "\npoi::demo\n"));

        publish(deviceChannel(), "client-send_logcat", "send_logcat");
        assertTrue(host.runUntil(20000, () -> servers.getRest().get("debug_uploads").size() > 0));
        String upload = servers.getRest().get("debug_uploads").get(0).getAsJsonObject().get("body").getAsString();
        assertTrue(upload, upload.contains(deviceId) && upload.contains("Ver: 12206150"));

        // the update job asks the stand-in for the announced APK of a newer version; the version that
        // runs (the manifest's version code) is not fetched
        Preferences.getInstance().getSharedPreferences().edit().putBoolean("enable_autoupdate", true).commit();
        String same = servers.getBaseUrl() + "media/app-" + BuildConfig.VERSION_CODE + ".apk";
        publish(deviceChannel(), "new_app_version", "{\"version\":" + BuildConfig.VERSION_CODE + ",\"url\":\"" + same + "\"}");
        String apk = servers.getBaseUrl() + "media/app-99999999.apk";
        publish(deviceChannel(), "new_app_version", "{\"version\":99999999,\"url\":\"" + apk + "\"}");
        assertTrue(host.runUntil(15000, () -> ShadowLog.getLogsForTag("DBG.Http").stream().anyMatch(l -> l.msg.startsWith("GET " + apk))));
        assertFalse(host.runUntil(3000, () -> ShadowLog.getLogsForTag("DBG.Http").stream().anyMatch(l -> l.msg.startsWith("GET " + same))));

        // client-scan_rfid is bound on the device channel only in the kiosk and solarium builds; what the app
        // does with it there is run here: the reader's next card goes back as client-apply_rfid
        BackgroundManager.getInstance().pusherEventRegisterRfid();
        assertTrue(RfidManagerImpl.present("3735928559"));
        assertTrue(host.runUntil(10000, () -> clientEvent("client-apply_rfid") != null));
        assertEquals("3735928559", clientEvent("client-apply_rfid").get("data").getAsString());
    }

    private MainActivity start() {
        host.launch("DEMO1234");
        MainActivity main = host.await(MainActivity.class, 20000);
        assertTrue("device and POI channels subscribed", host.runUntil(20000, () -> !Preferences.getInstance().getDeviceId().isEmpty()
                && servers.getPusher().getChannels().contains(deviceChannel())
                && servers.getPusher().getChannels().contains(poiChannel())));
        return main;
    }

    private static String poiChannel() {
        return PusherManager.CHANEL_POI_UPDATE_PREFIX + SystemUtils.getMd5Hash("poi::demo");
    }

    private static void publish(String channel, String event, String data) {
        assertEquals(event + " delivered", 1, servers.getPusher().publish(channel, event, data));
    }

    /** the last client event of that name the app sent on this test's device channel */
    private static JsonObject clientEvent(String event) {
        JsonObject found = null;
        for (String m : servers.getPusher().getClientEvents()) {
            JsonObject o = JsonParser.parseString(m).getAsJsonObject();
            if (event.equals(o.get("event").getAsString()) && deviceChannel().equals(o.get("channel").getAsString())) {
                found = o;
            }
        }
        return found;
    }

    private static JsonObject record(String collection, String id) {
        for (JsonElement e : servers.getRest().get(collection)) {
            if (id.equals(e.getAsJsonObject().get("_id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(id + " not in " + collection);
    }

    private static JsonObject poster(String title) {
        JsonObject m = new JsonObject();
        m.addProperty("_id", "med::poster");
        m.addProperty("media_type", "image");
        m.addProperty("title", title);
        m.addProperty("cloudinary_name", "demo");
        m.addProperty("cloudinary_id", "poster");
        m.addProperty("duration", 10);
        m.addProperty("updated", "2025-02-01T10:00:00.000Z");
        return m;
    }

    private static String message(MainActivity main) {
        View wrapper = main.findViewById(R.id.message_wrapper);
        return wrapper.getVisibility() == View.VISIBLE ? ((TextView) main.findViewById(R.id.message)).getText().toString() : null;
    }

    /** the slide of the content fragment on screen, or null when none shows */
    private static Slide shown(MainActivity main) {
        Slide slide = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContentFragmentBase && f.isVisible()) {
                try {
                    Field field = ContentFragmentBase.class.getDeclaredField("slide");
                    field.setAccessible(true);
                    slide = (Slide) field.get(f);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return slide;
    }
}
