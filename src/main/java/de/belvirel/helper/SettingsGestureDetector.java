/*
 * Opens the settings screen on a long press over an activity, optionally behind a password dialog,
 * and passes single taps to an optional listener. A lifecycle observer pauses the detector on the
 * activity's ON_STOP and resumes it on ON_START, and the activity must forward its touch events to
 * onTouchEvent.
 */
package de.belvirel.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belvirel.R;
import de.belvirel.ui.settings.SettingsActivity;
import de.lorletec.common.utils.GestureDetector;

public class SettingsGestureDetector {

    private GestureDetector gestureDetector;

    public SettingsGestureDetector(final AppCompatActivity activity) {
        this(activity, null);
    }

    public SettingsGestureDetector(final AppCompatActivity activity, final GestureDetector.OnGestureListener listener) {
        // The observer is added before the detector exists; AndroidX may deliver catch-up
        // lifecycle events at once when an observer is added, which the null checks cover.
        activity.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (Lifecycle.Event.ON_STOP.equals(event)) {
                    if (gestureDetector != null) {
                        gestureDetector.pause();
                    }
                } else if (Lifecycle.Event.ON_START.equals(event)) {
                    if (gestureDetector != null) {
                        gestureDetector.resume();
                    }
                }
            }
        });
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Without a caller listener, the default handling of the single tap is used.
                if(listener != null) {
                    return listener.onSingleTapConfirmed(e);
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses arriving while the activity is finishing or destroyed are ignored.
                if(activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A boolean resource decides whether the password dialog is shown or settings open
                // directly.
                if(activity.getResources().getBoolean(R.bool.password_required_for_settings)) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.view_settings_password, null);
                    final EditText password = view.findViewById(R.id.password);

                    // Both buttons share this listener, and only the positive one compares the
                    // typed text exactly with the stored password; a wrong password just closes
                    // the dialog.
                    DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            if (Preferences.getInstance().getSettingsPassword().equals(password.getText().toString())) {
                                SettingsActivity.start(activity);
                            }
                        }
                    };
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.password_title)
                            .setView(view)
                            .setPositiveButton(R.string.password_ok, listener)
                            .setNegativeButton(R.string.password_cancel, listener)
                            .create();
                    // Checked again because the activity may have started finishing while the
                    // dialog was being built.
                    if(activity.isDestroyed() || activity.isFinishing()) {
                        return;
                    }
                    dialog.show();
                } else {
                    SettingsActivity.start(activity);
                }
            }
        });
    }

    public void onTouchEvent(final MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
    }
}
