package de.belvirel.events;

import android.content.Context;

import de.belvirel.R;
import de.lorletec.api.base.BaseApiResponse;
import de.lorletec.common.utils.Empty;

/**
 * Fired, if a information error dialog is show or hidden.
 *
 */
public class ShowMessageDialogEvent {
    /** resource id of the message */
    public int message;
    public String messageStr;
    public String titleStr;
    /** hide the dialog after milliseconds. */
    public long hideDelay;


    public boolean showDialog;
    public boolean success;

    public int code;

    /**
     * Hides the dialog after 3000 milliseconds
     * @param message resource id to show in the dialog
     */
    public ShowMessageDialogEvent(int message) {
        this.message = message;
        this.hideDelay = 3000;
    }

    /**
     * Shows a information dialog
     * @param message id of message to show
     * @param hideDelay delay in milliseconds after the message should disappear
     */
    public ShowMessageDialogEvent(int message, long hideDelay) {
        this.message = message;
        this.hideDelay = hideDelay;
        this.showDialog = true;
    }

    /**
     * Hides the dialog after 3000 milliseconds
     * @param messageStr string to show in the dialog
     */
    public ShowMessageDialogEvent(String messageStr) {
        this.messageStr = messageStr;
        this.hideDelay = 3000;
    }

    /**
     * desc_obj takes precedence and fills both title and message. Otherwise only a non-empty
     * message is used. hideDelay stays 0 in both cases.
     */
    public ShowMessageDialogEvent(BaseApiResponse r) {
        this.code = r.code;
        if (r.desc_obj != null) {
            this.titleStr = r.desc_obj.title;
            this.messageStr = r.desc_obj.sub_title;
            return;
        }
        if (!Empty.is(r.message)) {
            this.messageStr = r.message;
        }

    }

    public ShowMessageDialogEvent(boolean b) {
        this.success = b;
    }

    /**
     * A message string wins over the resource id, and a zero resource id falls back to the
     * checked_in_failed text.
     */
    public String getText(Context ctx) {

        if (!Empty.is(messageStr)) {
            return messageStr;
        }
        if (message == 0) {
            return ctx.getString(R.string.checked_in_failed);
        }
        return ctx.getString(message);
    }
}
