/*
 * Device admin receiver component that AppUpdate names when checking or removing device ownership;
 * onReceive only passes each broadcast to the base class.
 */
package de.lorletec.appupdate;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class FNDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "DBG.DeviceAdminReceiver";
    private static final boolean DEBUG = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
