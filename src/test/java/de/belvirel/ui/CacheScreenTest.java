package de.belvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rfid.RfidManagerImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.belvirel.R;
import de.belvirel.cache.CacheUtils;
import de.belvirel.cache.MediaCache;
import de.belvirel.helper.Preferences;
import de.belvirel.ui.cache.CacheListActivity;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import host.Host;
import stubs.server.StubServers;

/**
 * The cache screen, opened from the settings: cache statistics, the download estimate, log to
 * file, sending the log to the backend and the RFID reader's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheScreenTest {
    /**
     * Set once per class by Host.standIns and read for the base URL and the recorded REST
     * requests.
     */
    private static StubServers servers;
    private final Host host = new Host();

    @BeforeClass
    public static void standIns() throws Exception {
        servers = Host.standIns();
    }

    @Test
    public void cacheScreenShowsTheCacheEstimatesTheDownloadSendsTheLogAndListsTheRfidLog() {
        MainActivity main = UiSteps.loggedIn(host, "DEMO1234");
        String image = servers.getBaseUrl() + "media/image.png";
        // The image must be in the cache before the statistics below can count it.
        assertTrue(host.runUntil(30000, () -> MediaCache.getInstance().contains(image)));
        // an address that OkHttp writes differently (the space goes out as %20) is asked for once,
        // and the caller hears the outcome
        AtomicBoolean heard = new AtomicBoolean();
        MediaCache.getInstance().checkAndDownload(servers.getBaseUrl() + "media/no such.png", new MediaCacheContentProviderAdapter() {
            @Override
            public void onCompleteNetwork(String url, File file, boolean success) {
                heard.set(true);
            }
        });
        assertTrue(host.runUntil(5000, heard::get));
        // The extra second lets any repeated request for the same address arrive, so a count of
        // exactly one also rules out a second fetch.
        host.runUntil(1000, null);
        assertEquals(1, servers.getRest().get("media_requests").asList().stream()
                .filter(r -> r.getAsString().equals("GET /media/no%20such.png")).count());
        assertTrue(UiSteps.openSettings(host, main, "test"));
        UiSteps.click(host, host.current(), "key_buffer_status");
        CacheListActivity cache = host.await(CacheListActivity.class, 5000);

        // statistics: the cached image of the playlist, the cache directory
        TextView images = cache.findViewById(R.id.type);
        assertTrue(host.runUntil(5000, () -> images.getText().length() > 0));
        host.runUntil(300, null);
        assertEquals("Images (1 files)", images.getText().toString());
        // The size is grouped with spaces, so number() strips them before any arithmetic.
        assertEquals("1 998", text(cache, R.id.size));
        assertEquals(CacheUtils.getIndividualCacheDirectory(cache).getAbsolutePath(), text(cache, R.id.path));
        UiSteps.save(host, "cache");

        // estimate: what is cached plus what the server reports for the files not yet cached
        cache.findViewById(R.id.estimate).performClick();
        assertTrue(host.runUntil(10000, () -> cache.findViewById(R.id.progress).getVisibility() == View.GONE));
        Matcher total = Pattern.compile("Total: ([\\d ]+) \\(not cached: ([\\d ]+)\\)").matcher(text(cache, R.id.total));
        assertTrue(text(cache, R.id.total), total.matches());
        long all = number(total.group(1));
        long notCached = number(total.group(2));
        // Cached bytes are the two size fields added together, so total minus not-cached must
        // equal them; for example, "Total: 5 000 (not cached: 3 002)" with sizes 1 998 and 0 gives
        // 5000 - 3002 = 1998.
        assertEquals(number(text(cache, R.id.size)) + number(text(cache, R.id.size1)), all - notCached);
        // the playlist's image, clip and page as the stand-in serves them
        assertEquals(media("image.png") + media("clip.mp4") + media("page.html"), all);

        // log to file is stored; sending the log uploads it and shows the result
        CheckBox toFile = cache.findViewById(R.id.logcat_to_file);
        toFile.performClick();
        assertTrue(Preferences.getInstance().getBool("logcat_to_file"));
        // The second click turns log to file off again before the log is sent.
        toFile.performClick();
        cache.findViewById(R.id.logcat).performClick();
        assertEquals("Logcat sending...", text(cache, R.id.logcat_text));
        // The text ends in "..." while sending, so waiting until it no longer does waits for
        // either outcome.
        assertTrue(host.runUntil(15000, () -> !text(cache, R.id.logcat_text).endsWith("...")));
        assertEquals("Logcat send success", text(cache, R.id.logcat_text));
        String upload = servers.getRest().get("debug_uploads").get(0).getAsJsonObject().get("body").getAsString();
        // In a multipart body, a field's value sits between the blank line after its headers and
        // the next CRLF, so this finds a part whose value is the device id.
        assertTrue(upload.contains("\r\n\r\n" + Preferences.getInstance().getDeviceId() + "\r\n"));
        assertTrue(upload.contains("filename=\"logcat"));

        // the RFID log: the reader's lines, a card held to it appears, Clear empties, Back leaves
        cache.findViewById(R.id.debug_rfid).performClick();
        RecyclerView log = cache.findViewById(R.id.log_rv);
        assertEquals(View.GONE, cache.findViewById(R.id.root_scroll).getVisibility());
        assertTrue(RfidManagerImpl.present("04A1B2C3"));
        // Polls the last row; row() gives an empty string until that row has a view holder.
        assertTrue(host.runUntil(5000, () -> row(log, log.getAdapter().getItemCount() - 1).equals("card 04A1B2C3")));
        UiSteps.save(host, "cache-rfid-log");
        cache.findViewById(R.id.clear_logs).performClick();
        assertTrue(host.runUntil(2000, () -> log.getAdapter().getItemCount() == 0));
        cache.onBackPressed();
        assertEquals(View.VISIBLE, cache.findViewById(R.id.root_scroll).getVisibility());
        assertEquals(View.GONE, log.getVisibility());
    }

    private String row(RecyclerView list, int i) {
        host.runUntil(50, null);
        // A negative position, such as count minus one on an empty list, or a row not yet laid out
        // yields no holder and so an empty string.
        RecyclerView.ViewHolder h = i < 0 ? null : list.findViewHolderForAdapterPosition(i);
        return h == null ? "" : ((TextView) h.itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static long media(String name) {
        return new File(System.getProperty("basedir"), "stubs/data/media/" + name).length();
    }

    /**
     * Parses a space-grouped number, for example "1 998" gives 1998.
     */
    private static long number(String grouped) {
        return Long.parseLong(grouped.replace(" ", ""));
    }
}
