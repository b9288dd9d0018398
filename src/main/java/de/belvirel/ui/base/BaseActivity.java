package de.belvirel.ui.base;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import de.belvirel.events.MessageEvent;
import de.belvirel.events.ScreenMirrorEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.ui.ScreenMirrorActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens. It gives subclasses the preferences and the screen size in use, and
 * shows user messages posted on the bus.
 * <p>
 * The bus registration is made in onResume and only when not yet registered, because some
 * subclasses register themselves (MainActivityBase in onCreate, ScreensaverActivity and
 * LoginActivitySelectPoi in onStart) and a second register call would throw. It is dropped in
 * onDestroy, again only when still registered, since those subclasses unregister in onStop.
 */
public class BaseActivity extends AppCompatActivity {

    protected Preferences preferences;

    /**
     * Screen size used for content layout: the custom resolution when set in the settings,
     * otherwise the real display size.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = Preferences.getInstance(this);

        // The real size includes the system bar areas, as the kiosk screens hide them.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        preferences.setRealScreenWidth(metrics.widthPixels);
        preferences.setRealScreenHeight(metrics.heightPixels);
        updateScreenSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A custom resolution may have been changed in the settings meanwhile.
        updateScreenSize();

        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    private void updateScreenSize() {
        mScreenWidth = preferences.getScreenWidth();
        mScreenHeight = preferences.getScreenHeight();
    }

    /**
     * Messages posted without a toast flag are meant for the player's message line
     * (ShowController), so only toast messages are shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageReceived(final MessageEvent event) {
        if (event.showToast) {
            Toast.makeText(this, event.message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A started mirroring session opens the mirror screen. Only the screen in front reacts, as
     * screens further back in the task stay registered until they are destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenMirrorEvent(ScreenMirrorEvent event) {
        if (event.isStart && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            ScreenMirrorActivity.start(this);
        }
    }
}
