/*
 * Connects LoginActivity's layout to its fields and handlers: each required view is looked up
 * under the given root, assigned to an activity field, and given an editor-action or click
 * listener that calls an activity method. The view references kept in this object exist so that
 * unbind can detach those listeners afterwards. unbind nulls every bound field on the activity and
 * may run only once.
 */
package de.belvirel.ui.login;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.belvirel.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Kept apart from the activity's fields because unbind nulls those fields before it removes the
   * listeners.
   */
  private View usernameView;
  private View passwordView;
  private View loginButtonView;
  private View login2View;
  private View lucySendView;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // The decor view is the search root, so the activity's content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not in the layout, and castView then checks the widget
    // type, so a mismatched layout fails here rather than at first use.
    view = Utils.findRequiredView(source, R.id.username, "field 'mUsername' and method 'onEditorActionSetupIdClick'");
    target.mUsername = Utils.castView(view, R.id.username, "field 'mUsername'", EditText.class);
    usernameView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // The action id and key event are forwarded, and the returned boolean tells the TextView
        // whether the action was consumed.
        return target.onEditorActionSetupIdClick(p1, p2);
      }
    });
    view = Utils.findRequiredView(source, R.id.password, "field 'mPassword' and method 'onEditorActionPasswordClick'");
    target.mPassword = Utils.castView(view, R.id.password, "field 'mPassword'", EditText.class);
    passwordView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEditorActionPasswordClick(p1, p2);
      }
    });
    target.tvPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.privacy_policy, "field 'tvPrivacyPolicy'", TextView.class);
    view = Utils.findRequiredView(source, R.id.loginButton, "field 'loginButton' and method 'onLoginButtonClick'");
    target.loginButton = Utils.castView(view, R.id.loginButton, "field 'loginButton'", Button.class);
    loginButtonView = view;
    // DebouncingOnClickListener ignores clicks on any debounced view until its posted re-enable
    // runs on the main thread, so a fast double tap calls onLoginButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login2, "field 'login2' and method 'onLogin2Click'");
    target.login2 = Utils.castView(view, R.id.login2, "field 'login2'", TextView.class);
    login2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogin2Click();
      }
    });
    // These three views get no listener, so unbind only clears their fields.
    target.progress_circle = Utils.findRequiredView(source, R.id.progress_circle, "field 'progress_circle'");
    target.progress_loading = Utils.findRequiredView(source, R.id.progress_loading, "field 'progress_loading'");
    target.progress_space = Utils.findRequiredView(source, R.id.progress_space, "field 'progress_space'");
    view = Utils.findRequiredView(source, R.id.lucy_send, "field 'lucy_send' and method 'lucy_send'");
    // Bound as a plain View without a cast, so any widget type at this id is accepted.
    target.lucy_send = view;
    lucySendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lucy_send();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second call reaches this check because target was set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUsername = null;
    target.mPassword = null;
    target.tvPrivacyPolicy = null;
    target.loginButton = null;
    target.login2 = null;
    target.progress_circle = null;
    target.progress_loading = null;
    target.progress_space = null;
    target.lucy_send = null;

    ((TextView) usernameView).setOnEditorActionListener(null);
    usernameView = null;
    ((TextView) passwordView).setOnEditorActionListener(null);
    passwordView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    login2View.setOnClickListener(null);
    login2View = null;
    lucySendView.setOnClickListener(null);
    lucySendView = null;
  }
}
