/*
 * Wires MainActivityBase's view fields to views found by id under a root view. It also routes
 * clicks on the fullscreen button to target.onFullScreenButtonClick. The one-argument constructor
 * uses the activity window's decor view as that root. Every lookup goes through the findRequired
 * helpers, so a missing id or a view of the wrong class stops construction instead of leaving a
 * field null. unbind undoes the work: it nulls every bound field and detaches the click listener,
 * and it may run only once.
 */
package de.belvirel.ui.base;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.belvirel.R;
import de.belvirel.view.TimerView;
import de.lorletec.common.view.ClockTextView;
import de.lorletec.common.view.RingProgressBar;

public class MainActivityBase_ViewBinding implements Unbinder {
  private MainActivityBase target;

  private View fullscreenView;

  public MainActivityBase_ViewBinding(MainActivityBase target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The description strings passed to each lookup name the field, and the method where one
   * applies, in the error raised when a view is missing.
   */
  public MainActivityBase_ViewBinding(final MainActivityBase target, View source) {
    this.target = target;

    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", ViewGroup.class);
    target.android_device_id = Utils.findRequiredViewAsType(source, R.id.android_device_id, "field 'android_device_id'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    target.messageWrapper = Utils.findRequiredView(source, R.id.message_wrapper, "field 'messageWrapper'");
    target.play_pause = Utils.findRequiredViewAsType(source, R.id.play_pause, "field 'play_pause'", ImageView.class);
    target.timerView = Utils.findRequiredViewAsType(source, R.id.timer, "field 'timerView'", TimerView.class);
    target.timerViewContainer = Utils.findRequiredViewAsType(source, R.id.timer_container, "field 'timerViewContainer'", ViewGroup.class);
    View view;
    // The fullscreen view is looked up once as a plain View and then cast. It is also kept in
    // fullscreenView because unbind needs it to detach the listener after the target's fields are
    // cleared.
    view = Utils.findRequiredView(source, R.id.fullscreen, "field 'fullscreenButton' and method 'onFullScreenButtonClick'");
    target.fullscreenButton = Utils.castView(view, R.id.fullscreen, "field 'fullscreenButton'", ImageButton.class);
    fullscreenView = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so one tap
    // triggers one fullscreen toggle.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullScreenButtonClick();
      }
    });
    target.ringProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_ring, "field 'ringProgressBar'", RingProgressBar.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    // Same RingProgressBar class as ringProgressBar, but bound to a different id.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", RingProgressBar.class);
    target.progressBarIntermediate = Utils.findRequiredViewAsType(source, R.id.progress_bar_intermediate, "field 'progressBarIntermediate'", ProgressBar.class);
    target.clock = Utils.findRequiredViewAsType(source, R.id.clock, "field 'clock'", ClockTextView.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MainActivityBase target = this.target;
    // Because target is cleared before the fields, a second call to unbind reaches this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logo = null;
    target.content = null;
    target.android_device_id = null;
    target.message = null;
    target.messageWrapper = null;
    target.play_pause = null;
    target.timerView = null;
    target.timerViewContainer = null;
    target.fullscreenButton = null;
    target.ringProgressBar = null;
    target.webView = null;
    target.progressBar = null;
    target.progressBarIntermediate = null;
    target.clock = null;
    target.root = null;

    // The anonymous listener captures target, so removing it stops the view from keeping the
    // activity reachable.
    fullscreenView.setOnClickListener(null);
    fullscreenView = null;
  }
}
