package de.lorletec.common.utils;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;

public class ProcessUtils {

    /**
     * The name of the current process, e.g. "de.belvirel" or "de.belvirel:phoenix". From API 28
     * the framework reports it; before that it is read from /proc/self/cmdline.
     *
     * @return the name, or null when it cannot be read
     */
    public static String getMyProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[256];
            int len = in.read(buffer);
            if (len <= 0) {
                return null;
            }
            // the command line is NUL-terminated (and NUL-padded)
            int end = 0;
            while (end < len && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end).trim();
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils.closeSilently(in);
        }
    }
}
