package de.belvirel.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.belvirel.DigitalSignageApp;
import de.belvirel.helper.Preferences;
import de.lorletec.common.utils.L;

/**
 * Starts the app after the device has booted. Settings enable or disable this component with the
 * "restart on reboot" checkbox; the stored flag is checked here too.
 */
public class RestartReceiver extends BroadcastReceiver {

    private static final String TAG = "DBG.RestartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        if (!Preferences.getInstance(context).isRestartOnReboot()) {
            return;
        }
        L.d(TAG, "boot completed, starting app");
        context.startActivity(DigitalSignageApp.getAppStartIntent(context));
    }
}
