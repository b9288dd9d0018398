/*
 * On Android 10 and later, asks for the draw-over-other-apps permission when shouldCreateFile is
 * set and the permission is missing. Pressing OK registers this object with the activity's
 * lifecycle callbacks if the activity supports them, stores the callback and request code, and
 * opens the system overlay-permission screen for a result. Cancel reports onError at once. The
 * result comes back through onActivityResult, which checks the permission again and, if it is
 * still missing, calls onError and shows a notice.
 */
package de.belvirel.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import de.belvirel.interfaces.Android10CompatInt;
import de.belvirel.interfaces.LeficycleCallbacksManager;
import de.belvirel.interfaces.LifecycleCallbacks;
import de.belvirel.interfaces.SimpleCallback;

public class Android10Compat implements Android10CompatInt, LifecycleCallbacks {

    private int mRequestCodeCheck;
    /**
     * Set only when the user presses OK. After release clears it, a later denial still shows the
     * notice but reports nothing.
     */
    private SimpleCallback mCallback;

    @Override
    public void ensureAndroid10ActivityAutolaunchSupportEnabled(Activity activity,
                                                                boolean shouldCreateFile,
                                                                int requestCode,
                                                                SimpleCallback callback)
    {
        // Below API 29 the method returns and the callback is not invoked.
        if (Build.VERSION.SDK_INT < 29) return;

        // If the permission is already granted, or shouldCreateFile is false, the method also
        // returns without touching the callback.
        if (shouldCreateFile && !Settings.canDrawOverlays(activity)) {
            new AlertDialog.Builder(activity)
                    .setMessage("On Android 10 we can't automatically launch app after reboot.\n" +
                            "Allow app to draw on top of other apps to enable automatic app launch after reboot")
                    .setPositiveButton("OK", (dialog, which) -> {
                        //the result of the settings screen arrives in onActivityResult via the lifecycle callback
                        if (activity instanceof LeficycleCallbacksManager){
                            LeficycleCallbacksManager manager = (LeficycleCallbacksManager) activity;
                            // This registration lets the activity pass its onActivityResult here.
                            // With an activity that is not a LeficycleCallbacksManager, the
                            // settings screen still opens, but its result is not checked.
                            manager.addLifecycleCallback(this);
                        }

                        mCallback = callback;
                        // Stored before startActivityForResult so that the request-code check in
                        // onActivityResult can match the returning result.
                        mRequestCodeCheck = requestCode;

                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(i, requestCode);
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        if (callback != null)
                            callback.onError();
                    })
                    .show();
        }
    }

    @Override
    public void release() {
        mCallback = null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == mRequestCodeCheck) {
            //returning from the overlay permission settings screen

            if (Build.VERSION.SDK_INT < 29) return;

            //permission still missing: automatic launch after reboot is not possible
            if (!Settings.canDrawOverlays(activity)) {
                if (mCallback != null)
                    mCallback.onError();

                new AlertDialog.Builder(activity)
                        .setMessage("Automatic restart after reboot disabled.\nYou can enable it again in `settings` menu")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

    }

    @Override
    public void onDestroy() {

    }
}
