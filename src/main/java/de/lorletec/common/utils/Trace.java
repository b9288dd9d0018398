/*
 * Logs the call stack that led to trace() as a single debug line under tag "DBGT", optionally
 * prefixed by a message and a colon. Each frame is rendered as file name, method name and line
 * number, and frames are joined by "<".
 */
package de.lorletec.common.utils;

import android.util.Log;

public class Trace {

    public static void trace(String msg) {
        printTrace(msg, Thread.currentThread().getStackTrace());
    }

    public static void trace() {
        printTrace(null, Thread.currentThread().getStackTrace());
    }
    private static void printTrace(String s, StackTraceElement[] stack) {
        StringBuilder sb = new StringBuilder(Empty.is(s) ? "" : s + ":");
        if(!Empty.is(stack)) {
            // Starts at index 3 and stops before the last element. Each entry looks like
            // "Foo.bar[42]", with ".java" removed from the file name.
            for(int i = 3, l = stack.length - 1; i < l; i++) {
                sb.append("<").append(getElement(stack,i));
            }
        }
        Log.d("DBGT", sb.toString());
    }


    private static String getElement(StackTraceElement[] stack, int n) {
        if(stack == null || stack.length <= n) {
            return "";
        }
        StackTraceElement ste = stack[n];
        if(ste == null) {
            return "";
        }
        String f = ste.getFileName();
        if(!Empty.is(f)) {
            f = f.replace(".java", ".");
        }
        return f + ste.getMethodName() + "[" + ste.getLineNumber() + "]";
    }
}
