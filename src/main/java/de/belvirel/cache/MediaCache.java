/*
 * Keeps downloaded media in a local disk cache with an optional SD-card copy, and shows it in
 * views through Universal Image Loader. A single process-wide instance is built by initialize()
 * and read through getInstance(). Missing files go onto a normal queue or a priority queue; each
 * queue starts its head URL with a message to a background HandlerThread, guarded by its
 * in-progress flag. downloadUrlEnd() finishes every download: it drops the URL, starts the next
 * one, and calls every callback registered for that URL in mCallbacks. pause() and resume() stop
 * and restart this machinery, and allowCache gates every cache read and write.
 */
package de.belvirel.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.belvirel.BuildConfig;
import de.belvirel.events.DiskCacheInitCompleted;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.Preferences;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.FragmentAddCallback;
import de.lorletec.OkHttp;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistMedia;
import de.lorletec.api.model.playlist.PlaylistType;
import de.lorletec.common.interfaces.ImageLoadedListener;
import de.lorletec.common.interfaces.MediaCacheContentProvider;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.interfaces.MediaCacheInt;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.view.ImageViewAwareCompat;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements MediaCacheInt, and offers deprecated ImageView and WebView helpers and playlist
 * prefetching on top of the same two queues.
 */
public class MediaCache implements MediaCacheInt {

    private static final String TAG = "DBG." + MediaCache.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Message codes for mDownloadHandler: 1 and 2 start the head of the normal or the priority
     * queue, and 3 quits the download thread.
     */
    private static final int MSG_DOWNLOAD_URL = 1;
    private static final int MSG_DOWNLOAD_PRIORITY_URL = 2;
    private static final int MSG_RELEASE_HTTP = 3;


    /**
     * PRIORITY_HIGH sends a URL to mDownloadPriorityQueue and skips the already-cached shortcut in
     * downloadAddToQueue(); PRIORITY_NORMAL uses mDownloadQueue.
     */
    private static final int PRIORITY_HIGH = 0;
    private static final int PRIORITY_NORMAL = 1;

    /**
     * volatile, so a thread calling getInstance() sees the object written by initialize(). It
     * stays null until initialize() runs.
     */
    private static volatile MediaCache instance;

    private Context mContext;
    private ImageLoader imageLoader;
    /**
     * Listeners waiting for each URL. downloadUrlEnd() removes an entry and calls all of its
     * listeners once. The field is null after pause(true) until initHttp() builds it again.
     */
    private Map<String, Set<MediaCacheContentProvider>> mCallbacks;

    private DiskCache mDiskCache;
    private SdCardCache mSdCardCache;
    /**
     * okHttpClient runs cache downloads with a long read timeout; okHttpClientAvailCheck only runs
     * the HEAD checks of available(), with a 10 second connect timeout.
     */
    private OkHttpClient okHttpClient;
    private OkHttpClient okHttpClientAvailCheck;
    /**
     * Set by pause(). While it is true, checkIfStopped() empties both queues instead of starting
     * work. resume() clears it.
     */
    private AtomicBoolean mDownloadStopAll;
    private Handler mDownloadHandler;
    private HandlerThread mDownloadHandlerThread;
    /**
     * One flag per queue. compareAndSet(false, true) in the *Next methods lets only one caller
     * send the start message, and each end or abort path sets it back to false.
     */
    private AtomicBoolean mDownloadsInProgress;
    private AtomicBoolean mDownloadsPriorityInProgress;
    /**
     * A URL stays at the head while it downloads (peek, not poll), so duplicate checks still see
     * it; downloadUrlEnd() removes it.
     */
    private ConcurrentLinkedQueue<String> mDownloadQueue;
    private ConcurrentLinkedQueue<String> mDownloadPriorityQueue;
    /** URLs whose GET is enqueued and has not reached downloadUrlEnd() yet */
    private final Set<String> mDownloadsRunning = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Follows the preference at start. stopUsingCache(), startUsingCache() and
     * diskCacheInitCompleted() switch it later; pendingEnableCache marks an enable that waits for
     * disk-cache init to finish.
     */
    private boolean allowCache;
    private boolean allowSdCard;
    private AtomicBoolean pendingEnableCache;

    /**
     * Must run before getInstance() returns non-null. The constructor only creates the DiskCache,
     * and its init() runs here; initDiskCache() does nothing when caching was not permitted.
     */
    public static void initialize(Context context) {
        instance = new MediaCache(context);
        instance.initDiskCache();
    }

    public static MediaCache getInstance() {
        return instance;
    }

