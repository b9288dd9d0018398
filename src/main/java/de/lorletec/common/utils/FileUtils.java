package de.lorletec.common.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "DBG.FileUtils";

    /**
     * The app's external cache dir, or its internal cache dir when there is no external storage,
     * plus the optional sub folder, which is created if missing.
     *
     * @return the directory, or null when it cannot be created
     */
    public static File getTempDir(Context context, String subDir) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!Empty.is(subDir)) {
            dir = new File(dir, subDir);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            L.w(TAG, "getTempDir: cannot create " + dir);
            return null;
        }
        return dir;
    }

    /**
     * The file with this name in the temp dir. The file itself is not created, so callers can
     * check whether it already exists.
     *
     * @return the file, or null when the temp dir is not available
     */
    public static File createTmpFile(Context context, String fileName) {
        File dir = getTempDir(context, null);
        return dir == null ? null : new File(dir, fileName);
    }

    /**
     * Creates a new, empty file with a unique name, e.g. "logcat123456.txt", in the sub folder of
     * the temp dir.
     *
     * @return the file, or null when it cannot be created
     */
    public static File createTmpFile(Context context, String prefix, String suffix, String subDir) {
        File dir = getTempDir(context, subDir);
        if (dir == null) {
            return null;
        }
        try {
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            L.e(TAG, e, "createTmpFile");
            return null;
        }
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
