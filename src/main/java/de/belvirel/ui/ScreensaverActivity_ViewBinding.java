/*
 * Assigns ScreensaverActivity's root, warning and web view fields from views under a source view,
 * then clears them on unbind. The two-argument constructor stores the target, and unbind uses that
 * stored target to null the same three fields before refusing any second call.
 */
package de.belvirel.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

/**
 * Binds the web kiosk screen's views from activity_screensaver. All three are required.
 */
public class ScreensaverActivity_ViewBinding implements Unbinder {
    private ScreensaverActivity target;

    @UiThread
    public ScreensaverActivity_ViewBinding(ScreensaverActivity target) {
        // Uses the window's decor view, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ScreensaverActivity_ViewBinding(ScreensaverActivity target, View source) {
        // Kept so unbind can reach the activity; a non-null value also marks the bindings as live.
        this.target = target;

        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
        target.warning = Utils.findRequiredViewAsType(source, R.id.warning, "field 'warning'", TextView.class);
        target.webview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webview'", WebView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ScreensaverActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.root = null;
        target.warning = null;
        target.webview = null;
    }
}