    /**
     * Keeps the application context, so the long-lived singleton never holds an Activity.
     */
    private MediaCache(Context context) {
        mContext = context.getApplicationContext();
        imageLoader = ImageLoader.getInstance();
        allowCache = Preferences.getInstance().allowCache();
        pendingEnableCache = new AtomicBoolean();
        mDownloadStopAll = new AtomicBoolean(false);
        mDownloadsInProgress = new AtomicBoolean(false);
        mDownloadsPriorityInProgress = new AtomicBoolean(false);
        mDownloadQueue = new ConcurrentLinkedQueue<>();
        mDownloadPriorityQueue = new ConcurrentLinkedQueue<>();

        okHttpClientAvailCheck = OkHttp.getInstance().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        Preferences pref = Preferences.getInstance();
        boolean loggedIn = pref.isLoggedIn();
        allowSdCard = pref.sdCardCacheEnabled();
        if (allowSdCard) {
            mSdCardCache = new SdCardCache(context);
        }

        // Hotel builds may cache without a login; other builds need a logged-in user.
        boolean mayCache = BuildConfig.IS_HOTEL_APP ? true : loggedIn;
        if (allowCache && mayCache) {
            init(context, false);
        } else {
            // When no cache is set up, it still posts DiskCacheInitCompleted, so listeners for
            // that event get it in this case too.
            EventBus.getDefault().post(new DiskCacheInitCompleted());
        }
    }

    /**
     * Returns false only when it has just created a DiskCache and async is true, in which case the
     * cache init is started here. With async false, the caller must call initDiskCache() itself,
     * as initialize() does. If a DiskCache already exists, it calls diskCacheInitCompleted() at
     * once, which applies a pending enable.
     */
    public boolean init(Context context, boolean async) {
        initHttp();
        if (mDiskCache == null) {
            mDiskCache = new DiskCache(context);
            if (async) {
                initDiskCache();
                return false;
            }
        } else {
            diskCacheInitCompleted();
        }

        return true;
    }

    /**
     * Does nothing when the constructor created no DiskCache.
     */
    private void initDiskCache() {
        if (mDiskCache == null) return;
        mDiskCache.init();
    }

