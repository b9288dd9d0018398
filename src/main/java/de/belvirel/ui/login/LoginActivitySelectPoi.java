/*
 * Second login step, run for a project id passed in the intent. It fetches that project's POIs
 * with a GetPoiJob. With a single POI it logs in at once; with several it fills a spinner for the
 * user to pick from. Result events come over the default bus, which is registered from onStart to
 * onStop, and are matched by this screen's eventId. A chosen POI is saved with the project in
 * preferences before control passes to BackgroundManager. Errors show a toast, log off and close
 * the screen with RESULT_CANCELED.
 */
package de.belvirel.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.events.MessageEvent;
import de.belvirel.events.PoiListSearchResultEvent;
import de.belvirel.jobs.GetPoiJob;
import de.belvirel.ui.base.BaseActivity;
import de.belvirel.view.MySpinner;
import de.lorletec.api.model.poi.Poi;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivitySelectPoi extends BaseActivity {
    private static final String EXTRA_PROJECT = "project";
    private EventBus mBus = EventBus.getDefault();
    @BindView(R.id.poiList)
    MySpinner<Poi> mSpinner;
    private String projectId;
    private JobManager jobManager;
    /**
     * Tags the POI job and filters result events, so only this screen's request is handled.
     */
    private String eventId = UUID.randomUUID().toString();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT);
        // Without a project id nothing can be loaded, so the screen closes before any layout is
        // inflated.
        if (Empty.is(projectId)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_login_select_poi);
        ButterKnife.bind(this);

        // Stays locked until a result with two or more POIs arrives.
        mSpinner.setClickable(false);
        mSpinner.setEnabled(false);

        // Any selection logs in with the chosen POI and the project id read from the intent.
        mSpinner.setOnItemSelectedEvenIfUnchangedListener(new MySpinner.ItemSelectedListener<Poi>() {
            @Override
            public void onItemSelected(Poi poi) {
                setPoiAndLogin(poi, projectId);
            }
        });

        jobManager = DigitalSignageApp.getJobManager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBus.register(this);
        // Cancels earlier jobs tagged with this eventId, and queues the new POI fetch only inside
        // the cancel callback. Older fetches are therefore cancelled before a new one starts.
        jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
            @Override
            public void onCancelled(CancelResult cancelResult) {
                jobManager.addJobInBackground(new GetPoiJob(null, eventId));
            }
        }, TagConstraint.ALL, eventId);
    }

    public void setPoiAndLogin(Poi poi, String projectId) {
        // Stores the POI and project as the login, then starts the background login from this
        // activity.
        preferences.login(poi, projectId);
        BackgroundManager.getInstance().login(LoginActivitySelectPoi.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBus.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPoiListSearchResultEvent(final PoiListSearchResultEvent event) {
        if (event.hasErrors(eventId)) {
            postError(event.getErrorMessage());
        } else if (Empty.is(event.result)) {
            postError("There are no POIs defined for this project " + projectId);
        } else if (event.result.size() == 1) {
            setPoiAndLogin(event.result.get(0), projectId);
        } else {
            // The cast requires the event's list to be an ArrayList; any other List type throws
            // ClassCastException here.
            mSpinner.setItems((ArrayList<Poi>) event.result);
            mSpinner.setClickable(true);
            mSpinner.setEnabled(true);
        }
    }

    /**
     * Shows the message as a long toast, logs off, sets RESULT_CANCELED and closes this screen.
     */
    private void postError(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        preferences.logoff();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageReceived(final MessageEvent event) {
        Toast.makeText(this, event.message, Toast.LENGTH_LONG).show();
    }

    /**
     * SINGLE_TOP reuses this screen if it is already on top instead of stacking a second copy.
     */
    public static void start(Context context, String projectId) {
        Intent intent = new Intent(context, LoginActivitySelectPoi.class);
        intent.putExtra(EXTRA_PROJECT, projectId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
