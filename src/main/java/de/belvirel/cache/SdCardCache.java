/*
 * Mirrors files into a directory on the first external storage volume. Copies, evictions and
 * bookkeeping all run on one background looper thread. put queues a copy message unless the key is
 * already pending. The handler copies the file, first evicting entries listed in a database
 * journal until the file fits, and records each cached key and size in that journal. A shared set
 * of in-progress keys makes get and contains report a file as absent until its copy finishes. When
 * no storage directory exists, no handler is created and put does nothing.
 */
package de.belvirel.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import de.belvirel.database.AppDatabase;
import de.belvirel.database.SdCardJournal;
import de.belvirel.database.SdCardJournalDao;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Disk cache on external storage, copying files on a {@link HandlerThread}.
 */
public class SdCardCache {

    private static final String TAG = "DBG.SdCardCache";
    private static final boolean DEBUG = false;

    private SdCacheHandler mHandler;
    /**
     * Keys that are queued or being copied. Both caller threads and the handler thread write it,
     * hence the synchronized backing map. Every exit path of the handler's put removes its key
     * again.
     */
    private Set<String> mFilesInProgress = Collections.newSetFromMap(Collections.synchronizedMap(new HashMap<String, Boolean>()));
    /**
     * Stays null if no storage directory is found.
     */
    private File root;

    public SdCardCache(Context context) {
        Set<String> dirs = StorageUtil.getStorageDirectories(context);

        if (Empty.is(dirs)) {
            return;
        }

        // Only the first storage directory returned is used. It is set before the handler, whose
        // init message reads it.
        root = new File(dirs.iterator().next());

        // init
        HandlerThread mHandlerThread = new HandlerThread("sd-cache");
        mHandlerThread.start();
        // Creating the handler enqueues MSG_INIT at once. The looper handles messages in order, so
        // init runs before any MSG_PUT.
        mHandler = new SdCacheHandler(mHandlerThread.getLooper());
    }

    public void setLeastUsed(String key) {
    }

    public void put(String key, final File file) {
        if (mHandler == null) {
            return;
        }

        // A key already pending is ignored, so repeated puts of the same file queue only one copy.
        if (mFilesInProgress.contains(key)) {
            return;
        }

        mFilesInProgress.add(key);
        mHandler.put(key, file);
    }

    /**
     * get file if already cached
     */
    public File get(String url) {
        // Lookup by URL goes through DiskCache.key, while put and contains take the key directly.
        String key = DiskCache.key(url);
        // A key still in progress is reported as not cached, even if part of its file is already
        // on disk.
        if (mFilesInProgress.contains(key)) {
            return null;
        }

        File res = new File(root, key);
        if (!res.exists()) {
            return null;
        }

        return res;
    }

