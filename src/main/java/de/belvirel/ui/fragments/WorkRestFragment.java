/*
 * Shows a logo and, optionally, a repeating work/rest timer with default phases of 40 and 20
 * seconds. The logo is either a bundled drawable or, when a media id was given, fetched by a
 * background GetMediaJob whose result comes back as a GetMediaEvent checked against this
 * instance's eventId. startTimer ticks once a second on a single-thread executor, switching phase
 * when the time runs out, and posts each new state to the main thread for updateDisplay.
 * onDestroyView calls stopTimer, which drops pending posts and shuts the executor down.
 */
package de.belvirel.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.events.GetMediaEvent;
import de.belvirel.jobs.GetMediaJob;
import de.belvirel.model.Media;
import de.belvirel.ui.base.BaseBusFragment;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.SystemUtils;
import de.lorletec.common.view.CountDownView;

import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WorkRestFragment extends BaseBusFragment {
    private static final String KEY_LOGO_MEDIA_ID = "logo_media_id";
    private static final String KEY_DISPLAY_TIMER = "KEY_DISPLAY_TIMER";
    private static final long TIME_UPDATE_PERIOD = 1000;
    public static final int DEFAULT_REST_DURATION = 20;
    public static final int DEFAULT_WORK_DURATION = 40;
    /**
     * Random for each instance; tags the GetMediaJob this fragment starts and is passed to
     * hasErrors when the result arrives.
     */
    private String eventId = UUID.randomUUID().toString();

    @BindView(R.id.work_rest_status_description)
    TextView tvStatusDescription;

    @BindView(R.id.work_rest_time_left)
    TextView tvTimeLeft;

    @BindView(R.id.work_rest_circle_countdown)
    CountDownView countDownView;

    @BindView(R.id.work_rest_logo)
    ImageView ivLogo;

    @BindView(R.id.timer_container)
    LinearLayout timerContainer;

    @BindView(R.id.root)
    LinearLayout root;

    private Handler mUiHandler;
    private ScheduledThreadPoolExecutor mScheduler;

    private int workDuration;
    private int restDuration;
    /**
     * Starts at 0 with isWork false, so the first tick switches straight into a work phase.
     */
    private int timeLeft;
    private boolean isWork;
    private String logoMediaId;
    private boolean displayTimer;
    private int padding8;
    private Runnable runnable;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workDuration = DEFAULT_WORK_DURATION;
        restDuration = DEFAULT_REST_DURATION;
        Bundle args = getArguments();
        if (args != null) {
            logoMediaId = args.getString(KEY_LOGO_MEDIA_ID);
            displayTimer = args.getBoolean(KEY_DISPLAY_TIMER);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMediaEvent(GetMediaEvent event) {
        // Ignores the event when hasErrors reports true for this eventId, or when no media came
        // back.
        if (event.hasErrors(eventId) || event.media == null) {
            return;
        }

        Media media = event.media;
        // Before layout the root width is 0, so the url is built without a width; after layout,
        // the root's pixel width is passed to Cloudinary.getImageUrl.
        if (root.getWidth() == 0) {
            ImageLoader.getInstance().displayImage(Cloudinary.getImageUrl(media.getCloudinary_name(), media.getCloudinary_id()), ivLogo);
        } else {
            ImageLoader.getInstance().displayImage(Cloudinary.getImageUrl(root.getWidth(),
                    media.getCloudinary_name(),
                    media.getCloudinary_id()), ivLogo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if (isDefaultLogo()) {
            // 8 dp is converted to pixels once and reused on later view creations.
            if (padding8 == 0) {
                padding8 = SystemUtils.dpToPixel(getResources(), 8);
            }
            ivLogo.setPadding(padding8, padding8, padding8, padding8);
            ivLogo.setImageResource(R.drawable.assets_login_logo);
        } else {
            DigitalSignageApp.getJobManager().addJobInBackground(new GetMediaJob(logoMediaId, null, eventId));
        }

        if (displayTimer) {
            startTimer();
        } else {
            timerContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimer();
    }

    private boolean isDefaultLogo() {
        return logoMediaId == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_countdown_widget;
    }

    public void startTimer() {
        mUiHandler = new Handler(Looper.getMainLooper());
        // A fresh executor replaces a missing or shut-down one, since a shut-down executor rejects
        // new tasks.
        if (mScheduler == null || mScheduler.isShutdown()) mScheduler = new ScheduledThreadPoolExecutor(1);
        runnable = () -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Example: the first tick turns 0 into -1, switches to work and resets to 40; later
            // ticks count 39, 38 and so on, and the tick that reaches 0 switches to rest with 20.
            timeLeft--;
            if (timeLeft <= 0) {
                isWork = !isWork;
                timeLeft = isWork ? workDuration : restDuration;
            }
            // Copies are taken on the executor thread, so the posted update shows this tick's
            // values even if the next tick has already changed the fields.
            final boolean currentIsWork = isWork;
            final int currentTimeLeft = timeLeft;
            mUiHandler.post(() -> updateDisplay(currentIsWork, currentTimeLeft));
        };
        mScheduler.scheduleAtFixedRate(runnable, TIME_UPDATE_PERIOD, TIME_UPDATE_PERIOD, TimeUnit.MILLISECONDS);
    }

    public void stopTimer() {
        if (mUiHandler != null) {
            // Removes updates that were posted but have not run yet, so none reach the views after
            // onDestroyView.
            mUiHandler.removeCallbacksAndMessages(null);
        }
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    private void updateDisplay(boolean isWork, int timeLeft) {
        //If the fragment has already been detached when runnable call is dispatched
        if (getActivity() == null) {
            return;
        }
        tvStatusDescription.setText(getString(isWork ? R.string.work_rest_work : R.string.work_rest_rest));
        // Example: 75 seconds shows as 01:15.
        tvTimeLeft.setText(String.format("%02d:%02d", timeLeft / 60, timeLeft % 60));
        // Integer percent of the phase that has elapsed: 10 seconds into work (timeLeft 30) gives
        // (40 - 30) * 100 / 40 = 25.
        countDownView.setPercent((getCurrentPhaseDuration(isWork) - timeLeft) * 100 / getCurrentPhaseDuration(isWork));
    }

    private int getCurrentPhaseDuration(boolean isWork) {
        return isWork ? workDuration : restDuration;
    }

    /**
     * A null media id selects the bundled logo in onCreateView.
     */
    public static WorkRestFragment newInstance(String displayWidgetMediaId, boolean displayTimer) {
        final Bundle b = new Bundle();
        b.putString(KEY_LOGO_MEDIA_ID, displayWidgetMediaId);
        b.putBoolean(KEY_DISPLAY_TIMER, displayTimer);
        final WorkRestFragment displayWidgetFragment = new WorkRestFragment();
        displayWidgetFragment.setArguments(b);
        return displayWidgetFragment;
    }
}
