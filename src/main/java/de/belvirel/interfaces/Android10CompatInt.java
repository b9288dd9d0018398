/*
 * Contract for an Activity-bound autolaunch check that reports its outcome through a
 * SimpleCallback, plus a release hook.
 */
package de.belvirel.interfaces;

import android.app.Activity;

public interface Android10CompatInt {
    void ensureAndroid10ActivityAutolaunchSupportEnabled(Activity activity, boolean autolaunchBlocked, int requestCode, SimpleCallback simpleCallback);
    void release();
}
