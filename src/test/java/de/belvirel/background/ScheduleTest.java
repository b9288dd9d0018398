package de.belvirel.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import de.belvirel.events.TimeslotChangedEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.login.LoginActivity;
import host.Host;
import stubs.server.StubServers;

/**
 * The 15 s loop of BackgroundManager: the playlist's timeslot follows the clock, the livestream
 * (its status from the server, then its presence channel) takes the timeslot over while it is live,
 * a new livestream of the playlist replaces the old one's channel and status, and at the end of the
 * device's working hours the app leaves the screen with an alarm set for the next start. The
 * device's clock (Joda's, which the app reads) is set to Monday 2024-01-15, the livestream's day in
 * stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private static final String LIVESTREAM_CHANNEL = "presence-lst-demo";
    private static final String OTHER_CHANNEL = "presence-lst-other";
    private static StubServers servers;
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void timeslotsFollowClockLivestreamAndWorkingHours() throws Exception {
        setDeviceClock(new LocalDateTime(2024, 1, 15, 10, 30));
        // what the app queued on its main thread in onCreate runs before the launcher starts it
        host.runUntil(200, null);
        EventBus.getDefault().register(this);
        host.launch("DEMO1234");
        host.await(MainActivity.class, 20000);
        Preferences prefs = Preferences.getInstance();
        // 10:30: the morning timeslot (once the playlist is in the cache); the loop subscribes the
        // livestream's presence channel
        assertTrue(host.runUntil(60000, () -> "ts::morning".equals(timeslot())));

        // the server sets the device's working hours to 08:00-12:00 every day; the user has the app
        // keep to them
        StringBuilder days = new StringBuilder();
        for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            days.append(days.length() == 0 ? "" : ",").append('"').append(day).append("\":[{\"start\":\"08:00\",\"stop\":\"12:00\"}]");
        }
        ServerAdmin.changeDevice(servers, "[{\"op\":\"replace\",\"path\":\"/device_scheduler\",\"value\":{" + days + "}}]");
        assertTrue(host.runUntil(10000, () -> prefs.getCachedDevice() != null && prefs.getCachedDevice().deviceScheduler != null));
        prefs.setIsConsideringWorkingHours(true);

        // its status is not known yet: GetLivestreamStatusJob asks the server (inProgress), and the
        // livestream becomes the timeslot (the device change reloads the playlist, which resets the
        // timeslot: up to three 15 s checks after the reload)
        assertTrue(host.runUntil(60000, () -> "lst::demo".equals(timeslot())));

        // the playlist gets another livestream, not live yet: the device leaves the old one's presence
        // channel, takes the new one's status from the server (back to the timeslot), then follows its channel
        JsonObject other = servers.getRest().get("livestreams").get(0).getAsJsonObject();
        other.addProperty("_id", "lst::other");
        other.addProperty("status", "scheduled");
        other.add("pusher_channels", JsonParser.parseString("[\"" + OTHER_CHANNEL + "\"]"));
        servers.getRest().put("livestreams", other);
        JsonObject playlist = servers.getRest().get("playlists").get(0).getAsJsonObject();
        playlist.addProperty("updated", "2024-01-15T10:00:00.000Z");
        playlist.add("livestreams", JsonParser.parseString("[" + other + "]"));
        ServerAdmin.changePlaylist(servers, playlist);
        // (the new presence channel's subscription reaches the server after its authorisation)
        assertTrue(host.runUntil(45000, () -> "ts::morning".equals(timeslot())
                && !servers.getPusher().getChannels().contains(LIVESTREAM_CHANNEL)
                && servers.getPusher().getChannels().contains(OTHER_CHANNEL)));
        assertEquals(1, servers.getPusher().publish(OTHER_CHANNEL, "livestream_started", "{}"));
        assertTrue(host.runUntil(20000, () -> "lst::other".equals(timeslot())));

        // the livestream ends (presence event) and the clock passes noon, the end of the working hours
        assertEquals(1, servers.getPusher().publish(OTHER_CHANNEL, "livestream_done", "{}"));
        setDeviceClock(new LocalDateTime(2024, 1, 15, 12, 0, 30));
        Intent[] home = new Intent[1];
        assertTrue(tick(25000, () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.hasCategory(Intent.CATEGORY_HOME)) {
                home[0] = i;
            }
            return home[0] != null && "ts::afternoon".equals(timeslot());
        }));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(new LocalDateTime(2024, 1, 16, 8, 0).toDateTime().getMillis(), alarm.getTriggerAtMs());
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertNotNull(start);
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());

        // the next morning the alarm brings the app back
        setDeviceClock(new LocalDateTime(2024, 1, 16, 8, 0, 5));
        alarms.fireAlarm(alarm);
        host.await(LoginActivity.class, 5000);
        host.await(MainActivity.class, 5000);
    }

    /** the timeslot last announced (the screen takes the sticky event off the bus, so it is kept here) */
    private volatile String timeslot = "";

    @Subscribe
    public void onTimeslotChanged(TimeslotChangedEvent e) {
        timeslot = e.timeslot == null ? "" : e.timeslot.getId();
    }

    private String timeslot() {
        return timeslot;
    }

    /** Sets the clock the app reads through Joda; it goes on ticking from there. */
    private static void setDeviceClock(LocalDateTime t) {
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeUtils.setCurrentMillisOffset(t.toDateTime().getMillis() - DateTimeUtils.currentTimeMillis());
    }

    /** Runs the main looper in step with real time like Host.runUntil, but leaves started activities to the caller. */
    private static boolean tick(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
