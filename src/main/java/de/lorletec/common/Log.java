/*
 * Keeps an in-memory, timestamped log for each instance, mirrors every line to android.util.Log
 * and pushes changes to an optional LogConsumer. Every e and d call goes through log(), which
 * formats the line with composeMessage, folds a repeat of the last line into a trailing "*", then
 * appends to or updates both the list and the consumer. setConsumer, clear and trimming send the
 * consumer a full copy of the list.
 */
package de.lorletec.common;

import de.belvirel.interfaces.LogConsumer;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.CrashUtils;
import de.lorletec.common.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Replacement of Android's Log
 */
public class Log {

    /**
     * Uses a 12-hour clock with no AM/PM marker, so the prefix is always 12 characters long, which
     * the repeat check in log() relies on.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS");
    private static final boolean DEBUG = true;
    private Vector<String> log;
    private String tag;
    private LogConsumer<String> consumer;

    public Log(String tag) {
        this.tag = tag;
    }

    public void e(String msg) {
        if (DEBUG) log("E", tag, msg, null);
    }

    public void e(String tag, String msg, Throwable t) {
        if (DEBUG) {
            // The message and the throwable go to the crash log before the normal list entry is
            // written.
            CrashUtils.crashLog("E:" + msg);
            CrashUtils.crashLog(t);
            log("E", tag, msg, t);
        }
    }

    public void d(String message) {
        if (DEBUG) log(null, tag, message, null);
    }

    public void d(String tag, String msg) {
        if (DEBUG) log(null, tag, msg, null);
    }

    private void log(String type, String tag, String msg, Throwable t) {
        if (t != null) {
            msg += "\n" + L.getStackTraceString(t);
        }
        String m = composeMessage(type, tag, msg);

        boolean merge = false;
        // The list is created on first use, so the first message never takes the merge path.
        if (log == null) {
            log = new Vector<>();
        } else if (log.size() > 0) {
            String previous = log.get(log.size() - 1);
            // skip the 12-char timestamp and mark repeated messages with "*" instead of adding them again
            if (previous.length() > 12 && m.length() > 12) {
                if (previous.endsWith("*")) previous = previous.substring(0, previous.length() - 1);
                // Example: "10:01:02.345:Net:fail" followed by "10:01:07.120:Net:fail" both leave
                // ":Net:fail", so the older line becomes "10:01:02.345:Net:fail*". Because the
                // star is stripped before comparing, any number of repeats keeps a single star.
                merge = Compare.equals(previous.substring(12), m.substring(12));
                if (merge) {
                    log.set(log.size() - 1, previous + "*");
                    if (consumer != null) consumer.updateLine(log.size() - 1, previous + "*");
                }
            }
        }

        if (!merge) {
            log.add(m);
            if (consumer != null) consumer.appendList(m);
        }

        if (t != null || "E".equals(type)) {
            // Logcat receives the message and stack trace without the timestamp prefix.
            android.util.Log.e(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }

        // drop the oldest entries once the list grows too large
        if (log.size() > 10000) {
            // Example: 10001 entries leave 9001. The consumer's line indices shift after removal,
            // so the whole list is resent instead of a single update.
            log.subList(0, 1000).clear();
            sendListToConsumer();
        }
    }

    private String composeMessage(String type, String tag, String msg) {
        String t = tag;
        if (t != null && t.startsWith("DBG.")) {
            // Example: tag "DBG.Net" is shown as "Net", and a null tag is printed as "null".
            t = t.substring(4);
        }
        String m = sdf.format(new Date()) + ":" + t + ":";
        if (type != null) m += type + ":";
        return m + msg;
    }

    public void setConsumer(LogConsumer<String> consumer) {
        this.consumer = consumer;
        sendListToConsumer();
    }

    private void sendListToConsumer() {
        if (consumer == null) return;
        if (log == null) log = new Vector<>();
        // Passes a separate copy, so the consumer does not hold the live Vector that later calls
        // change.
        consumer.setList(new ArrayList<>(log));
    }

    public void clear() {
        this.log = new Vector<>();
        sendListToConsumer();
    }
}
