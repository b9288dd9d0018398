package de.lorletec.api.jobs;

import com.birbit.android.jobqueue.CancelReason;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.nostra13.universalimageloader.utils.L;

import de.lorletec.api.base.ApiException;
import de.lorletec.api.base.BaseApiResponse;
import de.lorletec.api.model.common.ApiError;
import de.lorletec.common.utils.Empty;

import java.lang.reflect.ParameterizedType;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseJob<Result, Event extends BaseEvent<Result>> extends Job {

    protected EventBus bus;

    //JOB PROPERTIES - START
    public String eventId; //id which can be custom set
    public boolean isSticky;
    protected boolean publishResult = true;
    public Integer page;

    protected Integer limit;

    public JobParams jobParams;

    private static final int RETRY_LIMIT = 3;

    //define priority
    protected static final int PRIORITY_HIGH = 1;
    protected static final int PRIORITY_NORMAL = 0;
    //JOB PROPERTIES - END

    public BaseJob(Params params, boolean publishResult) {
        super(params);
        this.publishResult = publishResult;
        // bus is set only when results are published; any use of bus must come after a
        // publishResult or null check.
        if (publishResult) {
            bus = EventBus.getDefault();
        }
    }

    public BaseJob() {
        // The default constructor adds no tag, unlike the eventId constructors.
        super(new Params(PRIORITY_NORMAL));
        publishResult = true;
        bus = EventBus.getDefault();
    }

    public BaseJob(String eventId) {
        this(eventId, true);
    }

    public BaseJob(String eventId, boolean publishResult) {
        // With a non-empty eventId the job is tagged with it in the queue; an empty or null id
        // gives untagged params.
        super(createTaggedParam(eventId));
        this.eventId = eventId;
        this.publishResult = publishResult;
        if (publishResult) {
            bus = EventBus.getDefault();
        }
    }

    public BaseJob(JobParams jobParams) {
        this(jobParams.eventId, jobParams.publishResult);
        this.page = jobParams.page;
        this.limit = jobParams.limit;
        this.jobParams = jobParams;
    }

    public BaseJob(boolean publishResult) {
        this();
        this.publishResult = publishResult;
        if (publishResult) {
            bus = EventBus.getDefault();
        }
    }

    @Override
    public void onAdded() {
    }

    /**
     * Does the actual work of the job: gets the api result and, when results are published,
     * posts a success event carrying it (the result can be null).
     */
    @Override
    public void onRun() throws Throwable {
        // Runs even when publishResult is false, so the job's work still happens; only the event
        // is skipped.
        Result response = getApiResult();
        //no event should be posted?
        if (!publishResult) return;

        //default implementation - real implementation should be created in overriding
        BaseEvent<Result> evt = createEventWithSuccess(response);

        // A null event means createEvent failed, so nothing is posted.
        if (evt == null) {
            //don't post anything here
            return;
        }
        if (evt.isSticky) {
            bus.postSticky(evt);
        } else {
            bus.post(evt);
        }
    }

    protected void post(Object event) {
        // Also skips posting once the job is cancelled.
        if (bus != null && !isCancelled()) {
            bus.post(event);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        //job has been cancelled
        if (cancelReason == CancelReason.REACHED_RETRY_LIMIT && throwable instanceof ApiException) {
            onNetworkException((ApiException) throwable);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Jobs that publish nothing fail silently after one run.
        if (!publishResult) {
            //don't retry when we don't publish results
            return RetryConstraint.CANCEL;
        }
        // retry until the maximum run count is reached
        return runCount < maxRunCount ? RetryConstraint.RETRY : RetryConstraint.CANCEL;
    }

    /**
     * Creates new event of the generic event type
     */
    @SuppressWarnings("unchecked")
    protected BaseEvent<Result> createEvent() {
        try {
            // Index 1 is the Event type argument. This works only when getClass() directly extends
            // BaseJob with concrete type arguments; otherwise the cast or lookup throws, is
            // caught, and null is returned.
            Class<Event> eventClass = (Class<Event>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
            // Needs a public no-argument constructor on the event class, because getConstructor
            // only finds public ones.
            return eventClass.getConstructor().newInstance();
        } catch (Exception e) {
            L.e(e, "createEvent");
            return null;
        }
    }

    protected void onNetworkException(ApiException throwable) {
        if (!publishResult) return;
        BaseEvent<Result> event = createEventWithError(throwable);
        bus.post(event);
    }

    private BaseEvent<Result> createEventWithError(Throwable throwable) {
        BaseEvent<Result> evt = createEvent();
        if (evt == null) {
            //event can't be created
            return null;
        }

        // The tag comes from the live jobParams only; it is not parcelled.
        if (jobParams != null) {
            evt.tag = jobParams.tag;
        }
        evt.eventId = eventId;
        evt.isSticky = isSticky;
        evt.throwable = throwable;

        Integer errorCode = null;
        String errorField = null;
        String msg = null;
        if (throwable != null && throwable instanceof ApiException) {
            BaseApiResponse baseApiResponse = ((ApiException) throwable).error;
            if (!Empty.is(baseApiResponse.errors)) {
                //if we got errors lets use this
                ApiError apiError = baseApiResponse.errors.get(0);
                // The first entry in errors wins. Its code and message fall back to the response's
                // own values, and path is preferred over field.
                errorCode = Empty.is(apiError.code) ? baseApiResponse.code : apiError.code;
                msg = Empty.is(apiError.message) ? baseApiResponse.message : apiError.message;
                errorField = Empty.is(apiError.path) ? apiError.field : apiError.path;
            } else {
                //use standard message property
                errorCode = baseApiResponse.code;
                msg = baseApiResponse.message;
            }
        }

        evt.errorCode = errorCode;
        evt.errorField = errorField;

        // A non-empty API message is used first; only non-API throwables fall back to their
        // localized message, so an ApiException with no message leaves message null.
        if (!Empty.is(msg)) {
            //if we are able to set error message, set it
            evt.message = msg;
        } else if (!(throwable instanceof ApiException)) {
            //if exception is more generic try use its localized message...
            evt.message = throwable.getLocalizedMessage();
        }

        return evt;
    }

    protected BaseEvent<Result> createEventWithSuccess(Result result) {
        BaseEvent<Result> evt = createEvent();
        if (evt == null) {
            //event can't be created
            return null;
        }
        if (jobParams != null) {
            evt.tag = jobParams.tag;
        }
        evt.eventId = eventId;
        evt.isSticky = isSticky;
        // Posted as a success even when result is null.
        evt.result = result; //can be null
        return evt;
    }

    /**
     * Provides api call, or in case we don't publish result (="publishResult") to event it can provide any another data
     * @return response
     */
    protected Result getApiResult() {
        // Returns null unless overridden, so onRun then posts a success event with a null result.
        return null;
    }

    public BaseJob sticky(boolean sticky) {
        this.isSticky = sticky;
        return this;
    }

    private static Params createTaggedParam(String eventId) {
        if (Empty.is(eventId)) {
            return new Params(PRIORITY_NORMAL);
        }
        return new Params(PRIORITY_NORMAL).addTags(eventId);
    }

    @Override
    protected int getRetryLimit() {
        // Values from shouldReRunOnThrowable are compared against this limit.
        return RETRY_LIMIT;
    }
}
