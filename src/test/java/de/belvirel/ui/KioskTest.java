package de.belvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pusher.client.channel.PusherEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;

import de.belvirel.R;
import de.belvirel.background.PusherManager;
import de.belvirel.helper.Preferences;
import de.belvirel.helper.ZFNMobile;
import de.belvirel.ui.fragments.QrFragment;
import de.lorletec.common.utils.ScreenDurationCounter;
import host.Host;
import stubs.server.StubServers;

/**
 * The kiosk web app (ScreensaverActivity) on a device set to cycle between web app and playlist:
 * its page with the ZFNMobile bridge, the popup, the state sent back to the page, a QR over it, the
 * cycle back to the playlist, and a screen mirroring session pushed to the device. Robolectric's WebView runs no JavaScript, so the bridge's methods
 * are called as the page would call them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskTest {
    private static StubServers servers;
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void kioskShowsTheWebAppWithItsBridgePopupAndQrCyclesBackToThePlaylistAndMirrors() throws Exception {
        // a logged-in device set to cycle between web app and playlist (a kiosk setting) starts
        // with the web app; it needs the device, which the first login fetches after the start
        UiSteps.loggedIn(host, "DEMO1234");
        Preferences prefs = Preferences.getInstance();
        assertTrue(host.runUntil(10000, prefs::isDeviceLoaded));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_cycle_webapp", true).commit();
        host.start(de.belvirel.ui.login.LoginActivity.class);
        ScreensaverActivity kiosk = host.await(ScreensaverActivity.class, 5000);
        WebView web = kiosk.findViewById(R.id.webview);

        // the POI's "modern" template opens the new kiosk app for this POI and device
        assertEquals("https://kiosk-v2.example/poi::demo/" + URLEncoder.encode(prefs.getDeviceId(), "UTF-8")
                        + "?viewportwidth=" + prefs.getScreenWidth() + "&viewportheight=" + prefs.getScreenHeight(),
                shadowOf(web).getLastLoadedUrl());
        ZFNMobile js = (ZFNMobile) shadowOf(web).getJavascriptInterface(ZFNMobile.JS_INTERFACE_NAME);
        assertEquals("{\"enable_popup\":true,\"x-access-token\":\"stub-token-demo\"}", js.info());

        // a QR pushed to the device covers the page until it is tapped
        String png = Base64.encodeToString(Files.readAllBytes(new File(System.getProperty("basedir"), "stubs/data/media/image.png").toPath()), Base64.NO_WRAP);
        PusherManager.getInstance().onEvent(new PusherEvent(PusherManager.EVENT_SHOW_QR, "private-dev", null, "{\"QRCode\":\"" + png + "\"}"));
        assertTrue(host.runUntil(3000, () -> announce(kiosk) instanceof QrFragment && announce(kiosk).getView() != null));
        ImageView qr = announce(kiosk).getView().findViewById(R.id.image);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        UiSteps.save(host, "kiosk-qr");
        announce(kiosk).getView().findViewById(R.id.root).performClick();
        assertTrue(host.runUntil(2000, () -> announce(kiosk) == null));

        // the page opens a popup below its header and closes it again
        ViewGroup root = kiosk.findViewById(R.id.root);
        int views = root.getChildCount();
        String page = servers.getBaseUrl() + "media/page.html";
        js.toMobile(ZFNMobile.EVENT_OPEN_POPUP, "{\"url\":\"" + page + "\",\"margin-top\":120}");
        host.runUntil(200, null);
        assertEquals(views + 1, root.getChildCount());
        WebView popup = (WebView) root.getChildAt(views);
        assertEquals(120, ((FrameLayout.LayoutParams) popup.getLayoutParams()).topMargin);
        assertEquals(page, shadowOf(popup).getLastLoadedUrl());
        UiSteps.save(host, "kiosk-popup");
        js.toMobile(ZFNMobile.EVENT_CLOSE_POPUP, null);
        host.runUntil(200, null);
        assertEquals(views, root.getChildCount());

        // asked for a class playlist's state, the app answers the page with update-state
        js.toMobile(ZFNMobile.EVENT_REQUEST_STATE, "{\"playlistId\":\"pls::demo\"}");
        host.runUntil(200, null);
        assertEquals("javascript:window.ZFNMobile.toWeb('update-state','{\"playlistId\":\"pls::demo\",\"state\":\"stop\"}');",
                shadowOf(web).getLastLoadedUrl());

        // the screen time runs out (its minutes shortened to seconds here): a warning, then the playlist
        ScreenDurationCounter counter = get(kiosk, "screenDurationCounter");
        set(counter, "timeoutToCloseDefault", 3000L);
        set(counter, "timeoutToShowAlertDefault", 1000L);
        js.toMobile(ZFNMobile.EVENT_SCREENSAVER_START, null);
        assertTrue(host.runUntil(2500, () -> kiosk.findViewById(R.id.warning).getVisibility() == View.VISIBLE));
        UiSteps.save(host, "kiosk-warning");
        host.await(MainActivity.class, 5000);

        // a screen mirroring session pushed to the device plays on the mirror screen until it stops
        PusherManager.getInstance().onEvent(new PusherEvent(PusherManager.EVENT_STREAM_START, "private-dev", null, "{}"));
        ScreenMirrorActivity mirror = host.await(ScreenMirrorActivity.class, 3000);
        assertEquals(View.VISIBLE, mirror.findViewById(R.id.mirror_video).getVisibility());
        assertEquals(View.GONE, mirror.findViewById(R.id.mirror_qr).getVisibility());
        PusherManager.getInstance().onEvent(new PusherEvent(PusherManager.EVENT_STREAM_STOP, "private-dev", null, "{}"));
        assertTrue(mirror.isFinishing());
    }

    private static Fragment announce(ScreensaverActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.announce_fragment);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
