/*
 * Installs an APK over the running app and then relaunches it. hasPermissions must run first,
 * because it sets isRooted, which makes startUpdate choose the su path over a device-owner
 * PackageInstaller session. startUpdate rejects a missing file or one whose package name or
 * signers differ from the installed app. It clears appContext on every path, so one instance
 * handles one update. Both install paths end in restartWithDelay, which starts or schedules the
 * launch activity and then exits the process.
 */
package de.lorletec.appupdate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import de.lorletec.common.utils.Dpm;
import de.lorletec.common.utils.FileUtils;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdate {

    private static final String TAG = "DBG.AppUpdate";
    private static final boolean DEBUG = false;
    /**
     * 15 seconds between the process exit and the alarm that relaunches the app.
     */
    private static final long RESTART_DELAY_MS = 1000 * 15;

    public int appVersion;
    public boolean isRooted;
    private Context appContext;

    /**
     * Reads versionCode of this app's own package, or -1 if the package manager cannot find it.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public AppUpdate(Context context, int appVersion) {
        this.appContext = context;
        this.appVersion = appVersion;
    }

    /**
     * Root wins outright. Otherwise the app must be device owner on Lollipop or later. If it is,
     * and the marker file triggers a successful owner removal, the result is false because those
     * rights are now gone.
     */
    public boolean hasPermissions() {
        isRooted = Shell.hasSu();
        if (isRooted) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) return false;
        String packageName = appContext.getPackageName();
        boolean isDeviceOwner = Dpm.isDeviceOwner(appContext, dpm, packageName, FNDeviceAdminReceiver.class);
        if (isDeviceOwner && tryToRemoveOwner(dpm, packageName)) {
            return false;
        }
        return isDeviceOwner;
    }

    /**
     * Every return nulls appContext, so this object must not be used again after the call.
     */
    public String startUpdate(File file, boolean withDelay) {
        if (file == null || !file.exists()) {
            appContext = null;
            return "AppUpdate. file not found";
        }
        if (!hasSamePackageAndSigner(file)) {
            appContext = null;
            return "AppUpdate. package or signature mismatch";
        }

        // isRooted comes from the last hasPermissions call; if that never ran it is false and the
        // device-owner path is taken.
        String message = isRooted ? installRootWay(file, withDelay) : installDevOwnerWay(file);
        appContext = null;
        return message;
    }

    /**
     * The archive's package name must match this app's. The two signature arrays must be equal as
     * sets, ignoring order. Null or empty signatures on either side, or any exception, give false.
     */
    @SuppressWarnings("deprecation")
    private boolean hasSamePackageAndSigner(File file) {
        try {
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !packageName.equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || archiveSigs.length == 0 || installedSigs == null || installedSigs.length == 0) return false;
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (Throwable t) {
            L.e(TAG, t, "hasSamePackageAndSigner");
            return false;
        }
    }

    private String installRootWay(File file, boolean withDelay) {
        try {
            // -r reinstalls over the existing package, keeping its data.
            String cmd = "pm install -r " + file + "\n";
            Shell.execSu(cmd);
            if (withDelay) {
                restartWithDelay(RESTART_DELAY_MS);
            } else {
                restartWithDelay(0);
            }
            return "Success";
        } catch (Throwable t) {
            L.e(TAG, t, "installRootWay");
            return "installRootWay error:" + t.getMessage();
        }
    }

    private String installDevOwnerWay(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "SDK not supported";

        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        try {
            in = new FileInputStream(file);

            PackageManager pm = appContext.getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();

            int sessionId = packageInstaller.createSession(
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL));

            session = packageInstaller.openSession(sessionId);

            out = session.openWrite("my_app_session", 0, -1);
            // Copies the file into the session in 16 KiB chunks. fsync makes the written bytes
            // durable before commit.
            byte[] buffer = new byte[16384];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            session.fsync(out);
            in.close();
            out.close();

            // The commit's status result is delivered by starting the app's launch activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 1337111117, getAppStartIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());

            session.close();

            restartWithDelay(RESTART_DELAY_MS);
            return "Success";
        } catch (Throwable t) {
            L.e(TAG, t, "installDevOwnerWay");
            // The close calls on the success path were skipped, so streams and the session are
            // closed here.
            FileUtils.closeSilently(in);
            FileUtils.closeSilently(out);
            if (session != null) session.close();
            return "installDevOwnerWay error:" + t.getMessage();
        }
    }

    /**
     * A delay of 0 starts the launch activity at once. Any other value first cancels a matching
     * earlier alarm, then sets an exact wakeup alarm at elapsedRealtime plus delay that fires even
     * in idle mode. Either way the process then exits with status 0.
     */
    private void restartWithDelay(long delay) {
        if (delay == 0) {
            appContext.startActivity(getAppStartIntent());
        } else {
            try {
                AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, getAppStartIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
                }
            } catch (Throwable t) {
                L.e(TAG, t, "restartWithDelay");
            }
        }
        Runtime.getRuntime().exit(0);
    }

    private Intent getAppStartIntent() {
        String packageName = appContext.getPackageName();
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);

        // The launch intent may be null when the package has no launcher activity. NEW_TASK allows
        // starting from a non-activity context, and CLEAR_TASK drops the old task.
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * Owner removal runs only while removedev.txt exists in external storage. The file is then
     * renamed to removedev.txt1, so removal is tried once per placed file. Returns the removal
     * result, or false if the file is absent or anything throws.
     */
    private boolean tryToRemoveOwner(DevicePolicyManager dpm, String packageName) {
        try {
            File sdDir = Environment.getExternalStorageDirectory();
            File file = new File(sdDir, "removedev.txt");
            if (file.exists()) {
                boolean result = Dpm.tryToRemoveOwner(dpm, packageName, appContext, FNDeviceAdminReceiver.class);
                file.renameTo(new File(sdDir, "removedev.txt1"));
                return result;
            }
        } catch (Throwable t) {
            L.e(TAG, t, "tryToRemoveOwner");
        }
        return false;
    }

}
