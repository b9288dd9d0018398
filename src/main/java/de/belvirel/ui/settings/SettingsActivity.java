/*
 * Hosts the settings screen. onCreate shows SettingsFragment in R.id.settings, enables the action
 * bar's up arrow, fills four unset int preferences from dimension resources and posts
 * PauseResumeBgAudio(true) on the default event bus. Other objects can register
 * LifecycleCallbacks, and each registered one receives every onActivityResult this activity gets.
 * The up arrow only finishes the activity, and start() launches it for a result.
 */
package de.belvirel.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.belvirel.BuildConfig;
import de.belvirel.Config;
import de.belvirel.R;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.LeficycleCallbacksManager;
import de.belvirel.interfaces.LifecycleCallbacks;
import de.lorletec.api.events.PauseResumeBgAudio;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.SystemUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AppCompatActivity implements LeficycleCallbacksManager {

    private static final boolean DEBUG = false;
    private static final String TAG = "DBG.SettingsActivity";

    /**
     * Created on the first add, so it stays null until something registers;
     * removeLifecycleCallback and onActivityResult both allow for that. Duplicates are kept, so a
     * callback added twice is called twice.
     */
    protected ArrayList<LifecycleCallbacks> lifecycleCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        Preferences preferences = Preferences.getInstance(this);
        initDefaults(preferences, getResources());

        EventBus.getDefault().post(new PauseResumeBgAudio(true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled in onCreate; finishing returns control to the activity that
        // called start().
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void initDefaults(Preferences preferences, Resources res) {
        // A stored 0 counts as unset, because 0 is also the fallback when the key is missing. For
        // example, a fresh install reads 0 and stores the composite_video_title dimension, while
        // any nonzero value already stored is kept.
        if (preferences.getInt(R.string.key_tagesshau_title, 0) == 0) {
            preferences.setInt(R.string.key_tagesshau_title, SystemUtils.getDimenValue(res, R.dimen.composite_video_title));
        }
        if (preferences.getInt(R.string.key_tagesshau_description, 0) == 0) {
            preferences.setInt(R.string.key_tagesshau_description, SystemUtils.getDimenValue(res, R.dimen.composite_video_descr_max));
        }
        if (preferences.getInt(R.string.key_messages_title, 0) == 0) {
            preferences.setInt(R.string.key_messages_title, SystemUtils.getDimenValue(res, R.dimen.messages_video_title));
        }
        if (preferences.getInt(R.string.key_messages_description, 0) == 0) {
            preferences.setInt(R.string.key_messages_description, SystemUtils.getDimenValue(res, R.dimen.messages_video_descr_max));
        }
        // Only in builds with the web-app-home feature that are not the hotel app; the flag is
        // then set to true on every call.
        if (BuildConfig.FEATURE_WEBAPP_AS_HOME && !BuildConfig.IS_HOTEL_APP) {
            preferences.putBool("key_cycle_webapp", true);
        }
    }

    @Override
    public void addLifecycleCallback(LifecycleCallbacks callbacks) {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new ArrayList<>();
        }
        lifecycleCallbacks.add(callbacks);
    }

    @Override
    public void removeLifecycleCallback(LifecycleCallbacks callbacks) {
        if (lifecycleCallbacks == null) {
            return;
        }
        // ArrayList.remove drops only the first matching entry when a callback was registered more
        // than once.
        lifecycleCallbacks.remove(callbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!Empty.is(lifecycleCallbacks)) {
            // The list is iterated directly, so a callback must not add or remove callbacks from
            // inside onActivityResult.
            for (LifecycleCallbacks lifecycleCallback : lifecycleCallbacks) {
                lifecycleCallback.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Starts the settings screen for a result.
     */
    public static void start(Activity activity) {
        // The request code is fixed at Config.SETTINGS_REQUEST_CODE, so the caller's result
        // handling must check for that value.
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), Config.SETTINGS_REQUEST_CODE);
    }
}
