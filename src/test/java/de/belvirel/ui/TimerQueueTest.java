/*
 * Runs the app under Robolectric against the shared stub servers and checks two widgets over the
 * playlist. The timer test turns the timer on through the settings screen and returns with
 * UiSteps.back, so MainActivity receives the settings result. It then sets a countdown on its own
 * screen and watches it run to the end. The queue test logs into a queue project and waits for the
 * work/rest fragment. It then shortens the call-up, publishes a patient call on the stub pusher,
 * and checks the announce fragment appears, is stored in Room and goes away.
 */
package de.belvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.belvirel.R;
import de.belvirel.database.AppDatabase;
import de.belvirel.helper.Preferences;
import de.belvirel.queue.QueueManager;
import de.belvirel.ui.fragments.WorkRestFragment;
import de.lorletec.common.utils.SystemUtils;
import host.Host;
import stubs.server.StubServers;

/**
 * The widgets over the playlist: the timer (switched on in the settings, set up on its own
 * screen), and in a project with the queue feature the work/rest widget of its timeslot and the
 * patient call-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerQueueTest {
    /**
     * Started once for the class in standIns; the queue test publishes through its pusher stub.
     */
    private static StubServers servers;
    /**
     * JUnit builds a new instance for each test, so each test drives its own Host.
     */
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void timerIsSwitchedOnSetUpOnItsScreenAndCountsDown() {
        MainActivity main = UiSteps.loggedIn(host, "DEMO1234");
        // The front controller is captured before settings open, so back can restore this screen
        // afterwards.
        ActivityController<?> mainScreen = UiSteps.front(host);
        assertTrue(UiSteps.openSettings(host, main, "test"));
        UiSteps.click(host, host.current(), "key_is_timer_visible");
        // A non-zero request code makes back deliver the settings screen's result to
        // MainActivity's onActivityResult.
        UiSteps.back(host, mainScreen, 1001);
        View timer = main.findViewById(R.id.timer);
        assertEquals(View.VISIBLE, main.findViewById(R.id.timer_container).getVisibility());
        assertEquals("StopWatch", text(timer, R.id.title));

        // its settings button opens the timer settings; a duration not in mm:ss is refused
        timer.findViewById(R.id.settings).performClick();
        TimerSettingsActivity settings = host.await(TimerSettingsActivity.class, 3000);
        ((RadioGroup) settings.findViewById(R.id.timer_type)).check(R.id.timer_type_countdown);
        EditText duration = settings.findViewById(R.id.timer_countdown_value);
        // "3" is not in mm:ss form, so save sets the field error and the screen stays open.
        duration.setText("3");
        settings.findViewById(R.id.timer_save).performClick();
        assertEquals("mm:ss", String.valueOf(duration.getError()));
        assertTrue(!settings.isFinishing());
        // "0:03" is accepted; the stored duration below is 3, a count of seconds.
        duration.setText("0:03");
        settings.findViewById(R.id.timer_save).performClick();
        assertTrue(settings.isFinishing());
        // Request code 0 means no result is delivered; the timer screen has already finished
        // itself.
        UiSteps.back(host, mainScreen, 0);
        assertEquals(3, Preferences.getInstance().getCountdownTimerDuration());

        // back on the playlist: the countdown, ready, then counting down to the end after play
        assertEquals("Countdown", text(timer, R.id.title));
        assertEquals("Ready", text(timer, R.id.display));
        timer.findViewById(R.id.play).performClick();
        // A display starting "00:0" shows the countdown is under ten seconds and running.
        assertTrue(host.runUntil(6000, () -> text(timer, R.id.display).startsWith("00:0")));
        UiSteps.save(host, "timer");
        assertTrue(host.runUntil(6000, () -> text(timer, R.id.display).equals("Finished")));
    }

    @Test
    public void queueProjectShowsTheWorkRestWidgetAndCallsUpPatients() {
        MainActivity main = UiSteps.loggedIn(host, "QUEUE123");

        // the timeslot's work/rest widget: the default logo and the work/rest countdown
        assertTrue(host.runUntil(15000, () -> widget(main, R.id.work_rest_widget_container) instanceof WorkRestFragment
                && widget(main, R.id.work_rest_widget_container).getView() != null));
        View workRest = widget(main, R.id.work_rest_widget_container).getView();
        assertTrue(host.runUntil(3000, () -> text(workRest, R.id.work_rest_status_description).equals("Work")));
        // Up to 3 s may pass in the wait above, so 40, 39 or 38 seconds left are all accepted.
        assertTrue(text(workRest, R.id.work_rest_time_left).matches("00:(40|39|38)"));
        UiSteps.save(host, "work-rest");

        // the queue options are offered for this project; the call-up is set to 3 seconds
        ActivityController<?> mainScreen = UiSteps.front(host);
        assertTrue(UiSteps.openSettings(host, main, "test"));
        assertNotNull(UiSteps.settings(host.current()).findPreference("prefs_health_module"));
        UiSteps.edit(host, host.current(), "call_up_duration", "3");
        UiSteps.back(host, mainScreen, 1001);

        // a patient called to a room is shown, stored, and hidden after the call-up duration
        String channel = QueueManager.CHANNEL_PREFIX + SystemUtils.getMd5Hash(Preferences.getInstance().getPoiId());
        assertTrue(host.runUntil(10000, () -> servers.getPusher().getChannels().contains(channel)));
        servers.getPusher().publish(channel, QueueManager.EVENT_QUEUE_UPDATE,
                "{\"section\":{\"_id\":\"room-1\",\"title\":\"Room 1\"},\"patient_number\":\"a17\",\"status\":\"show\"}");
        assertTrue(host.runUntil(5000, () -> widget(main, R.id.announce_fragment) instanceof QueueFragmentImpl
                && widget(main, R.id.announce_fragment).getView() != null));
        View call = widget(main, R.id.announce_fragment).getView();
        // The widget shows the number and room upper-cased ("a17" becomes "A17"), while Room keeps
        // "a17" as sent.
        assertEquals("A17", text(call, R.id.number));
        assertEquals("ROOM 1", text(call, R.id.room));
        assertEquals("a17", UiSteps.db(() -> AppDatabase.getInstance().queueDao().getLastItem()).getPatient());
        // About 2.1 s of the 3 s call-up pass before the screenshot, which still shows the call.
        host.runUntil(2100, null);
        UiSteps.save(host, "queue");
        assertTrue(host.runUntil(6000, () -> widget(main, R.id.announce_fragment) == null));
    }

    /**
     * Returns null when the container holds no fragment; the queue test uses this to detect that
     * the call-up is hidden.
     */
    private static Fragment widget(MainActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
