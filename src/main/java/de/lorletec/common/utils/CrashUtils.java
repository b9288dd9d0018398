/*
 * Thin wrappers that pass the user id, a device id, the collection switch, breadcrumb messages and
 * caught exceptions to Firebase Crashlytics. Every call sits in a try that swallows any Throwable.
 * Crash reporting therefore never throws into the caller, and failures stay silent.
 */
package de.lorletec.common.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The aim of this class is to collect crash data.
 */
@SuppressWarnings({"WeakerAccess", "unused"}) //public API
public class CrashUtils {

    public static void initCrashUserData(final String email, final String device_id) {
            try {
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.setUserId(email);
                // Stored under the custom key "device_id" so that reports can be told apart by
                // device.
                firebaseCrashlytics.setCustomKey("device_id", device_id);
            } catch (Throwable ignore) {
            }
    }

    public static void enableCrashlytics() {
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Throwable ignore) {
        }
    }

    public static void disableCrashlytics() {
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        } catch (Throwable ignore) {
        }
    }

    public static void crashLog(final String msg) {
            try {
                FirebaseCrashlytics.getInstance().log(msg);
            } catch (Throwable ignore) {
            }
    }

    public static void crashLog(final Throwable tr) {
        // A null throwable is dropped before Crashlytics is touched.
        if (tr == null) return;
            try {
                FirebaseCrashlytics.getInstance().recordException(tr);
            } catch (Throwable ignore) {
            }
    }
}
