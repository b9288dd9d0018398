/*
 * Rotates the app's logcat file and can restart capture into it. An existing log is copied to a
 * file named with a timestamp and then deleted. When start is true, the log buffer is cleared and
 * logcat is told to write to the file, both through a root shell.
 */
package de.belvirel.helper;

import android.content.Context;
import android.util.Log;

import de.lorletec.common.utils.FileUtils;
import de.lorletec.common.utils.Shell;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logcat {


    private static final boolean DEBUG = true;
    private static final String TAG = "DBG.Logcat";

    public static void logToFile(Context context, boolean start) {
        final String logFilename = "logcat.txt";

        File logFile = FileUtils.createTmpFile(context, logFilename);
        if (logFile == null) {
            if (DEBUG) Log.d(TAG, "logcat_to_file error creating");
            return;
        }
        if (DEBUG) Log.d(TAG, "logcat_to_file: " + logFile.getAbsolutePath());

        // speichere alte logdatei mit datum
        if (logFile.exists()) {
            if (DEBUG) Log.d(TAG, "logcat_to_file.logFile.exists()");
            // The timestamp holds day, month, hour, minute and second but no year.
            File fileName = FileUtils.createTmpFile(context, "logcat_"
                    + new SimpleDateFormat("dd_MM_HH_mm_ss").format(new Date()) + ".txt");
            if (fileName != null) {
                try {
                    // If the copy throws, the delete is skipped, so the old log stays under its
                    // plain name.
                    org.apache.commons.io.FileUtils.copyFile(logFile, fileName, false);
                    org.apache.commons.io.FileUtils.deleteQuietly(logFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (start) {
            if (DEBUG) Log.d(TAG, "logToFile: clear");
            Shell.execSu("logcat -c ");

            if (DEBUG) Log.d(TAG, "logToFile: start");
            Shell.execSu("logcat -f " + logFile.getAbsolutePath());
        }
    }

}
