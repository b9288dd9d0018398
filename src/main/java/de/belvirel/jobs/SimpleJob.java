/*
 * Job-queue job whose lifecycle hooks are all empty; it only stores the given parameters in a
 * protected field set once by the constructor.
 */
package de.belvirel.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import de.lorletec.api.jobs.JobParams;

/**
 * Network job holding {@link JobParams}; does nothing when run and is never retried
 */
public class SimpleJob extends Job {
    protected final JobParams jobParams;

    public SimpleJob(JobParams jobParams) {
        // Priority 0, and requireNetwork keeps the job queued until a network connection is
        // available.
        super(new Params(0).requireNetwork());
        this.jobParams = jobParams;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // CANCEL drops the job on the first throwable, whatever runCount is.
        return RetryConstraint.CANCEL;
    }
}
