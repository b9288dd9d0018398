/*
 * Sends QLC button commands for a playlist and kiosk device through RestClient, choosing the
 * sequence from the requested status. The options are: switch all off; switch all off, then enable
 * one button; enable one button and disable another; or send one button change with the status as
 * given. Consecutive requests are spaced by 300 ms, with a cancellation check after each pause, so
 * a cancelled job sends no further command.
 */
package de.belvirel.jobs;

import android.os.SystemClock;

import com.birbit.android.jobqueue.Params;

import de.belvirel.api.RestClient;
import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.qlc.QlcButtonChange;
import de.lorletec.api.model.qlc.QlcButtonStatus;
import de.lorletec.common.utils.Empty;

/**
 * QLC control job
 */
public class QlcControlJob extends BaseJob<Void, QlcControlJob.QlcControlEvent> {
    public static final String TAG = "DBG.QlcControlJob";
    private static final boolean DEBUG = false;

    /**
     * Used as both group and tag; the job queue runs jobs of one group one after another, so
     * commands from successive jobs keep their order.
     */
    public static final String GROUP_TAG = "QlcControl";
    /**
     * Target playlist and kiosk device, the buttons to switch, and how to switch them;
     * buttonDisable is only read for enableAndDisable.
     */
    private String playlistID;
    private String kioskDeviceId;
    private String buttonEnable;
    private String buttonDisable;
    private QlcButtonStatus status;

    public QlcControlJob(String playlistID, String kioskDeviceId, String buttonEnable, String buttonDisable, QlcButtonStatus status) {
        super(new Params(0)
                .groupBy(GROUP_TAG)
                .addTags(GROUP_TAG), false);
        this.playlistID = playlistID;
        this.kioskDeviceId = kioskDeviceId;
        this.buttonEnable = buttonEnable;
        this.buttonDisable = buttonDisable;
        this.status = status;
    }

    @Override
    protected Void getApiResult() {
        // A job cancelled before running sends nothing; the result is null on every path.
        if (isCancelled()) {
            return null;
        }
        RestClient client = RestClient.getInstance();
        if (status == QlcButtonStatus.offAll) {
            // ignore buttonEnable and buttonDisable
            client.qlcButtonOffAll(playlistID, kioskDeviceId);
        } else {
            // Apart from offAll, a null buttonEnable means no command is sent at all.
            if (buttonEnable != null) {
                if (status == QlcButtonStatus.offAndEnable) {
                    client.qlcButtonOffAll(playlistID, kioskDeviceId);
                    SystemClock.sleep(300);
                    if (isCancelled()) {
                        return null;
                    }
                    // With an empty buttonEnable, only the switch-all-off is sent.
                    if (!Empty.is(buttonEnable)) {
                        QlcButtonChange qlcButtonChange = new QlcButtonChange(buttonEnable, QlcButtonStatus.enable);
                        client.qlcButtonChange(playlistID, kioskDeviceId, qlcButtonChange);
                    }
                } else if (status == QlcButtonStatus.enableAndDisable) {
                    QlcButtonChange qlcButtonChange = new QlcButtonChange(buttonEnable, QlcButtonStatus.enable);
                    client.qlcButtonChange(playlistID, kioskDeviceId, qlcButtonChange);
                    // Without a buttonDisable, only the enable is sent, with no pause.
                    if (!Empty.is(buttonDisable)) {
                        SystemClock.sleep(300);
                        if (isCancelled()) {
                            return null;
                        }
                        qlcButtonChange = new QlcButtonChange(buttonDisable, QlcButtonStatus.disable);
                        client.qlcButtonChange(playlistID, kioskDeviceId, qlcButtonChange);
                    }
                } else {
                    // Any other status is passed through unchanged for buttonEnable.
                    QlcButtonChange qlcButtonChange = new QlcButtonChange(buttonEnable, status);
                    client.qlcButtonChange(playlistID, kioskDeviceId, qlcButtonChange);
                }
            }
        }
        return null;
    }

    /**
     * Event type bound to this job's Void result; it adds no members.
     */
    public static class QlcControlEvent extends BaseEvent<Void> {

    }
}
