/*
 * Connects WorkRestFragment's six view fields, including the countdown view and the timer
 * container, to the views with matching ids, and clears them on unbind. Each required lookup
 * throws if its id is missing from the given view, and unbind nulls every field and the target.
 */
package de.belvirel.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;
import de.lorletec.common.view.CountDownView;

public class WorkRestFragment_ViewBinding implements Unbinder {
  private WorkRestFragment target;

  @UiThread
  public WorkRestFragment_ViewBinding(WorkRestFragment target, View source) {
    this.target = target;

    // Lookups run in field order, and the first missing id stops binding with an exception naming
    // that field.
    target.tvStatusDescription = Utils.findRequiredViewAsType(source, R.id.work_rest_status_description, "field 'tvStatusDescription'", TextView.class);
    target.tvTimeLeft = Utils.findRequiredViewAsType(source, R.id.work_rest_time_left, "field 'tvTimeLeft'", TextView.class);
    target.countDownView = Utils.findRequiredViewAsType(source, R.id.work_rest_circle_countdown, "field 'countDownView'", CountDownView.class);
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.work_rest_logo, "field 'ivLogo'", ImageView.class);
    target.timerContainer = Utils.findRequiredViewAsType(source, R.id.timer_container, "field 'timerContainer'", LinearLayout.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkRestFragment target = this.target;
    // Guards against a second unbind, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvStatusDescription = null;
    target.tvTimeLeft = null;
    target.countDownView = null;
    target.ivLogo = null;
    target.timerContainer = null;
    target.root = null;
  }
}
