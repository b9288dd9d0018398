/*
 * Binds the spinner field of LoginActivitySelectPoi. The one-argument constructor uses the
 * window's decor view as the source, and the other finds the required poiList view as a MySpinner.
 * unbind clears both the field and the stored target, so a second unbind throws
 * IllegalStateException.
 */
package de.belvirel.ui.login;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;
import de.belvirel.view.MySpinner;

public class LoginActivitySelectPoi_ViewBinding implements Unbinder {
  private LoginActivitySelectPoi target;

  public LoginActivitySelectPoi_ViewBinding(LoginActivitySelectPoi target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivitySelectPoi_ViewBinding(LoginActivitySelectPoi target, View source) {
    this.target = target;

    // Throws if poiList is missing from the source or cannot be cast to MySpinner.
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.poiList, "field 'mSpinner'", MySpinner.class);
  }

  @Override
  public void unbind() {
    LoginActivitySelectPoi target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpinner = null;
  }
}
