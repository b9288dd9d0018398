/*
 * Builds a cache diagnostics screen for a signage device. On create, a single background thread
 * matches the media cache's files against the media rows in the database, sorts their byte sizes
 * into categories, and posts the formatted totals to the stats views through a main-looper
 * handler. The estimate button runs on that same thread: it adds the sizes of cached playlist
 * files to the Content-Length that HTTP requests report for uncached playlist URLs. The RFID debug
 * button swaps the stats for a live log list fed by the RFID manager. EventBus is registered in
 * onCreate and unregistered in onDestroy, and it carries logcat upload results back to the screen.
 */
package de.belvirel.ui.cache;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.belvirel.BuildConfig;
import de.belvirel.Config;
import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.cache.CacheUtils;
import de.belvirel.cache.DiskCache;
import de.belvirel.cache.MediaCache;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.model.MediaDB;
import de.belvirel.helper.Logcat;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.LogConsumer;
import de.belvirel.interfaces.RfidManager;
import de.belvirel.jobs.ExecRemoteJob;
import de.belvirel.model.MediaType;
import de.lorletec.OkHttp;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.view.recycler.RecyclerWrapper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpHeaders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CacheListActivity extends AppCompatActivity {

    /**
     * Log tag used by the RFID test button handler.
     */
    private static final String TAG = "DBG.CacheListA";
    private static final boolean DEBUG = false;
    private static final int REQUEST_CODE = Config.CACHE_REQUEST_CODE;
    /**
     * Launches the screen for a result with REQUEST_CODE, so the caller's onActivityResult can
     * recognise it when this screen finishes.
     */
    @SuppressWarnings("unused")
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CacheListActivity.class), REQUEST_CODE);
    }

    @BindView(R.id.stats)
    View stats;
    @BindView(R.id.size)
    TextView size;
    @BindView(R.id.type)
    TextView type;
    @BindView(R.id.size1)
    TextView size1;
    @BindView(R.id.type1)
    TextView type1;
    @BindView(R.id.size2)
    TextView size2;
    @BindView(R.id.type2)
    TextView type2;
    @BindView(R.id.size3)
    TextView size3;
    @BindView(R.id.type3)
    TextView type3;
    @BindView(R.id.size4)
    TextView size4;
    @BindView(R.id.type4)
    TextView type4;
    @BindView(R.id.size5)
    TextView size5;
    @BindView(R.id.type5)
    TextView type5;
    @BindView(R.id.size6)
    TextView size6;
    @BindView(R.id.type6)
    TextView type6;
    @BindView(R.id.size7)
    TextView size7;
    @BindView(R.id.type7)
    TextView type7;
    @BindView(R.id.path)
    TextView path;
    @BindView(R.id.estimate)
    View estimate;
    @BindView(R.id.total)
    TextView total;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.autoscroll)
    CheckBox autoscroll;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.debug_rfid)
    View debug_rfid;

    @BindView(R.id.logcat_text)
    TextView logcat_text;
    @BindView(R.id.logcat_to_file)
    CheckBox logcat_to_file;

    @BindView(R.id.stop_relay)
    View stop_relay;
    @BindView(R.id.disable_dev_admin)
    View disable_dev_admin;

    /**
     * Single worker thread, so a loadData scan and an estimate never run at the same time and
     * instead queue behind each other.
     */
    private ExecutorService mThreadPoolExecutor;
    /**
     * Created only when autoscroll is checked, so it stays null until then; onDestroy checks for
     * that.
     */
    private ScheduledExecutorService mScheduledExecutor;
    /**
     * Running byte totals written by the estimate task on the worker thread and read by the
     * runnables it posts, which see whatever value holds when they run on the main thread.
     */
    private long totalPlaylistSize;
    private long totalInCache;
    private Handler uiHandler;
    /**
     * True while the log list replaces the stats scroll view; onBackPressed reads it to leave the
     * log view instead of finishing.
     */
    private boolean logsScreen;
    @BindView(R.id.clear_logs)
    View clear_logs;
    @BindView(R.id.root_scroll)
    View root_scroll;
    @BindView(R.id.log_rv)
    RecyclerView log_rv;

    /**
     * Stays null until setupLogs runs from the RFID debug button; the log consumer and autoscroll
     * both use it after that.
     */
    private RecyclerWrapper<String, LogListAdapter.LogsHolder> mLogList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cache);
        ButterKnife.bind(this);

        mThreadPoolExecutor = Executors.newSingleThreadExecutor();
        uiHandler = new Handler(Looper.getMainLooper());

        // The RFID debug entry is shown only when the app holds an RFID manager; its click handler
        // checks for null again.
        if (DigitalSignageApp.rfidManager != null) {

            debug_rfid.setVisibility(View.VISIBLE);
        }

        // init logcat ui
        logcat_to_file.setChecked(Preferences.getInstance().getBool("logcat_to_file"));
        // Each toggle is saved to preferences and also turns file logging on or off at once, so
        // the stored state and the running state stay the same.
        logcat_to_file.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Preferences.getInstance().setBoolean("logcat_to_file", isChecked);
            Logcat.logToFile(CacheListActivity.this, isChecked);
        });

        // When this build flag is set, the cache stats, estimate and path views are hidden and no
        // scan runs; otherwise the relay button is hidden and the stats load in the background.
        if(BuildConfig.IS_SOLARIUM_APP) {
            total.setVisibility(View.GONE);
            stats.setVisibility(View.GONE);
            estimate.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            path.setVisibility(View.GONE);

        } else {
            stop_relay.setVisibility(View.GONE);

            File dir = CacheUtils.getIndividualCacheDirectory(this);
            path.setText(dir.getAbsolutePath());

            loadData();
        }
        initRfid();
        // Registering lets onSendLogcatEvent receive upload results; onDestroy checks isRegistered
        // before it unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, where setting text on a view is
     * allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendLogcatEvent(ExecRemoteJob.SendLogcatEvent event) {
        logcat_text.setText(event.result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown refuses new tasks but lets a scan or estimate that is already running finish.
        mThreadPoolExecutor.shutdown();
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdown();
        }

        if(DigitalSignageApp.rfidManager != null){
            // Detaches the consumer that onDebugRfid installed, so the manager stops pushing log
            // lines into this screen.
            DigitalSignageApp.rfidManager.clearLogConsumer();
        }

        EventBus eventBus = EventBus.getDefault();
        if(eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    private void initRfid() {
    }

    /**
     * Sorts every cached file into one category. It maps disk keys to media types for all database
     * media at the current screen size, then looks up each cached file's key. Example: cached
     * files A of 1000 bytes whose key belongs to an IMAGE row and B of 500 bytes with no matching
     * row give Images 1000 (1 files), Old files 500 (1 files) and Cache total used 1500.
     */
    private void loadData() {
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Preferences prefs = Preferences.getInstance();

                int w = prefs.getScreenWidth();
                int h = prefs.getScreenHeight();

                Map<String /* diskKey */, MediaType /* type */> typeMap = new HashMap<>();
                Map<String /* diskKey */, String /* url for debug purpose */> neededPlaylistFiles = new HashMap<>();

                List<MediaDB> getAll = AppDatabase.getInstance().mediaDao().getAll();
                for (MediaDB mediaDB : getAll) {
                    String realUrl = mediaDB.getRealUrl(w, h);

                    // Media with an empty URL has no disk key and so cannot match any cached file.
                    if (Empty.is(realUrl)) {
                        continue;
                    }
                    // Building the key from the same URL lets the cache entries below be looked up
                    // by their own keys in typeMap.
                    String diskKey = DiskCache.key(realUrl);
                    typeMap.put(diskKey, mediaDB.getMediaType());
                    neededPlaylistFiles.put(diskKey, realUrl);
                }

                MediaCache mediaCache = MediaCache.getInstance();
                HashMap<String /* diskKey */, Long /* fileLength */> cachedFiles = mediaCache.getAll();

                final CacheLine images = new CacheLine("Images");
                final CacheLine video = new CacheLine("Videos");
                final CacheLine oldFiles = new CacheLine("Old files");
                final CacheLine broken = new CacheLine("Broken");
                final CacheLine totalUsed = new CacheLine("Cache total used");
                final CacheLine dirSize = new CacheLine("Device directory size");
                final CacheLine cMaxSize = new CacheLine("Cache max size (70.0% of free)");
                final CacheLine cFree = new CacheLine("Cache free");

                // The directory size comes from the file system itself rather than from the cache
                // entries, so it can differ from the cache total.
                dirSize.add(CacheUtils.getTotalSpaceInIndividualDir(CacheListActivity.this));

                for (Map.Entry<String /* diskKey */, Long /* fileLength */> cachedFile : cachedFiles.entrySet()) {

                    MediaType type = typeMap.get(cachedFile.getKey());
                    // A cached key that no current media row produced is counted as an old file; a
                    // known key whose type is neither image nor video counts as broken.
                    if (type == null) {
                        oldFiles.add(cachedFile.getValue());
                        oldFiles.count++;
                    } else if (type == MediaType.IMAGE || type == MediaType.GLOBAL_TIMELINE_IMAGE) {
                        images.add(cachedFile.getValue());
                        images.count++;
                    } else if (type == MediaType.VIDEO || type == MediaType.VIDEO_TAGESSHAU || type == MediaType.LIVESTREAM || type == MediaType.GLOBAL_TIMELINE_VIDEO || type == MediaType.VIDEO_WITH_MESSAGES) {
                        video.add(cachedFile.getValue());
                        video.count++;
                    } else {
                        broken.add(cachedFile.getValue());
                        broken.count++;
                    }
                }

                // The total is just the sum of the four categories, and its count stays 0, so bind
                // shows its title without a file count.
                totalUsed.add(images.size + video.size + oldFiles.size + broken.size);

                // If getMaxSize succeeds but size() throws, the max size line is set while the
                // free line stays 0; if getMaxSize throws, both stay 0.
                try {
                    cMaxSize.add(mediaCache.getMaxSize());
                    cFree.add(mediaCache.getMaxSize() - mediaCache.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // US digits with a space as the grouping separator, so 1234567 shows as "1 234
                // 567".
                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                symbols.setGroupingSeparator(' ');
                formatter.setDecimalFormatSymbols(symbols);

                // The views may only be touched on the main thread, so the finished CacheLine
                // values are posted there.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bind(type, size, images);
                        bind(type1, size1, video);
                        bind(type2, size2, oldFiles);
                        bind(type3, size3, broken);
                        bind(type4, size4, totalUsed);
                        bind(type5, size5, cFree);
                        bind(type6, size6, cMaxSize);
                        bind(type7, size7, dirSize);
                    }

                    private void bind(TextView type, TextView size, CacheLine cacheLine) {

                        // Only lines with counted files get a suffix, for example "Images (3
                        // files)"; lines with no counted files show the bare title.
                        if (cacheLine.count > 0L) {
                            type.setText(cacheLine.title + " (" + cacheLine.count + " files)");
                        } else {
                            type.setText(cacheLine.title);
                        }
                        size.setText(formatter.format(cacheLine.size));
                    }
                });
            }
        });
    }

    @OnClick(R.id.logcat_send_to_backend)
    void onLogcat() {
        // This placeholder stays until onSendLogcatEvent sets the text from an arriving event.
        logcat_text.setText("Logcat sending...");
        DigitalSignageApp.jobManager.addJobInBackground(ExecRemoteJob.create()
            .data(ExecRemoteJob.RemoteCommand.send_logcat.name())
            .screenInfo(this)
            .openChannelResult(true)
            .publishResult(true)
            .build());
    }

    @OnClick(R.id.stop_relay)
    void stopRelay() {
        if (DigitalSignageApp.rfidManager == null) return;

        DigitalSignageApp.rfidManager.log("stop relay clicked");
        DigitalSignageApp.rfidManager.closeRelay();
    }

    @OnClick(R.id.debug_rfid_test)
    void onDebugRfidTest() {
        Log.d(TAG, "debug_rfid_test: ");
        // Forces the RFID mode to usb and drops the stored serial port setting.
        Preferences.getInstance().setString("key_rfid_mode", "usb");
        Preferences.getInstance().remove("key_rfid_serial_port");
    }

    @Override
    public void onBackPressed() {
        // On the log view, back brings the stats back and keeps the activity open; only the stats
        // view passes back to the default handling.
        if (logsScreen) {
            logsScreen = false;

            clear_logs.setVisibility(View.GONE);
            autoscroll.setVisibility(View.GONE);
            log_rv.setVisibility(View.GONE);
            root_scroll.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.debug_rfid)
    void onDebugRfid() {
        if (DigitalSignageApp.rfidManager == null) return;

        // The clear button clears the manager's logs, not only the list on screen.
        setupLogs(v -> DigitalSignageApp.rfidManager.clearLogs());

        // The manager may call these methods from any thread, so each one moves to the UI thread
        // and does nothing once the activity is finishing.
        DigitalSignageApp.rfidManager.setLogConsumer(new LogConsumer<String>() {

            @Override
            public void appendList(String item) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    mLogList.appendList(item);
                });
            }

            @Override
            public void setList(List<String> items) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    mLogList.setList(items);
                });
            }

            @Override
            public void updateLine(int pos, String txt) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    mLogList.updateLine(pos, txt);
                });
            }
        });
    }

    /**
     * Switches to the log view and creates a new list wrapper on each call, replacing any earlier
     * one and its items.
     */
    private void setupLogs(View.OnClickListener clearLogsClick) {
        logsScreen = true;

        clear_logs.setVisibility(View.VISIBLE);
        autoscroll.setVisibility(View.VISIBLE);
        // Checking the box creates a new scheduler that posts autoscrollLog every 500 ms after a
        // 500 ms delay; unchecking shuts the current scheduler down.
        autoscroll.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                mScheduledExecutor.scheduleAtFixedRate(() -> uiHandler.post(autoscrollLog), 500L, 500L, TimeUnit.MILLISECONDS);
            } else {
                mScheduledExecutor.shutdown();
            }
        });

        clear_logs.setOnClickListener(clearLogsClick);
        log_rv.setVisibility(View.VISIBLE);
        root_scroll.setVisibility(View.GONE);

        mLogList = new RecyclerWrapper<>(log_rv, new LogListAdapter(android.R.layout.simple_list_item_1));
        mLogList.disableChangesAnimations();
    }

    /**
     * Runs on the main thread and jumps to the newest log line while the autoscroll box is
     * checked.
     */
    private Runnable autoscrollLog = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;

            if (!autoscroll.isChecked()) {
                // autoscroll disabled
                return;
            }

            log_rv.scrollToPosition(mLogList.getItems().size() - 1);
        }
    };

    /**
     * Estimates the full playlist size. Cached bytes of known media types count as both playlist
     * and cached; uncached URLs add the Content-Length their HTTP response reports. Example:
     * cached VIDEO 3000 and IMAGE 1000, plus one uncached URL answering 2000, gives "Total: 6 000
     * (not cached: 2 000)".
     */
    @OnClick(R.id.estimate)
    void onEstimate() {
        progress.setVisibility(View.VISIBLE);
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {

                Preferences prefs = Preferences.getInstance();
                int w = prefs.getScreenWidth();
                int h = prefs.getScreenHeight();

                Map<String /* diskKey */, MediaType /* type */> typeMap = new HashMap<>();
                Map<String /* diskKey */, String /* url*/> neededPlaylistFiles = new HashMap<>();
                List<MediaDB> getAll = AppDatabase.getInstance().mediaDao().getAll();
                for (MediaDB mediaDB : getAll) {
                    String realUrl = mediaDB.getRealUrl(w, h);

                    if (Empty.is(realUrl)) {
                        continue;
                    }
                    String diskKey = DiskCache.key(realUrl);
                    typeMap.put(diskKey, mediaDB.getMediaType());
                    neededPlaylistFiles.put(diskKey, mediaDB.getRealUrl(w, h));
                }

                HashMap<String /* diskKey */, Long /* fileLength */> cachedFiles = MediaCache.getInstance().getAll();

                // Reset at the start so pressing the button again does not add onto the previous
                // estimate.
                totalPlaylistSize = 0L;
                totalInCache = 0L;

                for (Map.Entry<String /* diskKey */, Long /* fileLength */> cachedFile : cachedFiles.entrySet()) {

                    // Removing every key that is already cached leaves only the playlist URLs
                    // still to be downloaded.
                    neededPlaylistFiles.remove(cachedFile.getKey());

                    MediaType type = typeMap.get(cachedFile.getKey());
                    // Keys with no matching row have a null type and match none of these, so old
                    // files are left out of both totals.
                    if (type == MediaType.IMAGE ||
                        type == MediaType.VIDEO ||
                        type == MediaType.VIDEO_TAGESSHAU ||
                        type == MediaType.LIVESTREAM ||
                        type == MediaType.VIDEO_WITH_MESSAGES ||
                        type == MediaType.GLOBAL_TIMELINE_IMAGE ||
                        type == MediaType.GLOBAL_TIMELINE_VIDEO) {
                        totalPlaylistSize += cachedFile.getValue();
                        totalInCache += cachedFile.getValue();
                    }
                }

                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                symbols.setGroupingSeparator(' ');
                formatter.setDecimalFormatSymbols(symbols);


                if (!neededPlaylistFiles.isEmpty()) {

                    // Copying into a set sends only one request for each distinct URL.
                    Set<String> missing = new HashSet<>(neededPlaylistFiles.values());

                    OkHttpClient client = OkHttp.getInstance();

                    for (String url : missing) {
                        try {
                            Request request = MediaCache.getSafeRequest(url, true);
                            // URLs for which no request can be built are skipped and add nothing
                            // to the total.
                            if (request == null) {
                                continue;
                            }

                            Response resp = client.newCall(request).execute();
                            // When the response has no usable length header this returns -1, and
                            // the check below then ignores it.
                            long contentLength = HttpHeaders.contentLength(resp.headers());

                            // Failed responses and missing lengths add nothing, so the estimate
                            // only counts the sizes that the server reports.
                            if (resp.isSuccessful() && contentLength > 0) {
                                totalPlaylistSize += contentLength;
                            }
                            resp.close();

                            // The total on screen is refreshed after each URL, so it grows while
                            // the requests are still running.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    total.setText("Total: " + formatter.format(totalPlaylistSize) + " (not cached: " + formatter.format(totalPlaylistSize - totalInCache) + ")");
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Posted after all requests finish, it hides the progress bar and shows the final
                // total, even when nothing was missing.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);

                        total.setText("Total: " + formatter.format(totalPlaylistSize) + " (not cached: " + formatter.format(totalPlaylistSize - totalInCache) + ")");
                    }
                });
            }
        });
    }

    /**
     * One row of the stats table, made of a title, a byte total and a file count; add only
     * increases the size, so callers raise count themselves.
     */
    public static class CacheLine {

        public String title;
        public long size;
        public long count;

        CacheLine(String title) {
            this.title = title;
            this.size = 0L;
            this.count = 0L;
        }

        public void add(Long value) {
            this.size += value;
        }
    }
}
