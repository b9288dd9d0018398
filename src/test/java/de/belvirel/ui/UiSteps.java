package de.belvirel.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import de.belvirel.R;
import de.belvirel.ui.settings.SettingsActivity;
import host.Host;

/**
 * What the screen tests do as a user does: long-press, type into the app's dialogs, edit preferences
 * through their dialogs, go back. Back is done here because the host starts screens but does not
 * bring the one below back to the front with its result (the lead may want this in Host).
 */
final class UiSteps {
    private UiSteps() {
    }

    /**
     * Starts the app, logs in and waits for the playing screen.
     */
    static MainActivity loggedIn(Host host, String setupId) {
        quietWatchdog();
        host.launch(setupId);
        return host.await(MainActivity.class, 20000);
    }

    /**
     * The host runs the main looper only between its steps, and Robolectric's first screen loads
     * classes for longer than the app's 10 s ANR watchdog allows, which then restarts the app in the
     * middle of a test. The screen tests are not about that, so its thread is stopped as HostApp
     * stops the one of a previous run.
     */
    static void quietWatchdog() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("|ANR-WatchDog|".equals(t.getName())) {
                t.interrupt();
            }
        }
    }

    /**
     * Holds a finger on the screen until the long press brought up a dialog (the host's steps follow
     * real time, so a busy main thread needs more of them to pass the long-press timeout).
     */
    static Dialog longPress(Host host, Activity a) {
        Dialog before = ShadowDialog.getLatestDialog();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        host.runUntil(10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300, 200, 0));
        host.runUntil(100, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == before || !dialog.isShowing()) {
            throw new AssertionError("no dialog after the long press");
        }
        return dialog;
    }

    /** Long-presses and answers the settings password dialog; true when the settings screen opened. */
    static boolean openSettings(Host host, Activity a, String password) {
        AlertDialog dialog = (AlertDialog) longPress(host, a);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.runUntil(3000, () -> host.current() instanceof SettingsActivity);
    }

    /** The settings screen's preference fragment. */
    static PreferenceFragmentCompat settings(Activity a) {
        return (PreferenceFragmentCompat) ((SettingsActivity) a).getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static <T extends Preference> T pref(Activity settings, String key) {
        T p = settings(settings).findPreference(key);
        if (p == null) {
            throw new AssertionError("no preference " + key + " on the settings screen");
        }
        return p;
    }

    /** Clicks a preference (a checkbox toggles, a plain one runs its click listener). */
    static void click(Host host, Activity settings, String key) {
        pref(settings, key).performClick();
        host.runUntil(200, null);
    }

    /** Opens an EditTextPreference's dialog, types text and presses OK. */
    static void edit(Host host, Activity settings, String key, String text) {
        click(host, settings, key);
        DialogFragment f = (DialogFragment) settings(settings).getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        Dialog d = f.getDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(text);
        Button ok = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        host.runUntil(300, null);
    }

    /**
     * Back on the front screen (or the front screen has just finished itself); like Android, the
     * screen below (front(host) taken before it was opened) gets its result when it started the
     * front one for a result, and comes to the front.
     */
    static void back(Host host, ActivityController<?> below, int requestCode) {
        ActivityController<?> top = front(host);
        Activity a = top.get();
        if (!a.isFinishing()) {
            a.onBackPressed();
        }
        top.pause();
        below.restart();
        if (requestCode != 0) {
            shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        below.resume();
        top.stop().destroy();
        setController(host, below);
        host.runUntil(300, null);
    }

    /** The controller of the screen in front. */
    static ActivityController<?> front(Host host) {
        return controller(host);
    }

    private static ActivityController<?> controller(Host host) {
        try {
            Field f = Host.class.getDeclaredField("current");
            f.setAccessible(true);
            return (ActivityController<?>) f.get(host);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setController(Host host, ActivityController<?> c) {
        try {
            Field f = Host.class.getDeclaredField("current");
            f.setAccessible(true);
            f.set(host, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a database read off the main thread, as Room requires. */
    static <T> T db(java.util.concurrent.Callable<T> read) {
        try {
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(read).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the front screen as screens/&lt;name&gt;.png in the project copy. */
    static void save(Host host, String name) {
        try {
            Host.save(host.draw(), new File(System.getProperty("basedir"), "screens/" + name + ".png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
