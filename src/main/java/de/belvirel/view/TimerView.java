/*
 * Compound timer control: each constructor inflates the timer layout into this FrameLayout,
 * ButterKnife binds its buttons and text fields, and button clicks are forwarded to an
 * OnTimerActionListener. Button enablement follows a playing or stopped state, and mIsPaused
 * tracks the pause/resume toggle and its icon. Bindings are released on detach and recreated on
 * the next attach.
 */
package de.belvirel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import de.belvirel.R;
import de.belvirel.ui.TimerSettingsActivity;

public class TimerView extends FrameLayout {

    private Unbinder unbinder;

    @BindView(R.id.play)         ImageButton mPlayButton;
    @BindView(R.id.pause_resume) ImageButton mPauseResumeButton;
    @BindView(R.id.stop)         ImageButton mStopButton;
    @BindView(R.id.settings)     ImageButton mSettingsButton;

    @BindView(R.id.display) TextView mdisplay;
    @BindView(R.id.message) TextView mMessage;
    @BindView(R.id.title)   TextView mtitle;

    /**
     * Optional; every callback site checks it for null, so without a listener clicks only update
     * the buttons.
     */
    OnTimerActionListener onTimerActionListener = null;

    /**
     * Whether the clock is paused or not. This flag is used to display the proper icon and launch
     * the proper handler.
     */
    private boolean mIsPaused = false;

    public TimerView(Context context) {
        super(context);
        initializeViews(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    public void disableButtons() {
        mPlayButton.setEnabled(false);
        mPauseResumeButton.setEnabled(false);
        mStopButton.setEnabled(false);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When no inflater is returned, the layout is not added to this view.
        if (inflater != null) {
            inflater.inflate(R.layout.view_timer, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds against the root of the view hierarchy rather than this view, so the ids are
        // looked up from the top of the tree.
        unbinder = ButterKnife.bind(this, getRootView());

        // Replaces the play click listener installed during binding with a direct call to play().
        mPlayButton.setOnClickListener(view -> play());
        // Starts in the stopped state: play is enabled, pause and stop are disabled.
        enableButtonsDependingOnState(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbinding nulls every bound field, so the setters must not be called while detached.
        super.onDetachedFromWindow();
        // The null check keeps a second detach without an attach from calling unbind again, which
        // throws on a repeat call.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds only after a detach has cleared the unbinder; the first attach after
        // onFinishInflate keeps the existing binding.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this, this);
            mPlayButton.setOnClickListener(view -> play());
        }
    }

    /**
     * Play is enabled exactly when pause and stop are not; the settings button is never changed
     * here.
     */
    public void enableButtonsDependingOnState(boolean isPlaying) {
        mPlayButton.setEnabled(!isPlaying);
        mPauseResumeButton.setEnabled(isPlaying);
        mStopButton.setEnabled(isPlaying);
    }

    @OnClick(R.id.play)
    public void play() {
        if (onTimerActionListener != null) {
            this.onTimerActionListener.onTimerPlay();
        }
        this.enableButtonsDependingOnState(true);
    }

    @OnClick(R.id.pause_resume)
    public void pause_resume() {
        // Pause notifies onTimerPause and switches to the replay icon; the next click notifies
        // onTimerResume and restores the pause icon.
        if (mIsPaused) {
            if (onTimerActionListener != null) {
                this.onTimerActionListener.onTimerResume();
            }
            mPauseResumeButton.setImageResource(R.drawable.ic_av_pause);
            mIsPaused = false;
        } else {
            if (onTimerActionListener != null) {
                this.onTimerActionListener.onTimerPause();
            }
            mPauseResumeButton.setImageResource(R.drawable.ic_av_replay);
            mIsPaused = true;
        }
    }

    @OnClick(R.id.stop)
    public void stop() {
        // Restores the pause icon and clears the paused flag without notifying the listener.
        mPauseResumeButton.setImageResource(R.drawable.ic_av_pause);
        mIsPaused = false;
        if (onTimerActionListener != null) {
            this.onTimerActionListener.onTimerStop();
        }
        this.enableButtonsDependingOnState(false);
    }

    public void setOnTimerActionListener(OnTimerActionListener onTimerActionListener) {
        this.onTimerActionListener = onTimerActionListener;
    }

    public void setDisplayText(String text) {
        this.mdisplay.setText(text);
    }

    public void setMessageText(String text) {
        this.mMessage.setText(text);
    }

    public void setTitle(String title) {
        this.mtitle.setText(title);
    }

    @OnClick(R.id.settings)
    public void settings() {
        // Opens the settings screen through the activity's static starter, using this view's
        // context.
        TimerSettingsActivity.start(this.getContext());
    }

    /**
     * Receives the four button actions; play and stop also update the button states after
     * notifying.
     */
    public interface OnTimerActionListener {
        void onTimerPlay();
        void onTimerPause();
        void onTimerStop();
        void onTimerResume();
    }

}
