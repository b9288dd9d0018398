/*
 * Calls each level method of L under one tag and checks through ShadowLog that the Android log got
 * them in call order, with the matching priority and message and a throwable only from the
 * overloads that take one. Then it checks that getStackTraceString starts with the exception's
 * toString and lists a frame from this test.
 */
package de.lorletec.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LTest {

    @Test
    public void writesLevelTagMessageAndThrowableToTheAndroidLog() {
        IOException t = new IOException("disk full");
        L.d("DBG.Test", "d");
        L.d("DBG.Test", t, "d with throwable");
        L.i("DBG.Test", "i");
        L.w("DBG.Test", "w");
        L.e("DBG.Test", "e");
        L.e("DBG.Test", t, "e with throwable");

        // Filtering by this test's own tag keeps log lines from other code out of the count of
        // six.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DBG.Test");
        assertEquals(6, logs.size());
        assertItem(logs.get(0), Log.DEBUG, "d", null);
        assertItem(logs.get(1), Log.DEBUG, "d with throwable", t);
        assertItem(logs.get(2), Log.INFO, "i", null);
        assertItem(logs.get(3), Log.WARN, "w", null);
        assertItem(logs.get(4), Log.ERROR, "e", null);
        assertItem(logs.get(5), Log.ERROR, "e with throwable", t);

        String trace = L.getStackTraceString(t);
        assertTrue(trace, trace.startsWith("java.io.IOException: disk full"));
        // Frames print as "at class.method", so this finds one raised inside this test.
        assertTrue(trace, trace.contains("at " + LTest.class.getName() + "."));
    }

    private static void assertItem(ShadowLog.LogItem item, int type, String msg, Throwable t) {
        assertEquals(type, item.type);
        assertEquals(msg, item.msg);
        assertEquals(t, item.throwable);
    }
}
