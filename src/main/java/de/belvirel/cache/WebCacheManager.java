/*
 * Renders queued web pages one at a time in a dedicated WebView and stores a screenshot of each in
 * MediaCache. WebCacheLoadEvent blocks arrive through an EventBus subscriber on the main thread
 * and are queued. cacheNextUrl takes a block when none is active, asks MediaCache whether the URL
 * is available, and loads it into the WebView. After the page finishes and a fixed delay passes,
 * CacheAndNext draws the view into a bitmap, marks the block's media rows cached on a
 * single-thread executor, posts a progress event and starts the next block. The cacheIsInProgress
 * flag keeps at most one block active at a time.
 */
package de.belvirel.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.belvirel.database.AppDatabase;
import de.belvirel.database.MediaDao;
import de.belvirel.database.model.MediaDB;
import de.belvirel.events.PlaylistDownloadProgressEvent;
import de.belvirel.events.WebCacheClearEvent;
import de.belvirel.events.WebCacheLoadEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.helper.WebUtils;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.utils.L;
import de.lorletec.common.view.WebViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;

//Webcache manager, loads queued web urls one at a time, skipping urls already queued
public class WebCacheManager {

    private static final boolean DEBUG = false;
    public static final String TAG = "DBG.WebCacheManager";
    /**
     * Delay in milliseconds after onPageFinished before the capture.
     */
    public static final int WEB_CACHE_DELAY_MILLIS = 3000;
    /**
     * Bound to the constructing thread's looper. Runs the delayed CacheAndNext runnables.
     */
    private final Handler handler = new Handler();
    private final ConcurrentLinkedQueue<CacheItemsBlock> cacheUrlsQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean cacheIsInProgress = new AtomicBoolean(false);
    private ExecutorService mThreadPoolExecutor = Executors.newSingleThreadExecutor();
    private WebView cacheWebView;
    private Preferences preferences;
    private Object cacheSubscriber;
    private MediaCacheContentProviderAdapter callback;
    /**
     * URL of the block being loaded. The shared callback and onPageFinished read it when they run,
     * rather than capturing it.
     */
    private String mUrl;
    private Activity mActivity;
    private CacheItemsBlock currentCacheBlock;

    public WebCacheManager(Activity activity, WebView webView, Preferences preferences) {
        this.cacheWebView = webView;
        this.preferences = preferences;
        this.mActivity = activity;

        setupWebView();
        cacheSubscriber = new Object() {
            @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
            public void onWebCacheClearEvent(WebCacheClearEvent event) {
                // Only queued blocks are dropped. A block already loading finishes normally.
                cacheUrlsQueue.clear();

                if (cacheWebView == null) {
                    // Without a WebView, a temporary one is created just to clear the cache, which
                    // all of the app's WebViews share.
                    WebViewCompat webView = new WebViewCompat(mActivity);
                    webView.clearCache(true);
                } else {
                    cacheWebView.clearCache(true);
                }
            }

            @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
            public void onCacheWebPageEvent(WebCacheLoadEvent event) {
                String url = event.cacheBlock.url;
                // Only queued blocks are compared. The block currently loading has already left
                // the queue, so its URL can be queued again.
                for (CacheItemsBlock cacheItemsBlock : cacheUrlsQueue) {
                    if (cacheItemsBlock.url.equals(url)) {
                        return;
                    }
                }
                cacheUrlsQueue.add(event.cacheBlock);
                cacheNextUrl();
            }
        };

        EventBus.getDefault().register(cacheSubscriber);
    }

