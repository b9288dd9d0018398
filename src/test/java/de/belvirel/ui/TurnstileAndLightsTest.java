package de.belvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rfid.RfidManagerImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.helper.Preferences;
import de.belvirel.ui.login.LoginActivity;
import host.Host;
import stubs.server.StubServers;

/**
 * The web-app screen (ScreensaverActivity, shown instead of the playlist when the screen cycles to
 * the web app) of a device at a studio's entrance: RFID cards check in through RfidApiImpl (Lucy
 * access server, then the backend) with the result dialog and the turnstile relay, and a group class
 * started from the server switches the studio lights through QlcControlJob.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnstileAndLightsTest {
    private static StubServers servers;
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void cardsCheckInWithDialogAndRelay() {
        // the device was set up for a Lucy access server (the stand-in)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("lucy_enabled", true)
                .putString("lucy_server", servers.getBaseUrl() + "lucy/")
                .putString("lucy_login", "turnstile")
                .putString("lucy_pass", "secret")
                .putString("lucy_device_uid", "gate-1")
                .commit();
        webAppScreen();
        RfidManagerImpl reader = (RfidManagerImpl) DigitalSignageApp.rfidManager;

        // Lucy allows the card (hex uid 12345678 = 305419896): dialog, relay, the access is booked
        assertTrue(RfidManagerImpl.present("12345678"));
        assertEquals(app.getString(R.string.successful), awaitDialog());
        assertTrue(reader.isRelayOpen());
        assertTrue(host.runUntil(5000, () -> has(servers.getRest().get("checkins"), "305419896", "lucy")));
        // the relay closes by itself after the turnstile delay (5 s)
        assertTrue(host.runUntil(7000, () -> !reader.isRelayOpen()));

        // with opening without internet allowed in the settings, while the device is online (on
        // mobile data, not Wi-Fi), a card that Lucy refuses stays out
        reader.allowOpenTurnstileWithoutInternet(true);
        assertTrue(RfidManagerImpl.present("87654321"));
        assertEquals(app.getString(R.string.not_allowed), awaitDialog());
        host.runUntil(500, null);
        assertFalse(reader.isRelayOpen());

        // with Lucy switched off in the settings the backend checks the card in
        reader.setLucySettingsEnabled(false);
        assertTrue(RfidManagerImpl.present("12345678"));
        assertEquals(app.getString(R.string.checked_in_success), awaitDialog());
        assertTrue(reader.isRelayOpen());
        assertTrue(has(servers.getRest().get("checkins"), "12345678", "fn"));
        assertTrue(host.runUntil(7000, () -> !reader.isRelayOpen()));

        // a card the backend does not know: its error, and the turnstile stays shut
        assertTrue(RfidManagerImpl.present("99999999"));
        assertEquals("unknown card 99999999\n(1404)", awaitDialog());
        host.runUntil(500, null);
        assertFalse(reader.isRelayOpen());
    }

    @Test
    public void groupClassSwitchesTheLights() {
        webAppScreen();
        String device = Preferences.getInstance().getDeviceId();
        String channel = null;
        for (String c : servers.getPusher().getChannels()) {
            if (c.startsWith("private-dev-")) {
                channel = c;
            }
        }
        // the server starts the automatic HIIT class on this device: all lights off, then "HIIT I"
        servers.getPusher().publish(channel, "client-playlist_start",
                "{\"_id\":\"pls::class\",\"pusher_channel_hr\":\"presence-class-demo\",\"device_id\":\"" + device + "\"}");
        assertTrue(host.runUntil(15000, () -> lights().size() >= 2));
        assertEquals(List.of("pls::class " + device + " offAll", "pls::class " + device + " HIIT I enable"), lights());

        // the class is stopped: the lights go to "END"
        servers.getPusher().publish(channel, "client-playlist_stop", "{\"_id\":\"pls::class\"}");
        assertTrue(host.runUntil(15000, () -> lights().size() >= 4));
        assertEquals(List.of("pls::class " + device + " offAll", "pls::class " + device + " END enable"), lights().subList(2, 4));
    }

    /** Logs in, then starts the app again with the screen cycling to the web app (a setting). */
    private void webAppScreen() {
        host.runUntil(200, null);
        host.launch("DEMO1234");
        host.await(MainActivity.class, 20000);
        assertTrue(host.runUntil(10000, () -> !Preferences.getInstance().getDeviceId().isEmpty()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_cycle_webapp", true).commit();
        host.start(LoginActivity.class);
        host.await(ScreensaverActivity.class, 10000);
    }

    /** The message of the next dialog the screen shows. */
    private String awaitDialog() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(host.runUntil(10000, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing();
        }));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** the QLC commands the server got: "playlist device button status" */
    private static List<String> lights() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : servers.getRest().get("qlc")) {
            JsonObject o = e.getAsJsonObject();
            String button = o.has("button") ? o.get("button").getAsString() + " " : "";
            out.add(o.get("playlist").getAsString() + " " + o.get("device").getAsString() + " " + button + o.get("status").getAsString());
        }
        return out;
    }

    private static boolean has(JsonArray checkins, String card, String type) {
        for (JsonElement e : checkins) {
            JsonObject c = e.getAsJsonObject();
            if (card.equals(c.get("rfid").getAsString()) && type.equals(c.get("type").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