    public void release() {
        if (mHandler != null) {
            // Pending messages are dropped first, then quitSafely ends the looper thread. The null
            // handler turns later put calls into no-ops.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
    }

    /**
     * Checks if file is already cached
     */
    public boolean contains(String key) {
        if (Empty.is(key)) {
            return false;
        }

        if (mFilesInProgress.contains(key)) {
            return false;
        }

        File res = new File(root, key);
        return res.exists();
    }

    /**
     * Pending copies are dropped. Their keys leave the in-progress set once a copy already running
     * has finished, so they can be cached again.
     */
    public void stop() {
        if (mHandler == null) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        // The snapshot is taken now, so keys added after stop stay in progress.
        final List<String> dropped = Arrays.asList(mFilesInProgress.toArray(new String[0]));
        mHandler.post(() -> mFilesInProgress.removeAll(dropped));
    }

    private static class SdCacheHandlerMsg {
        String key;
        File file;


        public SdCacheHandlerMsg(String key, File file) {
            this.key = key;
            this.file = file;
        }
    }

    private class SdCacheHandler extends Handler {
        public static final int MSG_INIT = 0;
        public static final int MSG_PUT = SdCacheHandler.MSG_INIT + 1;
        private SdCardJournalDao journal;
        /**
         * Estimated free bytes. rebuildJournal reads it from StatFs; after that it is adjusted
         * locally on each copy or eviction rather than queried again.
         */
        private long mFreeBytes;

        public SdCacheHandler(Looper looper) {
            super(looper);
            this.sendEmptyMessage(MSG_INIT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    init();
                    break;
                case MSG_PUT:
                    SdCacheHandlerMsg m = (SdCacheHandlerMsg) msg.obj;
                    put(m);
                    break;
            }
        }

        private void init() {
            journal = AppDatabase.getInstance().sdCardJournal();
            rebuildJournal();
        }

        private void put(SdCacheHandlerMsg m) {
            // Runs on the handler thread. m.file is the source and to is its copy under root,
            // named by the key.
            File to = new File(root, m.key);

            long length = m.file.length();
            if (to.exists()) {
                // A same-size existing file counts as cached. For example, a 4096-byte source and
                // a 4096-byte copy skip the copy and only refresh the journal entry.
                if (to.length() == length) {
                    // file is already cached
                    mFilesInProgress.remove(m.key);

                    journal.upsert(m.key, length);
                    return;
                }

                // size differs -> delete cached file
                if (!to.delete()) {
                    // If the stale copy cannot be deleted, the put is abandoned and its journal
                    // entry dropped.
                    mFilesInProgress.remove(m.key);
                    journal.delete(m.key);
                    return;
                }
            }


            // make sure we have enough space
            if (!ensureHadFreeSpace(length)) {
                mFilesInProgress.remove(m.key);
                return;
            }

            try {
                // false means the copy does not keep the source's modification time.
                FileUtils.copyFile(m.file, to, false);
            } catch (IOException e) {
                e.printStackTrace();

                // The partial copy is removed so it is not later taken for a cached file.
                FileUtils.deleteQuietly(to);
                mFilesInProgress.remove(m.key);
                journal.delete(m.key);
                return;
            }

            mFilesInProgress.remove(m.key);

            // Keeps the free-space estimate current without another StatFs call.
            mFreeBytes -= length;
            journal.upsert(m.key, length);
        }

        private void updateFreeSize() {
            mFreeBytes = new StatFs(root.getAbsolutePath()).getAvailableBytes();
        }

        private boolean ensureHadFreeSpace(long toSize) {
            // The comparison is strict: with 500 free bytes, a 500-byte file still triggers
            // eviction.
            if (toSize < mFreeBytes) {
                return true;
            }

            // make space by removing the oldest items first
            boolean someFailed = false;
            // Entries are evicted in the order getAllOrdered returns them, stopping once the file
            // fits. Example: 300 free bytes and a 700-byte file; evicting entries of 250 and 200
            // bytes gives 750, which exceeds 700, so the loop stops after the second entry.
            for (SdCardJournal c : journal.getAllOrdered()) {
                File file = new File(root, c.name);
                if (!file.exists()) {
                    // A file already gone still adds its recorded size to the estimate.
                    mFreeBytes += c.size;
                } else {
                    if (file.delete()) {
                        mFreeBytes += c.size;
                    } else {
                        // An undeletable file frees nothing, but its journal entry is still
                        // removed. The rebuild below then reconciles journal and disk.
                        someFailed = true;
                    }
                    journal.delete(c.name);
                }

                if (toSize < mFreeBytes) {
                    break;
                }
            }

            if (someFailed) {
                rebuildJournal();
            }

            // false when even evicting the whole journal did not free enough space.
            return toSize < mFreeBytes;
        }


        private void rebuildJournal() {
            // Reconciles journal and directory. Entries whose file is missing are removed. Files
            // whose size differs from their entry are deleted together with the entry. Files on
            // disk without an entry are added with the current time. Free space is re-read from
            // StatFs at the end.
            List<SdCardJournal> allOrdered = journal.getAllOrdered();
            File[] list = root.listFiles();
            // Stays null when listFiles returns null, and then no new entries are added.
            HashSet<File> notInJournal = null;

            // init helper HashSet for easy lookup
            if (list != null) {
                notInJournal = new HashSet<>(list.length);
                Collections.addAll(notInJournal, list);
            }

            HashSet<String> toDelete = new HashSet<>();

            Iterator<SdCardJournal> journalIterator = allOrdered.iterator();
            while (journalIterator.hasNext()) {
                SdCardJournal c = journalIterator.next();
                File f = new File(root, c.name);

                if (f.exists()) {
                    if (f.length() != c.size) {
                        f.delete();
                        toDelete.add(c.name);
                    }

                    // file exists in both places
                    if (!Empty.is(notInJournal)) {
                        // Linear search by name. Each journal entry that has a file on disk
                        // removes its match, so only unjournalled files remain in the set.
                        for (Iterator<File> fileIterator = notInJournal.iterator(); fileIterator.hasNext(); ) {
                            File file = fileIterator.next();
                            if (file.getName().equals(c.name)) {
                                fileIterator.remove();
                                break;
                            }
                        }
                    }
                } else {
                    journalIterator.remove();
                    toDelete.add(c.name);
                }
            }

            // journal entries that are missing on disk or have a wrong size
            if (!Empty.is(toDelete)) {
                journal.removeList(toDelete);
            }

            if (!Empty.is(notInJournal)) {
                HashSet<SdCardJournal> sdCardJournals = new HashSet<>(notInJournal.size());
                // All newly found files share one timestamp.
                Date now = new Date();
                for (File f : notInJournal) {
                    sdCardJournals.add(new SdCardJournal(f.getName(), f.length(), now));
                }
                journal.insertList(sdCardJournals);
            }


            updateFreeSize();
        }

        public void release() {
            removeCallbacksAndMessages(null);
            getLooper().quit();
        }

        public void put(String key, File file) {
            // Queues the copy. handleMessage casts msg.obj back to SdCacheHandlerMsg.
            sendMessage(this.obtainMessage(MSG_PUT, new SdCacheHandlerMsg(key, file)));
        }
    }
}