    private void cacheNextUrl() {

        if (cacheIsInProgress.get()) {
            return;
        }
        // The flag is set before polling, so a call made while a block is active returns at once.
        // It is reset if the queue turns out to be empty.
        cacheIsInProgress.set(true);
        currentCacheBlock = cacheUrlsQueue.poll();
        if (currentCacheBlock == null) {
            cacheIsInProgress.set(false);
            return;
        }
        mUrl = currentCacheBlock.url;

        // One callback is created lazily and reused for every block. It reads mUrl when invoked,
        // so it always refers to the current block.
        if (callback == null) {
            callback = new MediaCacheContentProviderAdapter() {
                @Override
                public void onCompleteNetwork(String url, File toCache, boolean success) {
                    // On success the capture waits for onPageFinished. On failure CacheAndNext
                    // runs without a capture but still updates the media rows, posts progress and
                    // advances the queue.
                    if (success) {
                        //load the url in the webview
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // loadUrl runs on the UI thread. The activity is rechecked
                                    // because it may finish or be released before this runnable
                                    // runs.
                                    if (mActivity != null && !mActivity.isFinishing()) {
                                        cacheWebView.loadUrl(mUrl);
                                    }
                                }
                            });
                        }
                    } else {
                        //not available, continue without rendering in webview
                        handler.post(new CacheAndNext(mUrl, false));
                    }
                }
            };
        }

        MediaCache.getInstance().available(mActivity, mUrl, callback);
    }

    private void setupWebView() {
        WebUtils.setDefaultWebViewSettings(mActivity, cacheWebView);
        // Pages rendered for capture cannot start media playback on their own.
        cacheWebView.getSettings().setMediaPlaybackRequiresUserGesture(true);

        cacheWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //wait before capturing the page
                handler.removeCallbacksAndMessages(null);
                // Pending callbacks are cleared first, so repeated onPageFinished calls for one
                // load restart the 3000 ms delay and only one capture runs per page.
                handler.postDelayed(new CacheAndNext(mUrl, true), WEB_CACHE_DELAY_MILLIS);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Pages with SSL errors are not loaded.
                handler.cancel();
            }
        });
    }

    private void loadNextPage() {
        cacheIsInProgress.set(false);
        cacheNextUrl();
    }

    public void release() {
        // Clearing the activity first makes pending UI runnables and later callbacks skip loadUrl.
        mActivity = null;
        handler.removeCallbacksAndMessages(null);
        if (cacheSubscriber == null) {
            return;
        }
        if (callback != null) {
            callback.release();
            callback = null;
        }
        // After shutdown, CacheAndNext skips the database update because it checks isShutdown.
        mThreadPoolExecutor.shutdown();

        EventBus.getDefault().unregister(cacheSubscriber);
    }

    public static void saveCachedBitmap(WebView webView, String url) {
        // A view with zero width or height has not been laid out, so nothing is drawn or saved.
        if (webView != null && webView.getWidth() != 0 && webView.getHeight() != 0) {
            Bitmap bitmap = null;
            try {
                // ARGB_8888 takes 4 bytes per pixel, so 1080x1920 needs 8,294,400 bytes.
                // Allocation errors are caught below as Throwable.
                bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);//draw on canvas once the pages are loaded
                MediaCache.getInstance().put(url, bitmap);//store bitmap
            } catch (Throwable e) {
                L.e(TAG, e, "saveCachedBitmap: " + url);
            } finally {
                if (bitmap != null) {
                    // The bitmap is recycled as soon as put returns, so put must finish reading
                    // its pixels by then.
                    bitmap.recycle();
                }
            }
        }
    }

    public class CacheAndNext implements Runnable {
        private String url;
        private boolean success;

        public CacheAndNext(String url, boolean success) {
            this.url = url;
            this.success = success;
        }

        @Override
        public void run() {
            if (success) {//save image
                WebCacheManager.saveCachedBitmap(cacheWebView, url);
            }
            // The database update runs on the single-thread executor, so updates for successive
            // blocks run one after another.
            if (currentCacheBlock != null) {
                if (mThreadPoolExecutor == null) {
                    mThreadPoolExecutor = Executors.newSingleThreadExecutor();
                }

                if (!mThreadPoolExecutor.isShutdown()) {
                    mThreadPoolExecutor.execute(new SetMediaDBCached(currentCacheBlock.mediaDBList));
                }
            }
            EventBus.getDefault().post(new PlaylistDownloadProgressEvent());
            // Clears the in-progress flag and starts the next queued block.
            loadNextPage();
        }
    }

    private static class SetMediaDBCached implements Runnable {
        private ArrayList<MediaDB> mediaDBList;

        private SetMediaDBCached(ArrayList<MediaDB> mediaDBList) {
            // Copied, so the update works on the list as it stood when the block finished.
            this.mediaDBList = new ArrayList<>(mediaDBList);
        }

        @Override
        public void run() {
            MediaDao mediaDao = AppDatabase.getInstance().mediaDao();
            // One timestamp is shared by every row of the block.
            Date now = LocalDateTime.now().toDate();
            for (MediaDB mediaDB : mediaDBList) {
                mediaDB.setDateCached(now);
                mediaDao.update(mediaDB);
            }
        }
    }
}
