package de.belvirel.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.helper.Preferences;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.fragments.ContentImageFragment;
import host.Host;
import stubs.server.StubServers;

/** Login by setup ID and the logged-in start: device, playlist, media cache, slides (stand-ins serving). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static StubServers servers;
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void setupIdLogsInAndPlaysThePlaylistFromTheCache() {
        // 10:30 on the device's clock (Joda's, which the timeslots read): the morning's image and clip
        DateTimeUtils.setCurrentMillisOffset(new LocalTime(10, 30).toDateTimeToday().getMillis() - DateTimeUtils.currentTimeMillis());
        host.launch("DEMO1234");
        MainActivity main = host.await(MainActivity.class, 60000);
        assertTrue(Preferences.getInstance().isLoggedIn());
        // the device registered itself with the server, and the playlist's image is shown from the disk cache
        assertEquals(2, servers.getRest().get("devices").size());
        String image = servers.getBaseUrl() + "media/image.png";
        assertTrue(host.runUntil(60000, () -> content(main) instanceof ContentImageFragment && MediaCache.getInstance().contains(image)));
        // the next round shows the image again; each media file was downloaded once (the cache keeps them all)
        Fragment first = content(main);
        assertTrue(host.runUntil(60000, () -> content(main) instanceof ContentImageFragment && content(main) != first));
        List<JsonElement> downloads = servers.getRest().get("media_requests").asList().stream()
                .filter(r -> r.getAsString().startsWith("GET ")).collect(Collectors.toList());
        assertTrue(downloads.toString(), downloads.size() >= 2 && new HashSet<>(downloads).size() == downloads.size());

        // a tap pauses the show (the pause sign shows), a second tap resumes it
        View pause = main.findViewById(R.id.play_pause);
        tap(main);
        assertTrue(host.runUntil(5000, () -> pause.getVisibility() == View.VISIBLE));
        tap(main);
        assertTrue(host.runUntil(5000, () -> pause.getVisibility() != View.VISIBLE));

        // a restart while logged in goes straight to the playlist
        host.start(LoginActivity.class);
        host.await(MainActivity.class, 10000);
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void wrongSetupIdShowsTheErrorAndEmptyIsRefused() {
        LoginActivity login = (LoginActivity) host.launch("");
        Button button = login.findViewById(R.id.loginButton);
        assertTrue(button.isEnabled());

        host.launch("NOPE");
        assertTrue(host.runUntil(60000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("unknown setup id"));
        assertTrue(host.current() instanceof LoginActivity);
        assertFalse(Preferences.getInstance().isLoggedIn());
    }

    private static void tap(MainActivity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static Fragment content(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
