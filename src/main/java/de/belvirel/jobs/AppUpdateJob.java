/*
 * Background job that downloads a newer APK of this same app and hands it to AppUpdate for
 * installation. onRun stops early unless the build flag and the enable_autoupdate preference are
 * on, the installed version is older, and AppUpdate reports its permissions. With no URL given,
 * the target version and URL come from RestClient. The file is saved to the temp directory and
 * installed only if its package name matches this app's.
 */
package de.belvirel.jobs;

import android.content.Context;
import android.content.pm.PackageInfo;

import de.belvirel.BuildConfig;
import de.belvirel.api.RestClient;
import de.belvirel.helper.Preferences;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.modelR8.AppVersionResponse;
import de.lorletec.appupdate.AppUpdate;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.FileUtils;
import de.lorletec.common.utils.SystemUtils;

import java.io.File;

import okhttp3.ResponseBody;

public class AppUpdateJob extends BaseJob {

    private static final String TAG = "DBG.AppUpdateJob";
    private static final boolean DEBUG = false;

    /**
     * A value of zero or less skips the first up-to-date check; when url is empty, this is
     * replaced by the server's version.
     */
    private int newVersion;
    private String url;

    public AppUpdateJob(int newVersion, String url) {
        super();
        this.publishResult = false;
        this.newVersion = newVersion;
        this.url = url;
    }

    @Override
    public void onRun() {
        if (!BuildConfig.AUTOUPDATE_ENABLED) {
            return;
        }
        if (!Preferences.getInstance().getBool("enable_autoupdate")) {
            return;
        }
        int version = AppUpdate.getAppVersion(getApplicationContext());
        // Example: with 120 installed, newVersion 121 continues, 120 returns, and 0 skips this
        // check.
        if (newVersion > 0 && version >= newVersion) {
            // we are up to date
            return;
        }
        AppUpdate au = new AppUpdate(getApplicationContext(), version);
        if (!au.hasPermissions()) {
            return;
        }
        RestClient rest = null;
        // Without a URL, both the version and the URL are replaced by the server response for this
        // package name; a null response ends the job.
        if (Empty.is(url)) {
            rest = RestClient.getInstance();
            AppVersionResponse response = rest.getAppVersion(getApplicationContext().getPackageName());
            if (response == null) {
                return;
            }
            newVersion = response.version;
            url = response.downloadUrl;
        }
        // Compared again because newVersion may have just come from the server.
        if (au.appVersion >= newVersion) {
            return;
        }
        if (rest == null) {
            rest = RestClient.getInstance();
        }
        ResponseBody resp = rest.downloadRawFile(url);
        if (resp != null) {
            File apkDir = FileUtils.getTempDir(getApplicationContext(), null);
            // The name carries the version, e.g. app_121.apk.
            String filePath = "app_" + newVersion + ".apk";
            File apkFile = new File(apkDir, filePath);
            boolean saved = SystemUtils.saveFile(resp, apkFile);
            // The file goes to startUpdate only when saving succeeded and the archive's package
            // name equals this app's.
            if (saved && isPackageOf(getApplicationContext(), apkFile)) {
                // start background update
                au.startUpdate(apkFile, true);
            }
        }
    }

    /**
     * Reads the archive's package info with no flags; a null info, as for an unparsable file,
     * returns false.
     */
    private static boolean isPackageOf(Context context, File apkFile) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        return info != null && context.getPackageName().equals(info.packageName);
    }
}
