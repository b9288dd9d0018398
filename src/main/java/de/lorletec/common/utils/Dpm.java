/*
 * Wraps Android device-policy and kiosk operations: asking the user to grant admin rights, adding
 * or clearing user restrictions, and entering or leaving lock task mode. It also checks device
 * ownership and gives up admin and owner status. Some steps use the platform DevicePolicyManager
 * and ActivityManager, while others pass a dpm command line to Shell.execSu. On API 23 and later,
 * the lock helpers read the current lock state first, so they do not start or stop lock task mode
 * twice.
 */
package de.lorletec.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.Fragment;

/**
 * DevicePolicyManager
 */
@SuppressWarnings("unused")
public class Dpm {

    private static final String TAG = "DBG.Dpm";
    private static final boolean DEBUG = false;
    /**
     * Request code for the admin-grant screen; callers match it in onActivityResult to read the
     * user's answer.
     */
    public static final int REQUEST_ACTION_ADD_DEVICE_ADMIN = 100123;


    public static void openAdminSettings(Fragment f, Class<?> cls) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        // The fragment must be attached, since its activity names the admin component; the result
        // is delivered to the fragment itself.
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(f.getActivity(), cls));
        f.startActivityForResult(intent, REQUEST_ACTION_ADD_DEVICE_ADMIN);
    }


    public static void openAdminSettings(Activity a, Class<?> cls) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(a, cls));
        a.startActivityForResult(intent, REQUEST_ACTION_ADD_DEVICE_ADMIN);
    }


    public static void setUserRestriction(final String restriction,
                                          final boolean restrictionBool,
                                          final DevicePolicyManager dpm,
                                          final ComponentName dpmComponentName) {
        // true adds the restriction, and false clears it.
        if (restrictionBool) {
            dpm.addUserRestriction(dpmComponentName, restriction);
        } else {
            dpm.clearUserRestriction(dpmComponentName, restriction);
        }
    }

    public static void unlockTask(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ActivityManager activityManager =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // When no ActivityManager is available, the task is stopped anyway; otherwise only the
            // fully locked state is stopped, leaving user-started screen pinning in place.
            if (activityManager == null
                    || activityManager.getLockTaskModeState() ==
                    ActivityManager.LOCK_TASK_MODE_LOCKED) {
                activity.stopLockTask();
            }
        } else {
            activity.stopLockTask();
        }
    }


    @SuppressWarnings("deprecation")
    public static void lockTask(DevicePolicyManager dpm,
                                final String packageName, final Activity activity) {
        // Nothing happens unless this package is permitted to lock.
        if (dpm.isLockTaskPermitted(packageName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final ActivityManager activityManager =
                        (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // Starts only from the unlocked state, so calling it while already locked or
                // pinned does nothing.
                if (activityManager == null
                        || activityManager.getLockTaskModeState() ==
                        ActivityManager.LOCK_TASK_MODE_NONE) {
                    activity.startLockTask();
                }
            } else {
                activity.startLockTask();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean isDeviceOwner(final Context context, final Class<?> mainClass) {
        final DevicePolicyManager dpManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpManager != null && isDeviceOwner(context, dpManager,
                context.getPackageName(), mainClass);
    }

    public static boolean isDeviceOwner(final Context context, final DevicePolicyManager dpManager,
                                        final String appPackageName, final Class<?> mainClass) {
        if (dpManager == null) return false;
        // Ownership is checked by package name alone.
        return dpManager.isDeviceOwnerApp(appPackageName);
    }


    public static boolean tryToObtainOwnerSu(final String realPackageName, final String mainClass) {
        // Returns whatever Shell.execSu reports; the component is written as package/class, so
        // mainClass must be the class name the dpm command expects.
        return Shell.execSu("dpm set-device-owner " + realPackageName + "/" + mainClass);
    }

    public static void tryToRemoveOwnerSu(final String packageName, final String mainClass) {
        Shell.execSu("dpm remove-active-admin " + packageName + "/" + mainClass);
    }

    public static boolean tryToRemoveOwner(final Context context, final Class<?> mainClass) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        return dpm != null && tryToRemoveOwner(dpm, context.getPackageName(), context, mainClass);
    }

    public static boolean tryToRemoveOwner(final DevicePolicyManager dpm,
                                           final String packageName,
                                           final Context context, final Class<?> mainClass) {
        if (dpm == null) return false;
        try {
            ComponentName mComponentName = new ComponentName(context, mainClass);
            // The admin entry is removed only if it is active, and device ownership is cleared
            // afterwards; any Exception along the way is caught and reported as false.
            if (dpm.isAdminActive(mComponentName)) {
                dpm.removeActiveAdmin(mComponentName);
            }
            dpm.clearDeviceOwnerApp(packageName);
            return true;
        } catch (Exception e) {
            L.e(TAG, e, "tryToRemoveOwner FAIL");
            return false;
        }
    }
}
