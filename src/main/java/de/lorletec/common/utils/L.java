package de.lorletec.common.utils;

import android.util.Log;

/**
 * The project logger: static calls that write to the Android log. Errors also go to the crash
 * log (CrashUtils), as a "E:tag:msg" line and, when a throwable is given, as a recorded
 * exception.
 */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, Throwable t, String msg) {
        Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        e(tag, null, msg);
    }

    public static void e(String tag, Throwable t, String msg) {
        Log.e(tag, msg, t);
        CrashUtils.crashLog("E:" + tag + ":" + msg);
        CrashUtils.crashLog(t);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * Called on logoff. L holds no writer, buffer or thread of its own (everything goes straight
     * to the Android log and the crash log), so there is nothing to free.
     */
    public static void release() {
    }
}
