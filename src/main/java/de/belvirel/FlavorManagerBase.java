/*
 * Holds default static hooks for build flavours: most do nothing or return null, and a flavour
 * class such as FlavorManager hides selected methods with real versions. Callers must treat each
 * null result as "feature not present in this build".
 */
package de.belvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.birbit.android.jobqueue.JobManager;

import de.belvirel.interfaces.FaceDetectorUiInterface;
import de.belvirel.interfaces.HotelApp;
import de.belvirel.interfaces.Solarium;
import de.belvirel.ui.ScreensaverActivity;

public class FlavorManagerBase {

    public static void initialize(Context context) {}

    public static void startSettings(Activity context) {}

    public static Fragment createQueueFragment(Object fragment, int type) { return null; }

    /**
     * This two-argument form is a no-op by default, unlike the one-argument form below, which does
     * launch an activity.
     */
    public static void startWebApp(Context context, boolean finish) {}

    public static void startWebApp(Context context) {
        Intent intent = new Intent(context, ScreensaverActivity.class);
        // Adding the two flags equals OR-ing them, since they are distinct bits; together they
        // start ScreensaverActivity in a fresh task and clear every activity already in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK +
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void updateCache(JobManager jobManager,
                                   boolean forceUpdate, boolean updateAfterLogin) {}

    public static FaceDetectorUiInterface newFaceDetector(Activity activity,
                                                          boolean isUsb, boolean enableDebug,
                                                          int pixelFormat,
                                                          int camFacing) { return null; }

    /**
     * Null means the build has no hotel or solarium component, so callers must check before use.
     */
    public static HotelApp getFlavorApp() { return null; }
    public static Solarium getSolariumApp() { return null; }

    public static void dpmUnlock(Activity activity) {}
}
