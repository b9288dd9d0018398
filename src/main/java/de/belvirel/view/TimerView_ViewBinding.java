/*
 * Binds a TimerView's four buttons and three text views by id from a source view and writes them
 * into the target's fields. Each button gets a debouncing click listener that calls the matching
 * target method, and the button views are kept so unbind can remove those listeners. unbind clears
 * the target fields, the listeners and the stored views, and it may be called only once.
 */
package de.belvirel.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.belvirel.R;

public class TimerView_ViewBinding implements Unbinder {
  private TimerView target;

  private View playView;
  private View pauseResumeView;
  private View stopView;
  private View settingsView;

  public TimerView_ViewBinding(TimerView target) {
    // Looks the views up inside the target itself.
    this(target, target);
  }

  public TimerView_ViewBinding(final TimerView target, View source) {
    this.target = target;

    View view;
    // A missing id fails here, with the given field and method description in the error.
    view = Utils.findRequiredView(source, R.id.play, "field 'mPlayButton' and method 'play'");
    target.mPlayButton = Utils.castView(view, R.id.play, "field 'mPlayButton'", ImageButton.class);
    playView = view;
    // The debouncing listener filters rapid repeated taps before forwarding the click to play().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.play();
      }
    });
    view = Utils.findRequiredView(source, R.id.pause_resume, "field 'mPauseResumeButton' and method 'pause_resume'");
    target.mPauseResumeButton = Utils.castView(view, R.id.pause_resume, "field 'mPauseResumeButton'", ImageButton.class);
    pauseResumeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pause_resume();
      }
    });
    view = Utils.findRequiredView(source, R.id.stop, "field 'mStopButton' and method 'stop'");
    target.mStopButton = Utils.castView(view, R.id.stop, "field 'mStopButton'", ImageButton.class);
    stopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stop();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings, "field 'mSettingsButton' and method 'settings'");
    target.mSettingsButton = Utils.castView(view, R.id.settings, "field 'mSettingsButton'", ImageButton.class);
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.settings();
      }
    });
    // The text views need no listeners, so only their typed references are stored.
    target.mdisplay = Utils.findRequiredViewAsType(source, R.id.display, "field 'mdisplay'", TextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    target.mtitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mtitle'", TextView.class);
  }

  @Override
  public void unbind() {
    TimerView target = this.target;
    // A second call fails here, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the TimerView's bound fields are null until it binds again.
    target.mPlayButton = null;
    target.mPauseResumeButton = null;
    target.mStopButton = null;
    target.mSettingsButton = null;
    target.mdisplay = null;
    target.mMessage = null;
    target.mtitle = null;

    // Removing the listeners drops their references to the target.
    playView.setOnClickListener(null);
    playView = null;
    pauseResumeView.setOnClickListener(null);
    pauseResumeView = null;
    stopView.setOnClickListener(null);
    stopView = null;
    settingsView.setOnClickListener(null);
    settingsView = null;
  }
}
