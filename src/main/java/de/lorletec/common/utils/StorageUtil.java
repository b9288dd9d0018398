package de.lorletec.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class StorageUtil {

    /**
     * The app's own directories on removable storage (SD cards), e.g.
     * "/storage/1A2B-3C4D/Android/data/&lt;package&gt;/files". They need no storage permission.
     * Volumes that are not mounted are left out.
     *
     * @return the paths, empty when no SD card is present
     */
    public static Set<String> getStorageDirectories(Context context) {
        Set<String> dirs = new LinkedHashSet<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            try {
                if (Environment.isExternalStorageRemovable(dir)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    dirs.add(dir.getAbsolutePath());
                }
            } catch (IllegalArgumentException ignore) {
                // not a storage volume the system knows about
            }
        }
        return dirs;
    }
}
