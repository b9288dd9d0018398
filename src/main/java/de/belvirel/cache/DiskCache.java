/*
 * Wraps a DiskLruCache stored in the app's individual cache directory, keying every entry by the
 * hex MD5 of its URL. The constructor starts a HandlerThread, and init posts MSG_INIT to it so the
 * cache loads off the caller's thread. Afterwards it notifies MediaCache and posts
 * DiskCacheInitCompleted on the EventBus. Downloaded bodies are streamed into an editor and
 * committed, while bitmaps are compressed to JPEG. Lookups return a file only when it exists and
 * is non-empty. stop deletes the cache contents and quits the thread.
 */
package de.belvirel.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.nostra13.universalimageloader.utils.IoUtils;

import de.belvirel.events.DiskCacheInitCompleted;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;

public class DiskCache {
    public final static String TAG = "DBG.DiskCache";
    public final static boolean DEBUG = false;
    public final static boolean DEBUG_DETAIL = false;
    /**
     * Buffer size for the stream that bitmap compression writes into.
     */
    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb

    private static final String THREAD_DISK_CACHE = "cache-main";

    private long time = System.nanoTime();

    public DiskLruCache cache;

    public DiskCache(Context context) {
        File cacheDir = CacheUtils.getIndividualCacheDirectory(context);
        this.cache = new DiskLruCache(cacheDir);

        //startup thread
        HandlerThread thread = new HandlerThread(THREAD_DISK_CACHE);
        // The thread's looper serves only DiskCacheHandler and keeps running until release quits
        // it.
        thread.start();

        this.mThreadHandler = new DiskCacheHandler(thread.getLooper());
    }

    /**
     * Runs on the cache thread and handles only MSG_INIT; other message codes are ignored.
     */
    private class DiskCacheHandler extends Handler {

        public static final int MSG_INIT = 0;

        public DiskCacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_INIT:
                    if (cache != null) cache.init();
                    // MediaCache and EventBus subscribers are notified even when cache is null and
                    // no load took place.
                    MediaCache.getInstance().diskCacheInitCompleted();
                    EventBus.getDefault().post(new DiskCacheInitCompleted());
                    break;
            }
        }

        public void release(){
            // Drops pending messages first, so an init that is still queued never runs after
            // release.
            removeCallbacksAndMessages(null);
            getLooper().quit();
        }
    }
    private DiskCacheHandler mThreadHandler;

    public void init() {

        if(mThreadHandler == null)
            return;

        // Returns at once; completion is signalled by the DiskCacheInitCompleted event.
        mThreadHandler.sendEmptyMessage(DiskCacheHandler.MSG_INIT);
    }

    public File getFile(String url) {
        return getFileByKey(key(url));
    }

    private File getFileByKey(String key) {
        // Null on an empty key, a missing snapshot, a missing or zero-length file, or an
        // IOException.
        if (Empty.is(key)) return null;
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) return null;
            File result = snapshot.getFile();
            if (result.exists() && result.length() > 0) return result;
        } catch (IOException ignored) {
        }
        return null;
    }

    File putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return null;
        DiskLruCache.Editor editor = null;
        try {
            // Uses the bitmap's in-memory size as the space estimate for the compressed file.
            long allocationByteCount = bitmap.getAllocationByteCount();
            cache.checkFreeSpace(allocationByteCount);
            editor = cache.edit(key);
            if (editor == null)
                return null;

            boolean compressed = false;
            OutputStream os = editor.newOutputStream();
            if (os != null) {
                BufferedOutputStream bos = new BufferedOutputStream(os, DEFAULT_BUFFER_SIZE);
                try {
                    // JPEG at quality 90; if compress returns false or no stream was opened, the
                    // edit is aborted instead of committed.
                    compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                } finally {
                    IoUtils.closeSilently(bos);
                }
            }

            if (compressed) {
                editor.commit();
                return null;
            } else {
                abortQuietly(editor);
            }
        } catch (IOException e) {
            abortQuietly(editor);
        }
        return null;
    }

    /**
     * Put file from data to disk cache
     *
     * @param key - cache instance identifier
     * @return cached file, or null if it could not be stored
     */
    File put(String baseUrl, String key, ResponseBody body) {
        if (Empty.is(key)) return null;

        DiskLruCache.Editor editor = null;
        BufferedSink sink = null;
        try {
            // OkHttp reports -1 here when the response carries no length.
            long contentLength = body.contentLength();
            cache.checkFreeSpace(contentLength);
            editor = cache.edit(key);
            if (editor == null)
                return null;

            // The sink is closed before commit so every byte is flushed to the editor's file.
            sink = Okio.buffer(Okio.sink(editor.newFile()));
            sink.writeAll(body.source());
            sink.close();
            body.close();

            editor.commit();

            // Falls back to a snapshot lookup when the editor has no clean file.
            File result = editor.getCleanFile();
            if (result == null) {
                result = getFileByKey(key);
            }
            if (result != null && result.exists()) {
                return result;
            }
        } catch (IOException ignored) {
            // On an IOException the sink is closed and the edit aborted, so a partly written entry
            // is not committed.
            IoUtils.closeSilently(sink);
            abortQuietly(editor);
        } finally {
            // Closes the body on every path, including the early return when no editor is
            // available.
            if (body != null) {
                body.close();
            }
        }
        return null;
    }

    public boolean contains(String url) {
        return containsKey(key(url));
    }

    public boolean containsKey(String key) {
        if (Empty.is(key)) return false;
        try {
            // Any exception is logged and reported as absent.
            return cache.contains(key);
        } catch (Exception e) {
            L.e(TAG, e, "contains");
            return false;
        }
    }

    /**
     * Move item to tail of LRU structure to be actual longer
     *
     * @param key - file name
     */
    public void setLeastUsed(String key) {
        if (Empty.is(key)) return;
        try {
            cache.setLeastUsed(key);
        } catch (IOException e) {
            L.e(TAG, e, "setLeastUsed");
        }
    }

    /**
     * Swallows IllegalStateException and IOException so error paths can abort without throwing
     * again.
     */
    private void abortQuietly(DiskLruCache.Editor editor) {
        if (editor != null) {
            try {
                editor.abort();
            } catch (IllegalStateException | IOException ignored) {
            }
        }
    }

    public void flush() {
        try {
            // Skipped once the cache is closed.
            if (cache != null && !cache.isClosed()) cache.flush();
        } catch (IOException e) {
            L.e(TAG, e, "flush");
        }
    }

    public HashMap<String, Long> getAll() {
        try {
            return cache.getAll();
        } catch (IOException e) {
            L.e(TAG, e, "getAll");
            // Callers get null, not an empty map, when reading fails.
            return null;
        }
    }

    public void stop() {
        try {
            if (cache != null && !cache.isClosed()) {
                // Contents are deleted before release; the handler thread is quit only while the
                // cache is still open.
                cache.delete();
                cache.release();
                if (mThreadHandler != null){
                    mThreadHandler.release();
                }
            }
        } catch (IOException e) {
            L.e(TAG, e, "stop");
        }
    }

    /**
     * Hex MD5 hash of the url, used as cache key
     * @param fileUrl - file url
     * @return hex MD5 hash, or null if url is null
     */
    public static String key(String fileUrl) {
        if (fileUrl == null) return null;
        // Example: any URL maps to a 32-character lowercase hex string, because MD5 produces 16
        // bytes, each written as two hex digits.
        return ByteString.encodeUtf8(fileUrl).md5().hex();
    }
}
