package de.lorletec.api.jobs;

import android.content.Context;
import android.widget.Toast;

import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;

/**
 * Base class for "events" - results of actions by using jobs
 * Can be used normally and sticky (job.sticky(true))
 * <br/>May contain result of the action (type "T")
 * <br/>May contain error whatever happened
 */
public class BaseEvent<T> {
    /**
     * Compared against the caller's id in hasErrors, so one listener can ignore events posted for
     * other requests.
     */
    public String eventId;
    public boolean isSticky;
    /**
     * Null means success; isSuccess and hasError both read only this field, not errorCode or
     * message.
     */
    protected Throwable throwable; //if event was succesful throwable is null
    public T result;

    public Object tag;

    public Integer errorCode;
    public String errorField;
    public String message;
    public Integer page;

    public BaseEvent() {
        this(null, null);
    }

    public BaseEvent(String eventId) {
        this(eventId, null);
    }

    public BaseEvent(int page, String eventId) {
        this(eventId);
        this.page = page;
    }

    public BaseEvent(String eventId, Throwable throwable) {
        this.eventId = eventId;
        this.throwable = throwable;
    }

    public BaseEvent(Throwable throwable) {
        this(null, throwable);
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getErrorMessage() {
        // Returns an empty string rather than null when there is no error; with an error it
        // returns whatever getMessage gives, which may itself be null.
        if (throwable == null) return "";
        return throwable.getMessage();
    }

    public boolean isSuccess() {
        return throwable == null;
    }

    public boolean hasError() {
        return throwable != null;
    }

    public boolean hasErrors(String id) {
        // A different event id counts as an error, so callers treat someone else's event as "not
        // mine".
        if (!Compare.equals(this.eventId, id)) {
            return true;
        }
        if (isSuccess()) {
            //no error, return false
            return false;
        } else {
            //has error
            return true;
        }
    }

    public boolean hasErrors(Context context, String id) {
        //no context, assume we got some errors
        if (null == context) return true;
        if (!Compare.equals(this.eventId, id)) {
            //assume we got some errors
            return true;
        }
        if (isSuccess() && null == throwable) {//no error, return false
            return false;
        } else {
            String msg = throwable.getMessage();
            // The toast is shown only for a non-empty message.
            if (!Empty.is(msg)) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return true;
            }
            return true;
        }
    }
}
