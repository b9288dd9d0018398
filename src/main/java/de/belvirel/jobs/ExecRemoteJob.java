/*
 * Job that runs one remote command named in its params. send_logcat uploads logcat files and
 * reports the outcome on the EventBus; get_info gathers system data and triggers it on the
 * device's Pusher channel. The params string has the form command or command::input, and the
 * command part must match a RemoteCommand constant name exactly, or the job returns without doing
 * anything.
 */
package de.belvirel.jobs;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import de.belvirel.api.DebugClient;
import de.belvirel.background.PusherManager;
import de.belvirel.helper.Logcat;
import de.belvirel.helper.Preferences;
import de.belvirel.remote.RemoteManager;
import de.lorletec.api.jobs.JobParams;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.greenrobot.eventbus.EventBus;

public class ExecRemoteJob extends SimpleJob {
    private static final String TAG = "DBG.ExecRemoteJob";
    private static final boolean DEBUG = true;

    public ExecRemoteJob(ExecRemoteJobParams p) {
        super(p);
    }

    @Override
    public void onRun() throws Throwable {
        ExecRemoteJobParams p = (ExecRemoteJobParams) jobParams;

        String command = null;
        String input = null;

        // Splits at the first '::': 'get_info::x' gives command 'get_info' and input 'x'. No
        // separator, or one at index 0, leaves the whole string as the command.
        int i = p.data.indexOf("::");
        if (i > 0) {
            command = p.data.substring(0, i);
            input =  p.data.substring(i + 2);
        } else {
            command = p.data;
        }
        if (DEBUG) Log.d(TAG, "onRun: " + command + " " + input);
        // getByName returns null for unknown names instead of throwing, so those end here.
        RemoteCommand cmd = RemoteCommand.getByName(command);
        if (cmd == null) {
            return;
        }

        String output = null;

        switch (cmd) {
            case send_logcat :
                DebugClient slackRest = null;
                File dir = FileUtils.getTempDir(getApplicationContext(), null);
                if (dir != null) {
                    // Matches logcat*.txt in the temp directory, including logcat.txt itself.
                    FileFilter logcatFilter = new WildcardFileFilter("logcat*.txt");
                    File[] files = dir.listFiles(logcatFilter);
                    if (!Empty.is(files)) {
                        // kill logcat service
                        Logcat.logToFile(getApplicationContext(), false);

                        // Lists again after file logging was switched off, so the upload works on
                        // the current set of files.
                        files = dir.listFiles(logcatFilter);
                        if (!Empty.is(files)) {
                            // One DebugClient is created only when files remain; it is reused for
                            // every upload and then passed to sendLogcat, which otherwise receives
                            // null.
                            slackRest = new DebugClient(false);
                            for (File f : files) {
                                // send remaining files
                                RemoteManager.sendFileToSlack(slackRest, f, p.openChannelResult);
                                // Every file is uploaded, but logcat.txt is kept while the others
                                // are deleted after sending.
                                if (!"logcat.txt".equals(f.getName())) {
                                    f.delete();
                                }
                            }
                        }
                        // File logging restarts only if the logcat_to_file preference is set;
                        // otherwise it stays off after this command.
                        if (Preferences.getInstance().getBool("logcat_to_file")) {
                            // start logcat service again
                            Logcat.logToFile(getApplicationContext(), true);
                        }
                    }
                }

                // Runs even when no logcat files were found, with slackRest still null in that
                // case.
                String result = RemoteManager.sendLogcat(getApplicationContext(), slackRest, p);
                if (p.publishResult) {
                    // An empty result counts as success; any other text is reported as the error.
                    if (Empty.is(result)) {
                        postResult("Logcat send success");
                    } else {
                        postResult("Logcat send error: " + result);
                    }
                }
                // Returning here means send_logcat never reaches the Pusher trigger below.
                return;
            case get_info :
                output = RemoteManager.getSystemData(getApplicationContext(), p);
                break;

        }
        // Only get_info sets output in the switch, so only it reaches Pusher; a null from
        // getSystemData sends nothing.
        if (output != null) {
            PusherManager pusher = PusherManager.getInstance();
            pusher.triggerDevice("client-send_logcat_res", output);
        }
    }

    /**
     * Posts on the default EventBus; subscribers read SendLogcatEvent.result.
     */
    private void postResult(String res) {
        EventBus.getDefault().post(new SendLogcatEvent(res));
    }

    /**
     * Starts the builder chain, e.g. create().data("get_info").build().
     */
    public static ExecRemoteJobParams create() {
        return new ExecRemoteJobParams();
    }


    public static class ExecRemoteJobParams extends JobParams {

        /**
         * Command string, in the form command or command::input.
         */
        public String data;
        /**
         * Passed along with each uploaded file to sendFileToSlack.
         */
        public boolean openChannelResult;
        public int widthPixels;
        public int heightPixels;
        public int densityDpi;

        public ExecRemoteJobParams data(String data) {
            this.data = data;
            return this;
        }

        public ExecRemoteJobParams openChannelResult(boolean openChannelResult) {
            this.openChannelResult = openChannelResult;
            return this;
        }

        /**
         * Uses real metrics, which count the full display size including areas that plain
         * getMetrics leaves out.
         */
        public ExecRemoteJobParams screenInfo(Activity activity) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            this.widthPixels = realMetrics.widthPixels;
            this.heightPixels = realMetrics.heightPixels;
            this.densityDpi = realMetrics.densityDpi;
            return this;
        }

        /**
         * onRun casts jobParams back to this type, so the job must be built from these params.
         */
        @Override
        public ExecRemoteJob build() {
            return new ExecRemoteJob(this);
        }
    }

    /**
     * Event carrying the text of the send_logcat outcome.
     */
    public static class SendLogcatEvent {
        public String result;

        public SendLogcatEvent(String result) {
            this.result = result;
        }
    }

    public enum RemoteCommand {
        send_logcat,
        exec_logcat,
        get_info,
        update;

        /**
         * Maps a name to the constant with the same spelling, e.g. 'get_info'; any failure,
         * including a null or unknown name, yields null.
         */
        public static RemoteCommand getByName(String value) {
            try {
                return valueOf(value);
            } catch (Throwable t) {
                return null;
            }
        }

    }
}
