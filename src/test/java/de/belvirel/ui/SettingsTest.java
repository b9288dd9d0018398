package de.belvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.database.AppDatabase;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.Preferences;
import de.belvirel.reboot.RestartReceiver;
import de.belvirel.ui.login.LoginActivity;
import de.belvirel.ui.settings.SettingsActivity;
import host.Host;
import stubs.server.StubServers;

/**
 * The settings screen, opened from the playing screen by a long press and the settings password:
 * its preferences do what their listeners do, and mistakes the code checks are refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private static StubServers servers;
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void passwordOpensSettingsWhosePreferencesApplyAndLogoffWipesTheLogin() throws Exception {
        MainActivity main = UiSteps.loggedIn(host, "DEMO1234");
        Preferences prefs = Preferences.getInstance();
        ActivityController<?> mainScreen = UiSteps.front(host);

        // a wrong password keeps the settings closed, the code's password opens them
        assertFalse(UiSteps.openSettings(host, main, "nope"));
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(UiSteps.openSettings(host, main, "test"));
        SettingsActivity settings = (SettingsActivity) host.current();
        host.runUntil(500, null);
        UiSteps.save(host, "settings");
        assertTrue(UiSteps.pref(settings, "key_device_setup_id").getSummary().toString()
                .startsWith(DeviceUuidFactory.getDsSetupId(settings)));
        // queue options only where the project enables the queue; kiosk-only ones are gone
        assertNull(UiSteps.settings(settings).findPreference("prefs_health_module"));
        assertNull(UiSteps.settings(settings).findPreference("key_turnstile"));

        // custom screen size: starts from the real size; a width of 200 or less is refused
        int realWidth = prefs.getRealScreenWidth();
        UiSteps.click(host, settings, "screen_custom");
        assertTrue(prefs.useCustomScreenResolution());
        UiSteps.edit(host, settings, "key_screen_width", "150");
        assertEquals(settings.getString(R.string.invalid_width), ShadowToast.getTextOfLatestToast());
        assertEquals(realWidth, prefs.getScreenWidth());
        UiSteps.edit(host, settings, "key_screen_width", "1280");
        assertEquals(1280, prefs.getScreenWidth());
        assertEquals("1280 (device: " + realWidth + ")", UiSteps.pref(settings, "key_screen_width").getSummary());

        // restart after reboot: off disables the boot receiver; on asks for the overlay permission,
        // and cancelling that turns the setting off again
        PackageManager pm = settings.getPackageManager();
        ComponentName receiver = new ComponentName(settings, RestartReceiver.class);
        CheckBoxPreference reboot = UiSteps.pref(settings, "key_restart_on_reboot");
        assertTrue(reboot.isChecked());
        UiSteps.click(host, settings, "key_restart_on_reboot");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        UiSteps.click(host, settings, "key_restart_on_reboot");
        AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
        overlay.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runUntil(200, null);
        assertFalse(reboot.isChecked());
        assertFalse(prefs.isRestartOnReboot());

        // content proxy: a malformed address is refused; the schedule shows its name and is
        // applied when the settings close
        String proxy = prefs.getString("cache_proxy_server_addr");
        UiSteps.edit(host, settings, "cache_proxy_server_addr", "no proxy");
        assertEquals(proxy, prefs.getString("cache_proxy_server_addr"));
        UiSteps.click(host, settings, "cache_proxy_server_schedule");
        ListPreference schedule = UiSteps.pref(settings, "cache_proxy_server_schedule");
        choose(2);
        assertEquals("h_1", prefs.getProxyServerSchedule());
        assertEquals("Every hour", schedule.getSummary());

        // announcement duration: 0 is refused and reset to 10; font sizes show what was typed
        UiSteps.edit(host, settings, "key_next_class_duration", "0");
        assertEquals(10, prefs.getAnnounceDuration());
        assertEquals("10", UiSteps.pref(settings, "key_next_class_duration").getSummary());
        UiSteps.edit(host, settings, "key_tagesshau_title", "44");
        assertEquals(44, prefs.getInt(R.string.key_tagesshau_title, 0));
        assertEquals("44", UiSteps.pref(settings, "key_tagesshau_title").getSummary());

        // the settings password can be changed; the next opening takes the new one only
        UiSteps.edit(host, settings, "settings_password", "4711");

        // the clock shows on the playing screen
        UiSteps.click(host, settings, "key_is_clock_visible");
        assertTrue(prefs.showClock());

        // buffering off stops using the playlist cache
        UiSteps.click(host, settings, "key_buffer_playlist");
        assertFalse(prefs.getBool(settings.getString(R.string.key_buffer_playlist)));

        // closing the app asks for the password; a wrong one is refused and the app stays
        UiSteps.click(host, settings, "key_close_app");
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((android.view.ViewGroup) close.findViewById(android.R.id.custom)).getChildAt(0)).setText("nope");
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(200, null);
        assertEquals(settings.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof SettingsActivity);
        UiSteps.settings(settings).scrollToPreference("key_screen_width");
        host.runUntil(300, null);
        UiSteps.save(host, "settings-changed");

        UiSteps.back(host, mainScreen, 1001);
        assertTrue(host.current() instanceof MainActivity);
        // with today's date: the device's clock is the machine's
        TextView clock = main.findViewById(R.id.clock);
        String today = new SimpleDateFormat("d.M.yyyy", Locale.ROOT).format(new Date());
        assertTrue(host.runUntil(10000, () -> clock.isShown() && clock.getText().toString().startsWith(today + " | ")));
        host.runUntil(1000, null);
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("ProxyUpdateWork").get();
        assertFalse(work.isEmpty());

        // a kiosk build (DigitalSignageApp.isKiosk, which this flavour never sets) also offers the
        // web-app cycle, the turnstile and the RFID reader (the stand-in module in stubs/java)
        DigitalSignageApp.isKiosk = true;
        assertFalse(UiSteps.openSettings(host, main, "test"));
        assertTrue(UiSteps.openSettings(host, main, "4711"));
        Activity kiosk = host.current();
        assertNotNull(UiSteps.settings(kiosk).findPreference("key_cycle_webapp"));
        UiSteps.edit(host, kiosk, "end_light_duration", "0");
        assertEquals(30, prefs.getEndLightDuration());
        UiSteps.edit(host, kiosk, "key_turnstile_delay", "0");
        assertEquals("5", UiSteps.pref(kiosk, "key_turnstile_delay").getSummary());
        UiSteps.edit(host, kiosk, "key_turnstile_delay", "8");
        assertEquals(8, prefs.getInt("key_turnstile_delay", 0));
        UiSteps.click(host, kiosk, "key_is_turnstile");
        assertTrue(host.runUntil(5000, () -> device(prefs.getDeviceId()).has("is_turnstile")
                && device(prefs.getDeviceId()).get("is_turnstile").getAsBoolean()));
        UiSteps.click(host, kiosk, "key_rfid_mode");
        choose(1);
        assertFalse(DigitalSignageApp.rfidManager.isModeSerial());
        assertEquals("USB Direct", UiSteps.pref(kiosk, "key_rfid_mode").getSummary());
        UiSteps.edit(host, kiosk, "lucy_server", "http://lucy.example/");
        assertEquals("http://lucy.example/", prefs.getLucyServer());
        UiSteps.settings(kiosk).scrollToPreference("key_is_turnstile");
        host.runUntil(300, null);
        UiSteps.save(host, "settings-kiosk");

        // log off from the settings: back to the login form, the stored login is gone
        UiSteps.click(host, kiosk, "key_login");
        host.await(LoginActivity.class, 5000);
        assertFalse(prefs.isLoggedIn());
        assertTrue(de.lorletec.common.utils.Empty.is(prefs.getToken()));
        assertFalse(prefs.isDeviceLoaded());
        assertTrue(UiSteps.db(() -> AppDatabase.getInstance().mediaDao().getAll()).isEmpty());
        host.runUntil(500, null);
        UiSteps.save(host, "settings-logoff");
    }

    private static JsonObject device(String id) {
        for (JsonElement d : servers.getRest().get("devices")) {
            if (id.equals(d.getAsJsonObject().get("_id").getAsString())) {
                return d.getAsJsonObject();
            }
        }
        throw new AssertionError("no device " + id);
    }

    /** Picks entry i in the list preference's open dialog. */
    private void choose(int i) {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment) UiSteps.settings(host.current())
                .getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) f.getDialog();
        d.getListView().performItemClick(null, i, i);
        host.runUntil(300, null);
    }
}
