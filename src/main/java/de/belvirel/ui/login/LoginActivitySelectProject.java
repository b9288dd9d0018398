/*
 * Lets the user pick one project from a list passed in the launching intent, saves the chosen id
 * in preferences and starts the next login step, LoginActivitySelectPoi, with it. start() wraps
 * the list with Parceler into the intent, and onCreate unwraps it and binds the views. onStart
 * then decides: a single project is taken at once and the activity finishes, while several fill a
 * spinner whose selection follows the same path. A missing or empty list, or any exception in
 * onStart, logs the user off, posts the message on the event bus and finishes with
 * RESULT_CANCELED.
 */
package de.belvirel.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.belvirel.R;
import de.belvirel.events.MessageEvent;
import de.belvirel.ui.base.BaseActivity;
import de.belvirel.view.MySpinner;
import de.lorletec.api.model.Project;
import de.lorletec.common.utils.L;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

public class LoginActivitySelectProject extends BaseActivity {

    private static final String TAG = "DBG.LoginProject";
    private static final boolean DEBUG = false;

    private static final String EXTRA_PROJECTS = "projects";

    private EventBus mBus = EventBus.getDefault();

    @BindView(R.id.projectsList)
    MySpinner<Project> mSpinner;

    private ArrayList<Project> projects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            // Without extras projects stays null, which onStart treats as the no-projects error.
            projects = (ArrayList<Project>) Parcels.unwrap(getIntent().getExtras().getParcelable(EXTRA_PROJECTS));
        }

        setContentView(R.layout.activity_login_select_project);
        ButterKnife.bind(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            if (projects == null || projects.isEmpty()) {
                throw new IllegalStateException("There are no projects defined for this user");
            }

            // With exactly one project no choice is shown: it is saved, the next activity is
            // started, and this one finishes so it is left out of the back stack.
            if (projects.size() == 1) {
                onProjectSelected(projects.get(0));
                finish();
            } else {
                mSpinner.setHint(getString(R.string.project_select_one));

                mSpinner.setOnItemSelectedEvenIfUnchangedListener(new MySpinner.ItemSelectedListener<Project>() {
                    @Override
                    public void onItemSelected(Project object) {
                        onProjectSelected(object);
                    }
                });

                mSpinner.setItems(projects);
            }
        } catch (Exception e) {
            L.e(TAG, e, "onStart");

            // Every failure here, including the no-projects case thrown above, clears the login
            // and reports e.getMessage() to event bus subscribers before cancelling.
            preferences.logoff();

            mBus.post(new MessageEvent(e.getMessage()));

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void onProjectSelected(Project object) {
        // The id is stored before the next activity is started, and the same id is also passed to
        // it directly.
        preferences.setProjectId(object.getId());
        moveNext(object.getId());
    }


    public static void start(Context context, ArrayList<Project> projects) {
        Intent intent = new Intent(context, LoginActivitySelectProject.class);
        intent.putExtra(EXTRA_PROJECTS, Parcels.wrap(projects));
        // With FLAG_ACTIVITY_SINGLE_TOP an instance already on top of the task is reused, and
        // onCreate does not run again for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void moveNext(String projectId) {
        // Go to the next step --> location activity.
        LoginActivitySelectPoi.start(this, projectId);
    }
}
