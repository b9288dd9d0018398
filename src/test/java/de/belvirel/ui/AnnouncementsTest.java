package de.belvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pusher.client.channel.PusherEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.background.PusherManager;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.model.CourseDB;
import de.belvirel.ui.fragments.CourseAnnounceFragment;
import de.belvirel.ui.fragments.QrFragment;
import host.Host;

/**
 * Course announcements, switched on in the settings: the POI's courses are loaded into the
 * database, and 10 minutes before a course starts it is announced over the playlist for the set
 * duration. The stand-in's "Yoga" course starts at the first whole minute 10 min 6 s from the
 * request, so the announcement comes 6 to 66 s after the courses are loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnouncementsTest {
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        Host.standIns();
    }

    @Test
    public void nextCourseIsAnnouncedBeforeItStartsForTheSetDuration() throws Exception {
        MainActivity main = UiSteps.loggedIn(host, "DEMO1234");
        ActivityController<?> mainScreen = UiSteps.front(host);
        assertTrue(UiSteps.openSettings(host, main, "test"));
        UiSteps.click(host, host.current(), "key_next_class_announce");
        UiSteps.edit(host, host.current(), "key_next_class_duration", "3");
        UiSteps.back(host, mainScreen, 1001);

        // the POI's two courses, each on all seven days, are stored
        assertTrue(host.runUntil(10000, () -> UiSteps.db(() -> AppDatabase.getInstance().coursesDao().getAll()).size() == 14));
        List<CourseDB> stored = UiSteps.db(() -> AppDatabase.getInstance().coursesDao().getAll());
        assertTrue(stored.stream().anyMatch(c -> "Yoga".equals(c.getTitle()) && "Studio 2".equals(c.getLocation())));

        assertTrue(host.runUntil(70000, () -> announce(main) instanceof CourseAnnounceFragment && announce(main).getView() != null));
        View v = announce(main).getView();
        host.runUntil(2200, null);
        UiSteps.save(host, "announcement");
        assertEquals("Yoga", text(v, R.id.announce_title));
        assertEquals("Flow for all levels", text(v, R.id.announce_descr));
        assertEquals("Studio 2 | Kim", text(v, R.id.announce_location));

        // after the set 3 seconds the announcement goes and the playlist plays again
        assertTrue(host.runUntil(6000, () -> announce(main) == null));

        // a QR pushed during the next announcement covers it: the announcement ends under the QR,
        // which stays until it is tapped
        EventBus.getDefault().post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_COURSE, new ArrayList<>(stored.subList(0, 1))));
        assertTrue(host.runUntil(3000, () -> announce(main) instanceof CourseAnnounceFragment));
        String png = Base64.encodeToString(Files.readAllBytes(new File(System.getProperty("basedir"), "stubs/data/media/image.png").toPath()), Base64.NO_WRAP);
        PusherManager.getInstance().onEvent(new PusherEvent(PusherManager.EVENT_SHOW_QR, "private-dev", null, "{\"QRCode\":\"" + png + "\"}"));
        assertTrue(host.runUntil(3000, () -> announce(main) instanceof QrFragment));
        host.runUntil(5000, null);
        assertTrue(announce(main) instanceof QrFragment);
        announce(main).getView().findViewById(R.id.root).performClick();
        assertTrue(host.runUntil(3000, () -> announce(main) == null));
    }

    private static Fragment announce(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.announce_fragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