    /**
     * Idempotent: each part is created only if missing, so resume() can rebuild what
     * pause(true) released.
     */
    private void initHttp() {

        // A synchronized map, because downloads end on OkHttp threads while callers register on
        // others. The get-then-put in downloadAddToQueueInt() still locks the map explicitly.
        if (mCallbacks == null) {
            mCallbacks = Collections.synchronizedMap(new HashMap<String, Set<MediaCacheContentProvider>>());
        }
        if (okHttpClient == null) {
            // Built from the shared OkHttp client; the 10 minute read timeout leaves room for
            // large media bodies.
            okHttpClient = OkHttp.getInstance().newBuilder()
                    .readTimeout(10, TimeUnit.MINUTES)
                    .build();
        }

        if (mDownloadHandlerThread == null) {
            // A background-priority thread. Each queued GET is started from here, and
            // downloadPriorityUrl() runs its HEAD check on it synchronously.
            mDownloadHandlerThread = new HandlerThread("cache-dl", Process.THREAD_PRIORITY_BACKGROUND);
            mDownloadHandlerThread.start();
            mDownloadHandler = new Handler(mDownloadHandlerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {

                    switch (msg.what) {
                        case MSG_DOWNLOAD_PRIORITY_URL: {
                            downloadPriorityUrl((String) msg.obj);
                            break;
                        }
                        case MSG_DOWNLOAD_URL: {
                            downloadUrl((String) msg.obj);
                            break;
                        }
                        // Handled on the download thread itself. pause(true) removes all pending
                        // messages before sending this and drops its references to this thread
                        // and handler, so it is the last step on this thread before it quits;
                        // initHttp() then builds a new thread and handler.
                        case MSG_RELEASE_HTTP: {
                            getLooper().quitSafely();

                            break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Starts the head of the normal queue when nothing is running; an empty queue only clears the
     * flag. Example: queue [a, b] with the flag false. The CAS succeeds and MSG_DOWNLOAD_URL for a
     * is sent. a stays queued until downloadUrlEnd(a) removes it, clears the flag and calls this
     * method again, which sends b.
     */
    private void downloadUrlNext() {
        if (checkIfStopped()) return;
        if (mDownloadQueue.isEmpty()) {
            mDownloadsInProgress.set(false);
        } else if (mDownloadsInProgress.compareAndSet(false, true)) {
            String downloadUrl = mDownloadQueue.peek();
            // A blank head is dropped and the method recurses to try the next head. Each pass
            // removes one element, so the recursion ends.
            if (Empty.is(downloadUrl)) {
                mDownloadQueue.remove(downloadUrl);
                mDownloadsInProgress.set(false);
                downloadUrlNext();
            } else {
                Message message = mDownloadHandler.obtainMessage(MSG_DOWNLOAD_URL, downloadUrl);
                mDownloadHandler.sendMessage(message);
            }
        }
    }

    /**
     * Works like downloadUrlNext() but on the priority queue with its own flag, so one normal and
     * one priority download can run side by side.
     */
    private void downloadPriorityUrlNext() {
        if (checkIfStopped()) return;
        if (mDownloadPriorityQueue.isEmpty()) {
            mDownloadsPriorityInProgress.set(false);
        } else if (mDownloadsPriorityInProgress.compareAndSet(false, true)) {
            String downloadUrl = mDownloadPriorityQueue.peek();
            if (Empty.is(downloadUrl)) {
                mDownloadPriorityQueue.remove(downloadUrl);
                mDownloadsPriorityInProgress.set(false);
                downloadPriorityUrlNext();
            } else {
                Message message = mDownloadHandler.obtainMessage(MSG_DOWNLOAD_PRIORITY_URL, downloadUrl);
                mDownloadHandler.sendMessage(message);
            }
        }
    }

    /**
     * Called at the start of each step, so a pause() between steps throws away queued work and
     * leaves both flags clear for resume().
     */
    private boolean checkIfStopped() {
        if (mDownloadStopAll.get()) {
            mDownloadQueue.clear();
            mDownloadPriorityQueue.clear();
            mDownloadsInProgress.set(false);
            mDownloadsPriorityInProgress.set(false);
            return true;
        }
        return false;
    }

    /**
     * Entry point for one URL. If the cache is off or there is no store, the callback fails at
     * once. A blank URL fails the callback and nudges the queue in case it was idle. At normal
     * priority, an already cached URL succeeds at once with the cached file and uses no network.
     * Anything else is queued.
     */
    private void downloadAddToQueue(String downloadUrl, MediaCacheContentProvider callback, int priority) {

        if (!allowCache || mDiskCache == null && mSdCardCache == null) {
            if (callback != null) callback.onCompleteNetwork(downloadUrl, null, false);
            return;
        }

        if (Empty.is(downloadUrl)) {
            //if empty download something else
            if (callback != null) {
                callback.onCompleteNetwork(downloadUrl, null, false);
            }
            if (priority == PRIORITY_HIGH) {
                downloadPriorityUrlNext();
            } else {
                downloadUrlNext();
            }

        } else {

            // Priority requests skip this shortcut, because downloadPriorityUrl() checks a cached
            // copy with a HEAD request instead.
            if (priority != PRIORITY_HIGH && contains(downloadUrl)) {
                if (callback != null) {
                    callback.onCompleteNetwork(downloadUrl, getFile(downloadUrl), true);
                }
                downloadUrlNext();
                return;
            }

            downloadAddToQueueInt(downloadUrl, callback, priority);
        }
    }

    /**
     * Registers the callback under the URL, then queues the URL unless it is already running or
     * queued. Example: two views ask for the same URL. The first adds callback A and queues the
     * URL; the second only adds B. downloadUrlEnd() later calls both A and B with the same file. A
     * URL already in the normal queue stays there when it is asked for again at high priority.
     */
    private void downloadAddToQueueInt(String downloadUrl, MediaCacheContentProvider callback, int priority) {
        // Before initHttp() has run, nothing is registered or queued and the callback is not
        // called.
        if (okHttpClient == null) return;
        if (callback != null && mCallbacks != null) {
            synchronized (mCallbacks) {
                Set<MediaCacheContentProvider> current = mCallbacks.get(downloadUrl);
                if (current == null) {
                    // A synchronized set, because downloadUrlEnd() iterates it on a download
                    // thread.
                    current = Collections.newSetFromMap(Collections.synchronizedMap(new HashMap<MediaCacheContentProvider, Boolean>()));
                    current.add(callback);
                    mCallbacks.put(downloadUrl, current);
                } else {
                    current.add(callback);
                }
            }

        }

        // A download that has not reached downloadUrlEnd() yet notifies the callbacks registered
        // above, also one still running after pause().
        if (mDownloadsRunning.contains(downloadUrl)) {
            return;
        }

        // The queue is nudged even when the URL was already queued, so an idle queue starts again.
        if (priority == PRIORITY_NORMAL) {
            if (!mDownloadPriorityQueue.contains(downloadUrl) && !mDownloadQueue.contains(downloadUrl))
                mDownloadQueue.add(downloadUrl);

            downloadUrlNext();
        } else {
            if (!mDownloadPriorityQueue.contains(downloadUrl) && !mDownloadQueue.contains(downloadUrl))
                mDownloadPriorityQueue.add(downloadUrl);
            downloadPriorityUrlNext();
        }
    }

    /**
     * Runs on the download thread. When offline, it only clears the flag and the URL stays at the
     * head, so onNetworkConnected() or the next request picks it up again.
     */
    private void downloadUrl(final String downloadUrl) {
        if (checkIfStopped()) return;
        if (NetworkUtil.isNetworkNotAvailable(mContext)) {
            mDownloadsInProgress.set(false);
            return;
        }
        downloadInt(downloadUrl, false);
    }

    /**
     * Starts the GET asynchronously, so the download thread returns while OkHttp runs the call.
     * Both outcomes reach downloadUrlEnd() with the same priority flag, so the right queue moves
     * on. A URL that cannot be parsed ends at once as a failure.
     */
    private void downloadInt(final String url, boolean priority) {
        Request request = getSafeRequest(url, false);
        if (request == null) {
            downloadUrlEnd(url, null, false, priority);
            return;
        }

        // Marked as running before enqueue, so a request for the same URL made in the meantime
        // only attaches its callback instead of queuing a second GET.
        mDownloadsRunning.add(url);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String requestUrl = call.request().url().toString();
                // Unknown-host errors end without a log entry; other I/O errors are logged.
                if (!(e instanceof UnknownHostException)) {
                    L.e(TAG, e, "onFailure:" + requestUrl);
                }

                downloadUrlEnd(url, null, false, priority);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File bitmapFile = null;
                if (response.isSuccessful()) {
                    // put() writes the body to the cache and returns null if it fails, so success
                    // is reported only when a file exists.
                    bitmapFile = put(url, response);
                } else {
                    L.w(TAG, url + " " + response.toString());
                    // Closing the unread body releases the connection.
                    response.close();
                }

                downloadUrlEnd(url, bitmapFile, bitmapFile != null, priority);
            }
        });
    }

    /**
     * Runs on the download thread. A cached copy is checked with a blocking HEAD, and the queue
     * stays busy until the HEAD returns. Example: a Content-Length header of 20480 and a cached
     * file of 20480 bytes reuses the file. A missing header gives -1, which, like any mismatch,
     * falls through to a full GET.
     */
    private void downloadPriorityUrl(final String downloadUrl) {
        if (checkIfStopped()) return;
        if (NetworkUtil.isNetworkNotAvailable(mContext)) {
            mDownloadsPriorityInProgress.set(false);
            return;
        }
        //try (1st) cache
        File cachedImage = getFile(downloadUrl);
        if (cachedImage != null) {
            //HEAD check
            Request request = getSafeRequest(downloadUrl, true);
            if (request == null) {
                downloadUrlEnd(downloadUrl, null, false, true);
                return;
            }
            try {
                okhttp3.Response response = okHttpClient.newCall(request).execute();
                response.close();
                long l = HttpHeaders.contentLength(response.headers());
                if ( l > 0 && l == cachedImage.length() ) {
                    //Cache size and Content Length from header equal, we assume the cached file is correct
                    downloadUrlEnd(downloadUrl, cachedImage, true, true);
                    return;
                }
            } catch (IOException e) {
                //Connection errors
                L.e(TAG, e, "downloadPriorityUrl " + downloadUrl);
                downloadUrlEnd(downloadUrl, null, false, true);
                return;
            }
            //passthrough if size and length different
        }

        downloadInt(downloadUrl, true);
    }


    /**
     * Mark a download request with given uri has ended
     *
     * @param downloadUrl  uri (url)
     * @param bitmapFile   the cached file, or null
     * @param success
     */
    private void downloadUrlEnd(String downloadUrl, File bitmapFile, boolean success, boolean priority) {
        // The queue moves on before the listeners below run, so slow listeners do not hold up the
        // next download.
        if (priority) {
            if (mDownloadPriorityQueue != null) {
                mDownloadPriorityQueue.remove(downloadUrl);
                mDownloadsPriorityInProgress.set(false);
            }
            downloadPriorityUrlNext();

        } else {
            if (mDownloadQueue != null) {
                mDownloadQueue.remove(downloadUrl);
                mDownloadsInProgress.set(false);
            }
            downloadUrlNext();
        }

        // Removed before the callbacks, so a caller registering in between is either notified
        // here or starts a new download.
        mDownloadsRunning.remove(downloadUrl);
        if (mCallbacks != null) {
            // remove() takes the whole set at once, so each listener of this download runs once.
            // They run on the thread that ended the download (an OkHttp thread or the download
            // thread), not on the UI thread.
            Set<MediaCacheContentProvider> callbacks = mCallbacks.remove(downloadUrl);
            if (callbacks != null) {
                for (MediaCacheContentProvider inter : callbacks) {
                    inter.onCompleteNetwork(downloadUrl, bitmapFile, success);
                }
            }
        }


    }

    /**
     * get a cache file
     *
     * @param uri
     * @return null when cache turned off
     */
    @Override
    public File getFile(final String uri) {
        if (!allowCache) {
            return null;
        }
        File file = null;
        if (mSdCardCache != null) {
            file = mSdCardCache.get(uri);
            if (file != null) {
                return file;
            }
        }

        if (mDiskCache != null) return mDiskCache.getFile(uri);
        return file;
    }

    /**
     * Shows a cached file from disk. When offline, it queues a normal download and reports null at
     * once, so the file only helps a later call. When online, it resumes the queues and downloads
     * at high priority, and the provider's onCompleteNetwork gets the result.
     */
    public void loadImage(MediaCacheContentProvider content) {
        if (content.isEmpty()) {
            //if url empty, return it directly
            content.onImageLoaded(null);
            return;
        }

        // Without a store, the provider loads the remote URL through ImageLoader itself.
        if (!allowCache || mDiskCache == null && mSdCardCache == null) {
            //if disk cache empty, return it directly
            content.displayImage(imageLoader);
            return;
        }

        File bitmapFile = getFile(content.getImageUrl());

        if (bitmapFile != null) {
            content.displayImage(imageLoader, "file:/"+bitmapFile.getAbsolutePath());
        } else {
            if (content.networkNotAvail()) {
                downloadAddToQueue(content.getImageUrl(), content, PRIORITY_NORMAL);
                content.onImageLoaded(null);
            } else {
                //if normal network, allow slowNet content
                resume();
                downloadAddToQueue(content.getImageUrl(), content, PRIORITY_HIGH);
            }
        }
    }

    /**
     * Same flow as loadImage(): a cached file, an offline normal-priority queue entry, or an
     * online high-priority download.
     */
    @Override
    public void displayImage(MediaCacheContentProvider content) {
        if (content.isEmpty()) {
            //if url empty, return it directly
            content.onImageLoaded(null);
            return;
        }

        if (!allowCache || mDiskCache == null && mSdCardCache == null) {
            //if disk cache empty, return it directly
            content.displayImage(imageLoader);
            return;
        }

        File bitmapFile = getFile(content.getImageUrl());

        if (bitmapFile != null) {
            content.displayImage(imageLoader, "file:/"+bitmapFile.getAbsolutePath());

        } else {
            if (content.networkNotAvail()) {
                downloadAddToQueue(content.getImageUrl(), content, PRIORITY_NORMAL);
                content.onImageLoaded(null);
            } else {
                //if normal network, allow slowNet content
                resume();
                downloadAddToQueue(content.getImageUrl(), content, PRIORITY_HIGH);
            }
        }
    }

    @Deprecated
    public void displayImage(final Activity activity, final String url, final ImageView iv) {
        displayImage(activity, url, iv, null);
    }

    @Deprecated
    public void displayImage(final Activity activity, final String url, final ImageView iv, final ImageLoadedListener listener) {
        displayImage(activity, url, iv, listener, null, null);
    }

    /**
     * All deprecated entry points end in displayImageInt(). The Activity variants return silently
     * when activity is null; otherwise they use it for the network check and for delivery on the
     * UI thread.
     */
    @Deprecated
    public void displayImage(final Activity activity, final String url, final ImageView iv, final ImageLoadedListener listener, final DisplayImageOptions options, final ImageSize size) {
        if (activity == null) {
            return;
        }
        displayImageInt(activity, url, iv, listener, options, size);
    }

    @Override
    @Deprecated
    public void displayImage(final String url, final ImageView iv, final ImageLoadedListener listener, final DisplayImageOptions options, final ImageSize size) {
        displayImageInt(null, url, iv, listener, options, size);
    }

    @Override
    @Deprecated
    public void displayImage(final String url, ImageView iv) {
        displayImageInt(null, url, iv, null, null, null);
    }

    @Deprecated
    private void displayImageInt(final Activity activity, final String url, final ImageView iv, final ImageLoadedListener listener, final DisplayImageOptions options, final ImageSize size) {
        if (Empty.is(url) || iv == null) {
            if (listener != null) listener.onCompleted(url, iv, null);
            return;
        }


        if (!allowCache || mDiskCache == null && mSdCardCache == null) {
            imageLoader.displayImage(url, new ImageViewAwareCompat(iv), options, size, listener, null);
            return;
        }

        File file = getFile(url);
        if (file != null) {
            imageLoader.displayImage("file:/" + file.getAbsolutePath(), new ImageViewAwareCompat(iv), options, size, listener, null);
        } else {
            // Without an Activity, the view's own context is used for the network check.
            boolean notAvail = activity == null ? NetworkUtil.isNetworkNotAvailable(iv.getContext()) : NetworkUtil.isNetworkNotAvailable(activity);
            if (notAvail) {
                downloadAddToQueue(url, new MediaCacheContentProviderAdapter() {
                    @Override
                    public void onCompleteNetwork(String url, File bitmapFile, boolean success) {
                        displayImageIntLoadedFromNet(activity, listener, iv, success, bitmapFile, options, size, url);
                    }
                }, PRIORITY_NORMAL);
                // When offline, the listener hears null now, and may be called again when the
                // queued download ends.
                if (listener != null) listener.onCompleted(url, iv, null);
            } else {
                resume();
                downloadAddToQueue(url, new MediaCacheContentProviderAdapter() {
                    @Override
                    public void onCompleteNetwork(String url, File bitmapFile, boolean success) {
                        displayImageIntLoadedFromNet(activity, listener, iv, success, bitmapFile, options, size, url);
                    }
                }, PRIORITY_HIGH);
            }

        }
    }

    @Deprecated
    private void displayImageIntLoadedFromNet(Activity activity, ImageLoadedListener listener, ImageView iv, boolean success, File bitmapFile, DisplayImageOptions options, ImageSize size, String url) {
        if (activity == null) {
            if (listener != null) {
                if (success && bitmapFile != null) {
                    listener.onCompletedFile(url, iv, bitmapFile.getAbsolutePath());
                } else {
                    listener.onCompletedFile(url, iv, null);
                }
            } else if (success && bitmapFile != null && iv != null) {
                // post() moves the display onto the view's UI thread, because this runs on a
                // download thread.
                iv.post(() -> imageLoader.displayImage("file:/" + bitmapFile.getAbsolutePath(), new ImageViewAwareCompat(iv), options, size, listener, null));
            }
        } else {
            activity.runOnUiThread(() -> {
                if (success && bitmapFile != null) {
                    imageLoader.displayImage("file:/" + bitmapFile.getAbsolutePath(), new ImageViewAwareCompat(iv), options, size, listener, null);
                } else {
                    if (listener != null) listener.onCompleted(null, null, null);
                }
            });
        }
    }

    /**
     * @param iv           shows the cached copy when the network is unavailable
     * @param webContainer webview that is displayed and loads the page when it is reachable
     */
    @Deprecated
    public void displayWebPage(final Activity activity, final String uri, final ImageView iv, final WebView webContainer, final FragmentAddCallback finishCallback) {
        // When offline, it shows the cached snapshot in iv and hides the WebView, or reports
        // onContentNotAvailable if there is no snapshot. When online, a HEAD check through
        // available() decides whether the WebView loads the page.
        if (activity == null || Empty.is(uri) || iv == null || webContainer == null) {
            return;
        }
        if (NetworkUtil.isNetworkNotAvailable(activity)) {
            //if network is unavailable, display the cache if there is
            File bitmapFile = getFile(uri);
            if (bitmapFile != null) {
                iv.setVisibility(View.VISIBLE);
                webContainer.setVisibility(View.GONE);
                imageLoader.displayImage("file:/" + bitmapFile.getAbsolutePath(), new ImageViewAwareCompat(iv));
                if (finishCallback != null) finishCallback.onContentVisible();
            } else {
                if (finishCallback != null) finishCallback.onContentNotAvailable(uri);
                return;
            }
        } else {
            available(activity, uri, new MediaCacheContentProviderAdapter() {
                @Override
                public void onCompleteNetwork(String downloadUrl, File imageResult, final boolean success) {
                    // Skips the UI work when the owning fragment is already stopped; a null
                    // callback or fragment counts as not stopped.
                    if (finishCallback == null || finishCallback.fragment == null || !finishCallback.fragment.mStopped) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    iv.setVisibility(View.GONE);
                                    webContainer.setVisibility(View.VISIBLE);
                                    webContainer.loadUrl(uri);
                                } else {
                                    if (finishCallback != null) {
                                        finishCallback.onContentNotAvailable(downloadUrl);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

    }





    /**
     * http head check uri for validity
     */
    public void available(Context context, String uri, MediaCacheContentProvider callback) {
        // The provider also serves as the OkHttp Callback of a HEAD request on
        // okHttpClientAvailCheck. Early failures call it with a null URL instead of the requested
        // one.
        if (NetworkUtil.isNetworkNotAvailable(context) || Empty.is(uri)) {
            callback.onCompleteNetwork(null, null, false);
            return;
        }
        Request request = getSafeRequest(uri, true);
        if (request == null) {
            callback.onCompleteNetwork(null, null, false);
            return;
        }
        okHttpClientAvailCheck.newCall(request).enqueue(callback);
    }

    /**
     * download a single file
     */
    public void checkAndDownload(String uri, MediaCacheContentProvider callback) {
        // Uses normal priority, so an already cached uri is reported at once from the cache
        // without any network.
        if (allowCache && !Empty.is(uri)) {
            downloadAddToQueue(uri, callback, PRIORITY_NORMAL);
        } else {
            callback.onCompleteNetwork(uri, null, false);
        }
    }

    /**
     * Stops all downloading. pause(false) keeps the thread, clients and stores, flushing the disk
     * cache and stopping the SD store, so resume() can carry on. pause(true) also quits the
     * download thread, drops mCallbacks and releases both stores. Registered callbacks are
     * cleared, so callers waiting on a queued download are not notified. A GET already handed to
     * OkHttp still completes through downloadUrlEnd().
     */
    public void pause(boolean destroy) {
        if (mDownloadStopAll != null) {
            mDownloadStopAll.set(true);
        }
        if (mDownloadQueue != null) {
            mDownloadQueue.clear();
        }
        if (mDownloadPriorityQueue != null) {
            mDownloadPriorityQueue.clear();
        }
        if (mDownloadHandler != null) {
            // Drops start messages not yet handled, so nothing new begins on the thread.
            mDownloadHandler.removeCallbacksAndMessages(null);
            if (destroy) {
                // Sent after the removal above, so the release message itself is not dropped.
                mDownloadHandler.sendEmptyMessage(MSG_RELEASE_HTTP);
                mDownloadHandler = null;
                mDownloadHandlerThread = null;
            }
        }
        if (mDownloadsInProgress != null) {
            mDownloadsInProgress.set(false);
        }
        if (mDownloadsPriorityInProgress != null) {
            mDownloadsPriorityInProgress.set(false);
        }
        if (mCallbacks != null) {
            mCallbacks.clear();

            if (destroy) {
                mCallbacks = null;
            }
        }

        if (mDiskCache != null) {
            if (destroy) {
                mDiskCache.stop();
                mDiskCache = null;
            } else {
                mDiskCache.flush();
            }
        }


        if (mSdCardCache != null) {
            if (destroy) {
                mSdCardCache.release();
                mSdCardCache = null;
            } else {
                mSdCardCache.stop();
            }

        }
    }

    /**
     * Does nothing while caching is disabled. It lets downloads start again and rebuilds any HTTP
     * parts released by pause(true). It neither restarts queued work, since pause() cleared both
     * queues, nor rebuilds the stores; init() and setSdCardEnabled() do that.
     */
    public void resume() {
        if (!allowCache) return;
        if (mDownloadQueue != null) {
            mDownloadStopAll.set(false);
        } else {
            mDownloadStopAll = new AtomicBoolean(false);
        }
        initHttp();
    }

    /**
     * put a downloaded item into cache
     *
     * @param uri
     * @param response
     * @return file if success
     */
    private File put(String uri, Response response) {
        if (!allowCache || Empty.is(uri) ) {
            return null;
        }
        File result;
        if (mDiskCache != null) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return null;
            }

            // Both stores get the same key, so the SD copy matches the disk entry.
            String key = DiskCache.key(uri);
            result = mDiskCache.put(uri, key, responseBody);
            if (result != null && mSdCardCache!= null) {
                mSdCardCache.put(key, result);
            }
            return result;

        } else {
            return null;
        }
    }

    /**
     * Saves an in-memory bitmap as a disk entry and copies it to the SD store. Nothing happens
     * without a disk cache.
     */
    public void put(String uri, Bitmap bitmap) {
        if (!allowCache || Empty.is(uri)) {
            return;
        }
        File result;
        if (mDiskCache != null) {

            String key = DiskCache.key(uri);
            result = mDiskCache.putBitmap(key, bitmap);
            if (result != null && mSdCardCache!= null) {
                mSdCardCache.put(key, result);
            }

        }
    }

    /**
     * Passes the key made by DiskCache.key() to whichever stores exist.
     */
    public void setLeastUsed(String uri) {
        if (!allowCache || Empty.is(uri)) {
            return;
        }
        if (mDiskCache != null || mSdCardCache != null) {

            String key = DiskCache.key(uri);
            if (mDiskCache != null) mDiskCache.setLeastUsed(key);
            if (mSdCardCache != null) mSdCardCache.setLeastUsed(key);
        }
    }

    /**
     * @param uri
     * @return false if not contained
     */
    public boolean contains(final String uri) {
        // A blank uri or a disabled cache gives false. Otherwise the SD store answers first and
        // the disk cache decides the rest.
        if (!allowCache) {
            return false;
        }


        if (Empty.is(uri)) {
            return false;
        }

        if (mSdCardCache != null || mDiskCache != null) {
            String key = DiskCache.key(uri);
            if (mSdCardCache != null && mSdCardCache.contains(key)) return true;
            if (mDiskCache != null) return mDiskCache.containsKey(key);
        }

        return false;
    }

    /**
     * Returns a new empty map when the cache is off or missing, so callers never get null.
     */
    public HashMap<String, Long> getAll() {
        if (allowCache && mDiskCache != null) {
            return mDiskCache.getAll();
        }

        return new HashMap<>();
    }

    /**
     * Reads the size limit of the disk cache's underlying cache object; returns 0 when that cache
     * is not available.
     */
    public Long getMaxSize() {
        if (allowCache && mDiskCache != null) {
            return mDiskCache.cache.getMaxSize();
        }

        return 0L;
    }

    public long size() throws IOException {
        if (allowCache && mDiskCache != null) {
            return mDiskCache.cache.size();
        }

        return 0;
    }


    /**
     * Clears a pending enable first, so a late diskCacheInitCompleted() cannot switch caching back
     * on, then tears everything down with pause(true).
     */
    public void stopUsingCache() {
        pendingEnableCache.set(false);
        allowCache = false;
        pause(true);
    }

    /**
     * Keeps allowCache false until diskCacheInitCompleted() runs, so no reads or writes reach a
     * disk cache still in its init. If a DiskCache already exists, init() calls it at once and
     * caching is on when this returns.
     */
    public void startUsingCache(Context context) {
        pendingEnableCache.set(true);
        allowCache = false;
        init(context, true);
    }

    /**
     * Only applies an enable requested by startUsingCache(); otherwise allowCache is left as it
     * is.
     */
    public void diskCacheInitCompleted() {
        if (pendingEnableCache.get()) {
            pendingEnableCache.set(false);
            allowCache = true;
        }
    }

    /**
     * Starts queue heads left waiting by the offline branch of downloadUrl() or
     * downloadPriorityUrl().
     */
    public void onNetworkConnected() {
        if (allowCache && okHttpClient != null) {
            if (!Empty.is(mDownloadPriorityQueue)) downloadPriorityUrlNext();
            if (!Empty.is(mDownloadQueue)) downloadUrlNext();
        }
    }

    //convenience method:

    /**
     * @param pl
     * @param callback
     * @return number of urls queued for download, -1 if nothing is downloaded
     */
    public int downloadPlaylist(Playlist pl, MediaCacheContentProvider callback) {
        // Only group-class playlists are prefetched. The audio URL, the presentation video and its
        // thumb, and each class video and its thumb are collected in a set, so a duplicate
        // downloads once. The return value is the set size, which is 0 when nothing was found. -1
        // means the cache is off, the playlist is null, or it has another type.
        if (!allowCache) return -1;
        if (pl == null) return -1;
        if (pl.playlist_type != PlaylistType.groupClass) return -1;

        HashSet<String> set = new HashSet<>();
        if (pl.media != null && pl.media.audio != null) {
            String url = pl.media.audio.getUrl();
            if (!Empty.is(url)) {
                set.add(url);
            }
        }

        if (pl.class_presentation_video != null) {
            String thumb = pl.class_presentation_video.getThumb();
            if (!Empty.is(thumb)) {
                set.add(thumb);
            }
            String vurl = pl.class_presentation_video.getUrl();
            if (!Empty.is(vurl)) {
                set.add(vurl);
            }
        }

        if (pl.class_items != null) {
            for (PlaylistClassItem item : pl.class_items) {
                if (item != null && !Empty.is(item.videos)) {
                    for (PlaylistMedia video : item.videos) {
                        if (video == null) continue;

                        String thumb = video.getThumb();
                        if (!Empty.is(thumb)) {
                            set.add(thumb);
                        }
                        String url = video.getUrl();
                        if (!Empty.is(url)) {
                            set.add(url);
                        }
                    }
                }
            }
        }
        // Each URL is queued at high priority, so a cached file is checked with HEAD instead of
        // being skipped.
        startLoadingUrls(set, callback);
        return set.size();
    }

    /**
     * Goes straight to downloadAddToQueueInt(), without the checks of downloadAddToQueue().
     * resume() runs first so okHttpClient exists when caching is allowed. The same callback is
     * registered under every URL, so it fires once for each URL whose download ends.
     */
    public void startLoadingUrls(Set<String> set, MediaCacheContentProvider callback) {
        if (set.isEmpty()) return;
        resume();
        for (String url : set) {
            downloadAddToQueueInt(url, callback, PRIORITY_HIGH);
        }
    }


    public void setSdCardEnabled(boolean enabled){
        // Creates or releases the SD store at once; the preference read in the constructor is not
        // touched here.
        allowSdCard = enabled;
        if (allowSdCard) {
            if (mSdCardCache == null) mSdCardCache = new SdCardCache(mContext);
        } else {
            if (mSdCardCache != null) {
                mSdCardCache.release();
                mSdCardCache = null;
            }
        }
    }

    /**
     * builds a GET or HEAD request
     *
     * @return null if the url is invalid
     */
    public static Request getSafeRequest(String url, boolean head) {
        // OkHttp's Request.Builder.url() throws when it cannot parse the URL, for example one
        // without an http or https scheme, and a null url also throws. Either case returns null,
        // so callers end the download as a failure.
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (head) {
                return builder.head().build();
            }
            return builder.build();
        } catch (Exception e) {
            L.e(TAG, e, "Incorrect Url: " + url);
            return null;
        }
    }

}
