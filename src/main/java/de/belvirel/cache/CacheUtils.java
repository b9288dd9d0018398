package de.belvirel.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import de.lorletec.common.utils.L;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CacheUtils {


    private final static String TAG = "DBG.CacheUtils";

    private final static boolean DEBUG = false;

    // Max percent of media storage volume dedicated for disk cache
    public static final float MAX_DISK_CACHE_SIZE = 0.7f;
    // Min size of disk cache in bytes
    private static final float MIN_DISK_CACHE_SIZE = 10 * 1024 * 1024;  // 10 Mb

    public static final String THREAD_NAME_SERVICE = "cache-svc";
    public static final String THREAD_NAME_DOWNLOADER = "cache-dl";
    public static final String THREAD_NAME_DISK = "cache-journal";

    private final static String CACHE_DIR_NAME = "ds-media-cache";

    /**
     * Evaluate normal disk cache size
     *
     * @return cache size
     */
    public static long estimateDiskCacheSize(long disk) {
        // 70% of the given size, but never below 10 MB. Example: 1,000,000,000 bytes gives
        // 700,000,000. 8,388,608 bytes gives 5,872,025, so the floor of 10,485,760 wins. A -1 from
        // getTotalSpaceInDir also yields 10 MB.
        return Math.max((long) (MAX_DISK_CACHE_SIZE * disk), (long) (MIN_DISK_CACHE_SIZE));
    }

    /**
     * @return Application cache directory
     */
    public static File getIndividualCacheDirectory(Context context) {
        File appCacheDir = getCacheDirectory(context, true);

        //Create directory
        File individualCacheDir = new File(appCacheDir, CACHE_DIR_NAME);
        // If the subdirectory can't be created, the parent cache dir is returned instead, so
        // callers always get some directory.
        if (!individualCacheDir.exists()) {
            if (!individualCacheDir.mkdir()) {
                individualCacheDir = appCacheDir;
            }
        }
        return individualCacheDir;
    }

    /**
     * Returns application cache directory. Cache directory will be on external storage
     * if it is "mounted".<br />
     * If there is no external storage or it is not mounted then device storage will be
     * used. <br />
     *
     * @return Cache {@link File directory}.
     */
    public static File getCacheDirectory(final Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        try {
            // Some environments throw here instead of returning a state; an empty state counts as
            // not mounted.
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException | IncompatibleClassChangeError e) {
            externalStorageState = "";
        }
        // External storage is used only when mounted and preferred; otherwise, or when its
        // creation fails, internal cache is used.
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            appCacheDir = getExternalCacheDir(context);
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            // Last-resort fixed path; nothing here creates it or checks that it exists.
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            L.w(TAG, "Can't define system cache directory! '" + cacheDirPath + "' will be used.");
            appCacheDir = new File(cacheDirPath);
        }

        return appCacheDir;
    }

    public static long getTotalSpaceInIndividualDir(Context context) {
        File dir = getIndividualCacheDirectory(context);
        return getTotalSpaceInDir(dir);
    }

    public static long getTotalSpaceInDir(File dir) {
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Whole volume capacity in bytes, e.g. 1,000,000 blocks × 4096 = 4,096,000,000. StatFs
            // throws IllegalArgumentException for a bad path, which gives -1.
            return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "getTotalSpaceInDir:");
            return -1;
        }
    }

    public static long getFreeSpaceInDir(File dir) {
        long result = -1;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Counts only blocks available to the app, so it can be below total free space; -1 if
            // StatFs rejects the path.
            result = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "getFreeSpaceInDir:");

        }
        return result;
    }

    private static File getExternalCacheDir(Context context) {
        // Placed under the app's external files directory, in a "cache" subfolder.
        File appCacheDir = new File(context.getExternalFilesDir(null), "cache");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                L.w(TAG, "Unable to create external cache directory");
                return null;
            }
            try {
                // The .nomedia marker keeps the media scanner from indexing cached images and
                // videos. It is only written when the directory is first created.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                L.i(TAG, "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }

    private static boolean hasExternalStoragePermission(Context context) {
        int perm = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a new {@link java.util.concurrent.ThreadPoolExecutor} using the
     * provided values.
     *
     * @param minNumThreads         the minimum number of threads to keep in the pool, even
     *                              if they are idle.
     * @param maxNumThreads         the maximum number of threads to allow in the pool.
     * @param keepAliveTimeInSecs   when the number of threads is greater than
     *                              the core, this is the maximum time that excess idle threads
     *                              will wait for new tasks before terminating.
     * @param threadFactoryName     the name of the threads created for the pool
     * @param isDaemon              {@code true} if the pool only creates daemon threads,
     *                              {@code false} otherwise.
     * @return a new {@code ThreadPoolExecutor} with the given configuration.
     */
    public static ThreadPoolExecutor createExecutor(int minNumThreads, int maxNumThreads,
                                                     long keepAliveTimeInSecs,
                                                     String threadFactoryName,
                                                     boolean isDaemon) {
        // Create an executor that starts up threads when needed, but shuts them down if
        // they haven't been used for a while.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxNumThreads, maxNumThreads,
                keepAliveTimeInSecs, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                threadFactory(threadFactoryName, isDaemon));
        if (minNumThreads < maxNumThreads && keepAliveTimeInSecs > 0) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }


    /**
     * Every thread from this factory gets the same name. Daemon threads don't keep the JVM alive
     * on exit.
     */
    private static ThreadFactory threadFactory(final String name,
                                              final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread result = new Thread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }
}
