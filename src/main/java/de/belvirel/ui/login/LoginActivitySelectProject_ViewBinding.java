/*
 * Binds the activity's projectsList view to its mSpinner field and clears that field again on
 * unbind. The one-argument constructor searches from the window's decor view.
 * findRequiredViewAsType fails if the view is absent or of another type. A second unbind throws
 * IllegalStateException.
 */
package de.belvirel.ui.login;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;
import de.belvirel.view.MySpinner;

public class LoginActivitySelectProject_ViewBinding implements Unbinder {
  private LoginActivitySelectProject target;

  public LoginActivitySelectProject_ViewBinding(LoginActivitySelectProject target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivitySelectProject_ViewBinding(LoginActivitySelectProject target, View source) {
    this.target = target;

    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.projectsList, "field 'mSpinner'", MySpinner.class);
  }

  @Override
  public void unbind() {
    LoginActivitySelectProject target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpinner = null;
  }
}
