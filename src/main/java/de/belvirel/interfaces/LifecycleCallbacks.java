/*
 * Listener contract mirroring Activity lifecycle events. onActivityResult also receives the
 * Activity, and onRequestPermissionsResult receives the permission and grant arrays.
 */
package de.belvirel.interfaces;

import android.app.Activity;
import android.content.Intent;

public interface LifecycleCallbacks {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onStart();
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
