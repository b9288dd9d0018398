/*
 * Collects logcat output through a root shell, can put device and screen details in front of it,
 * writes the result to a temporary UTF-8 file and uploads that file through a DebugClient. It
 * returns the upload response, or an error string if something fails. sendLogcat and the
 * four-argument execLogcat both hand off to the five-argument execLogcat. getSystemData builds the
 * header block, and quoteShellArgs single-quotes each caller-supplied logcat argument. update
 * downloads an app package by id and passes it to AppUpdate once root permission is confirmed.
 */
package de.belvirel.remote;

import android.content.Context;

import de.belvirel.api.DebugClient;
import de.belvirel.common.model.DownloadAppResult;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.Preferences;
import de.belvirel.jobs.ExecRemoteJob;
import de.lorletec.appupdate.AppUpdate;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.FileUtils;
import de.lorletec.common.utils.Shell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

public class RemoteManager {

    public static String sendLogcat(Context c, DebugClient dc, ExecRemoteJob.ExecRemoteJobParams execParams) {
        // -vthreadtime -d dumps the current buffer with thread and time columns and then exits, so
        // the shell call returns instead of streaming; sendFile true adds the system header.
        return execLogcat(c, dc, execParams, "-vthreadtime -d", true);
    }


    public static void execLogcat(Context context, ExecRemoteJob.ExecRemoteJobParams execParams, String command) {
        // A null or blank command is ignored, so no temp file is created and nothing is uploaded.
        if (Empty.is(command)) {
            return;
        }

        // The null DebugClient makes execLogcat build a DebugClient(false) for the upload; the
        // response string is discarded here.
        execLogcat(context, null, execParams, command, false);
    }

    /**
     * Uses 'logcat' method
     */
    public static String execLogcat(Context context, DebugClient dc, ExecRemoteJob.ExecRemoteJobParams execParams, String command, boolean sendFile) {
        // Declared outside the try so the catch block can still delete the temp file.
        File f = null;
        try {
            f = FileUtils.createTmpFile(context, "logcat", ".txt", "Temp");
            if (f == null) {
                return null;
            }

            // Each token is quoted separately, so for example "-d -s Tag" runs as logcat '-d' '-s'
            // 'Tag'.
            String logOutput = Shell.execSu(true, "logcat" + quoteShellArgs(command));

            String data = logOutput;
            if (sendFile) {

                // The header goes in this order: system data, then buffer sizes (-g), then prune
                // list (-p), then the captured log.
                StringBuilder logcat = new StringBuilder(getSystemData(context, execParams));
                logcat.append("\n");

                logcat.append(Shell.execSu(true, "logcat -g"));
                logcat.append("\n");

                logcat.append(Shell.execSu(true, "logcat -p"));
                logcat.append("\n");

                logcat.append(logOutput);

                data = logcat.toString();
            }

            org.apache.commons.io.FileUtils.writeStringToFile(f, data, StandardCharsets.UTF_8);

            // execParams is dereferenced here, so it must be non-null even when sendFile is false;
            // openChannelResult is passed on as the open-channel flag.
            String response = sendFileToSlack(dc == null ? new DebugClient(false) : dc, f, execParams.openChannelResult);

            // The file is deleted after any returned response, whatever its content.
            f.delete();

            return response;
        } catch (IOException e) {
            e.printStackTrace();
            if (f != null) {
                f.delete();
            }
            // Failures come back as text rather than being thrown, so callers always get a string.
            return "Logcat send error: " + e.getMessage();
        }
    }

    /**
     * Splits on runs of whitespace and wraps each token in single quotes, turning an embedded
     * quote into '\'' (close, escaped quote, reopen), e.g. it's becomes 'it'\''s'. Null or blank
     * input yields "", which leaves a bare logcat.
     */
    private static String quoteShellArgs(String args) {
        StringBuilder sb = new StringBuilder();
        if (args == null) {
            return "";
        }
        for (String arg : args.trim().split("\\s+")) {
            if (arg.isEmpty()) {
                continue;
            }
            sb.append(" '").append(arg.replace("'", "'\\''")).append('\'');
        }
        return sb.toString();
    }

    public static String getSystemData(Context c, ExecRemoteJob.ExecRemoteJobParams execParams) {
        // Computed from the values as passed, before the fallback below: width 1080 at 480 dpi
        // gives 1080 / (480/160) = 360; a densityDpi of 0 gives 0.
        int smallestWidthDp = execParams.densityDpi > 0 ? (int) ((execParams.widthPixels / (execParams.densityDpi / 160f))) : 0;
        Preferences prefs = Preferences.getInstance();

        // With no width given, the stored real screen size is written into the caller's execParams
        // object.
        if (execParams.widthPixels == 0) {
            execParams.widthPixels = prefs.getRealScreenWidth();
            execParams.heightPixels = prefs.getRealScreenHeight();
            execParams.densityDpi = 1;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("w:").append(execParams.widthPixels).append(" h:").append(execParams.heightPixels)
                .append(" d:").append(execParams.densityDpi).append(" sw:").append(smallestWidthDp);
        sb.append("\n").append(prefs.getDeviceId());
        sb.append("\n").append(prefs.getPoiId());

        UUID uid = DeviceUuidFactory.getDeviceUuid(c);
        sb.append("\n").append(uid);

        // The setup id is derived from the device UUID fetched just above.
        String ds_setup_id = DeviceUuidFactory.getDsSetupId(uid);
        sb.append("\n").append(ds_setup_id);
        sb.append("\nTime: ").append(new Date())
                .append(". Ver: 12206150");

        return sb.toString();
    }

    public static String update(Context context, String id) {
        AppUpdate appUpdate = new AppUpdate(context, 0);
        // Without root the call returns this message before anything is downloaded.
        if (!appUpdate.hasPermissions()) {
            return "AppUpdate. No root";
        }

        DebugClient dc = new DebugClient(true);
        DownloadAppResult result = dc.download(context, id);
        // A non-empty download error becomes the result; otherwise the result is whatever
        // startUpdate returns.
        if (!Empty.is(result.error)) {
            return result.error;
        }

        return appUpdate.startUpdate(result.file, true);
    }

    public static String sendFileToSlack(DebugClient dc, File file, boolean openChannel) {
        return dc.sendFileToSlack(file, openChannel);
    }
}
