package de.belvirel.ui.groupClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsavio.ExoPlayerBasic;
import com.alsavio.ExoPlayerView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.belvirel.R;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.groupClass.newClass.GroupClassActivityNew;
import de.lorletec.common.view.StartView;
import de.lorletec.common.view.StopView;
import host.Host;
import stubs.server.PusherStub;
import stubs.server.StubServers;

/**
 * The group-class screen, as a class is run from the server: client-playlist_start on the device
 * channel opens it for the stand-in's class playlist (pls::class: automatic, 1 round of 2 exercises,
 * work 35 s, rest 15 s with a 3 s presentation video, heart rate on); the test plays the class
 * kiosk on the presence channel and publishes the heart-rate samples; client-playlist_stop ends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupClassTest {
    private static final String HR = "presence-class-demo";
    /** the class's clock runs this many times as fast as real time (Host.runUntil keeps it at 1) */
    private static final int SPEED = 4;

    private static StubServers servers;
    private final Host host = new Host();
    /** overlays in the order they came on screen */
    private final List<String> shown = new ArrayList<>();
    private Set<String> onScreen = new HashSet<>();
    /** the first station's block timer, each value once */
    private final List<String> timer = new ArrayList<>();
    private final Set<String> tips = new HashSet<>();
    private final Set<String> attentions = new HashSet<>();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void classFromPusherRunsItsOverlaysWithHeartRatesUntilStopped() throws Exception {
        for (JsonElement station : playlist("pls::class").getAsJsonArray("class_items")) {
            for (JsonElement v : station.getAsJsonObject().getAsJsonArray("videos")) {
                tips.add(v.getAsJsonObject().get("training_tips").getAsString());
                attentions.add(v.getAsJsonObject().get("attention").getAsString());
            }
        }
        host.launch("DEMO1234");
        host.await(MainActivity.class, 20000);
        PusherStub pusher = servers.getPusher();
        assertTrue(run(10000, () -> deviceChannel() != null));
        pusher.publish(deviceChannel(), "client-playlist_start",
                "{\"_id\":\"pls::class\",\"pusher_channel_hr\":\"" + HR + "\",\"device_id\":\"dev::kiosk\"}");
        assertTrue(run(10000, () -> host.current() instanceof GroupClassActivityNew));
        Activity a = host.current();

        // the kiosk's side: the screen pings, is answered, reports ready once the videos are cached, is told to play
        assertTrue(run(10000, () -> sent("STATUS_PING_SERVER")));
        pusher.publish(HR, "client-group-playlist", "{\"playlist\":\"pls::class\",\"status\":\"STATUS_PONG_SERVER\"}");
        assertTrue(run(20000, () -> sent("STATUS_CLIENT_READY")));
        pusher.publish(HR, "client-group-playlist", "{\"playlist\":\"pls::class\",\"status\":\"STATUS_FORCE_PLAY\",\"getReadyLeftTime\":0}");

        // the class's two heart-rate users (presence members) report; their tiles show with the heart-rate overlay
        pusher.publish(HR, "client-hr", "{\"profile\":\"prf::anna\",\"hr\":150,\"station\":0,\"seat\":1}");
        pusher.publish(HR, "client-hr", "{\"profile\":\"prf::ben\",\"hr\":128,\"station\":1,\"seat\":2}");
        RecyclerView hrList = a.findViewById(R.id.hr_list);
        assertTrue(run(60000, () -> shown.contains("heart rate") && hrList.getAlpha() == 1));
        assertTrue(run(2000, () -> tiles(hrList).equals(List.of("Anna 150 avatar", "Ben 128 avatar"))));
        // each avatar is the user's own picture (stubs/data/media: anna.png red, ben.png blue)
        assertColour(214, 92, 92, children(hrList).get(0).findViewById(R.id.hr_user_avatar));
        assertColour(70, 130, 200, children(hrList).get(1).findViewById(R.id.hr_user_avatar));
        Host.save(host.draw(), new File(System.getProperty("basedir"), "screens/group-class-hr.png"));
        pusher.publish(HR, "client-hr", "xuser:prf::ben");
        assertTrue(run(5000, () -> tiles(hrList).equals(List.of("Anna 150 avatar"))));

        // the rest, then the second exercise starts
        assertTrue(run(30000, () -> shown.contains("video rest") && shown.lastIndexOf("start") > shown.indexOf("video rest")));
        // intro (5 s), next exercise 3, exercise 5, get ready 2, countdown 5; work: start 1, countdown 4,
        // tips 5, exercise 5, countdown 10 (5 with a heart-rate user), attention 5, heart rate 5,
        // countdown 5; rest: stop 1, next exercise 3, exercise 4, presentation video 3, get ready 1, countdown 3
        assertEquals(List.of("intro", "next exercise", "exercise", "come on", "countdown",
                "start", "countdown", "tips", "exercise", "countdown", "attention", "heart rate", "countdown",
                "stop", "next exercise", "exercise", "video rest", "come on", "countdown", "start"), shown);
        assertTrue(run(10000, () -> shown.size() > 21));
        run(250, () -> false);
        Host.save(host.draw(), new File(System.getProperty("basedir"), "screens/group-class-work.png"));
        // each station plays its exercise's video from the media cache, over and over (the 3 s clip
        // stands for each 15 s video)
        List<ExoPlayer> players = new ArrayList<>();
        for (View tile : children(a.findViewById(R.id.video_list))) {
            players.add(player(tile.findViewById(R.id.station_video)));
        }
        assertEquals(2, players.size());
        for (ExoPlayer p : players) {
            assertEquals("file", p.getCurrentMediaItem().localConfiguration.uri.getScheme());
            assertTrue(run(1000, () -> p.getCurrentPosition() > 2500));
            assertTrue(run(1000, () -> p.isPlaying() && p.getCurrentPosition() < 1000));
        }
        // the stations' block timer counted the first exercise down second by second
        List<String> work = timer.subList(timer.indexOf("Work Remaining 0:35"), timer.indexOf("Rest Remaining 0:15"));
        for (int s = 35; s > 0; s--) {
            assertEquals(work.toString(), String.format("Work Remaining 0:%02d", s), work.get(35 - s));
        }

        pusher.publish(deviceChannel(), "client-playlist_stop", "{\"_id\":\"pls::class\"}");
        assertTrue(run(15000, a::isDestroyed));
        assertTrue(shown.contains("END"));
    }

    /** Steps the app as Host.runUntil does, with the clock SPEED times as fast, noting the screen after each step. */
    private boolean run(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            host.runUntil(1, null);
            shadowOf(Looper.getMainLooper()).idleFor(20 * (SPEED - 1), TimeUnit.MILLISECONDS);
            note();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void note() {
        Activity a = host.current();
        if (!(a instanceof GroupClassActivityNew)) {
            return;
        }
        Set<String> now = new LinkedHashSet<>();
        if (((ViewGroup) a.findViewById(R.id.content_frame_full)).findViewById(R.id.reps) != null) {
            now.add("intro");
        }
        for (View v : children(a.findViewById(R.id.content_frame))) {
            now.add(v.findViewById(R.id.cd) != null ? "countdown" : v.findViewById(R.id.tips1) != null ? "come on"
                    : find(v, StartView.class) ? "start" : find(v, StopView.class) ? "stop" : "?");
        }
        for (View tile : children(a.findViewById(R.id.video_list))) {
            for (View v : children(tile.findViewById(R.id.station_overlay))) {
                TextView text = v.findViewById(R.id.text);
                now.add(v.findViewById(R.id.exercise) != null ? "exercise" : v.findViewById(R.id.station1) != null ? "next exercise"
                        : text != null && tips.contains(text.getText().toString()) ? "tips"
                        : text != null && attentions.contains(text.getText().toString()) ? "attention" : "?");
            }
            String t = ((TextView) tile.findViewById(R.id.station_timer_title)).getText() + " "
                    + ((TextView) tile.findViewById(R.id.station_timer_value)).getText();
            if (timer.isEmpty() || !timer.get(timer.size() - 1).equals(t)) {
                timer.add(t);
            }
            break;
        }
        if (visible(a.findViewById(R.id.hr_list))) {
            now.add("heart rate");
        }
        if (visible(a.findViewById(R.id.video))) {
            now.add("video rest");
        }
        TextView title = a.findViewById(R.id.title);
        if (visible(title) && "END".contentEquals(title.getText())) {
            now.add("END");
        }
        for (String s : now) {
            if (!onScreen.contains(s)) {
                shown.add(s);
            }
        }
        onScreen = now;
    }

    /** the ExoPlayer that an ExoPlayerView wraps */
    private static ExoPlayer player(View view) throws ReflectiveOperationException {
        Field f = ExoPlayerView.class.getDeclaredField("mExoPlayer");
        f.setAccessible(true);
        return ((ExoPlayerBasic) f.get(view)).mPlayer;
    }

    private static void assertColour(int r, int g, int b, View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        int c = bitmap.getPixel(v.getWidth() / 2, v.getHeight() / 2);
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - r) + Math.abs(Color.green(c) - g) + Math.abs(Color.blue(c) - b) < 12);
    }

    /** the heart-rate tiles on screen: "name hr avatar" (the last once the avatar shows) */
    private static List<String> tiles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (View v : children(list)) {
            out.add(((TextView) v.findViewById(R.id.hr_user_name)).getText() + " " + ((TextView) v.findViewById(R.id.hr_user_hr)).getText()
                    + (((ImageView) v.findViewById(R.id.hr_user_avatar)).getDrawable() != null ? " avatar" : ""));
        }
        return out;
    }

    private static List<View> children(View v) {
        List<View> out = new ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return out;
    }

    private static boolean find(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return true;
        }
        for (View c : children(v)) {
            if (find(c, cls)) {
                return true;
            }
        }
        return false;
    }

    private static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE && v.getAlpha() > 0;
    }

    private static String deviceChannel() {
        for (String c : servers.getPusher().getChannels()) {
            if (c.startsWith("private-dev-")) {
                return c;
            }
        }
        return null;
    }

    private static boolean sent(String status) {
        for (String m : servers.getPusher().getClientEvents()) {
            if (m.contains("client-group-playlist") && m.contains(status)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject playlist(String id) {
        for (JsonElement p : servers.getRest().get("playlists")) {
            if (p.getAsJsonObject().get("_id").getAsString().equals(id)) {
                return p.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }
}
