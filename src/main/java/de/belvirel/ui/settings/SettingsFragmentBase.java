/*
 * Settings screen for a signage app, built on AndroidX preferences: it inflates one preference
 * XML, then in onViewCreated wires listeners that check edits, keep summaries current and push new
 * values into app-wide singletons such as the RFID manager, the background queue, the playlist
 * cache and the content domain. Hotel and solarium builds wire only the device id,
 * restart-on-reboot, login and close-app entries; other builds remove whole groups depending on
 * kiosk status and build flags. While an RFID manager exists, the fragment listens on EventBus for
 * hardware results and updates the serial port list. On destroy it reschedules the proxy update if
 * the schedule changed and resumes the queue unless the app is being closed.
 */
package de.belvirel.ui.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import de.belvirel.BuildConfig;
import de.belvirel.Config;
import de.belvirel.DigitalSignageApp;
import de.belvirel.Feature;
import de.belvirel.FlavorManager;
import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.events.RfidHardwareSelected;
import de.belvirel.events.ScreenDimensionChangedEvent;
import de.belvirel.events.WebCacheClearEvent;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.Android10CompatInt;
import de.belvirel.interfaces.SimpleCallback;
import de.belvirel.jobs.ProxyUpdateWork;
import de.belvirel.jobs.UpdateDeviceJob;
import de.belvirel.reboot.RestartReceiver;
import de.belvirel.ui.ScreenMirrorActivity;
import de.belvirel.ui.cache.CacheListActivity;
import de.lorletec.appupdate.AppUpdate;
import de.lorletec.appupdate.FNDeviceAdminReceiver;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Dpm;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.Shell;
import de.lorletec.common.utils.SystemUtils;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the change and click listener for many preferences at once; onPreferenceChange and
 * onPreferenceClick tell them apart by key, so adding a preference to either method also needs it
 * registered in onViewCreated or a setup helper.
 */
public class SettingsFragmentBase extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final String TAG = "DBG.SettingsFragment";
    private static final boolean DEBUG = false;

    /**
     * Both minimums are exclusive: isValidWidthOrHeight uses a strict greater-than, so 200 is
     * rejected and 201 is accepted.
     */
    private static final int MIN_VALID_SCREEN_WIDTH = 200;
    private static final int MIN_VALID_SCREEN_HEIGHT = 200;
    /**
     * 15 seconds before an unanswered password dialog is cancelled by the handler posted in
     * closeApp.
     */
    private static final long WAIT_PASSWORD_DELAY_MS = 15000;

    /**
     * Built with the looper of the thread that creates the fragment, and used only for the
     * password timeout; closeApp clears all of its pending callbacks before posting a new one.
     */
    private Handler handler = new Handler();
    /**
     * Set in onViewCreated only after the hotel/solarium early return; updateScreenSizeDescription
     * dereferences both, so it must only run after they are assigned.
     */
    private Preference p_custom_screen_h, p_custom_screen_w;
    public static final String EXTRA_FORCE_STOPPED = "EXTRA_FORCE_STOPPED";

    /**
     * Created on the first restart-on-reboot toggle; the factory may return null, so it is checked
     * again before each use.
     */
    private Android10CompatInt android10Compat;
    /**
     * Same instance as EventBus.getDefault(), which the registration code uses directly.
     */
    private EventBus bus = EventBus.getDefault();
    /**
     * Holds the password dialog so closeApp can refuse to open a second one, onPause can cancel it
     * and the timeout can clear it.
     */
    protected AlertDialog dialog;

    protected Preferences prefs;
    /**
     * Schedule read in onCreate, before any edit, and compared against the current value in
     * onDestroy.
     */
    private String proxyScheduleAtStart;
    /**
     * Set only by closeAppInt, so onDestroy does not resume the queue while the app is moving to
     * the background.
     */
    private boolean isClosingApp;
    /**
     * Both Lucy fields are set in setupLucy and read later by the search click handler.
     */
    private Preference lucy_search;
    private EditTextPreference lucy_server;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = Preferences.getInstance();
        proxyScheduleAtStart = prefs.getProxyServerSchedule();
        // Registration is tried here and again in onStart; ensureRegisterBus checks isRegistered
        // first, so the repeated call does no harm.
        ensureRegisterBus();
    }

    /**
     * Shared listener that copies the new value into the summary and accepts it, so the preference
     * then stores the value as usual.
     */
    protected final Preference.OnPreferenceChangeListener summarySetter = (pref, val) -> {
        pref.setSummary(val.toString());
        return true;
    };

    @Override
    public void onCreatePreferences(Bundle storedInstance, String root) {
        setPreferencesFromResource(R.xml.pref_general, root);
    }

    @Override
    public void onStart() {
        super.onStart();
        ensureRegisterBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors ensureRegisterBus: registration happens only when rfidManager exists, so
        // unregistering is gated the same way and RFID events arrive only between onStart and
        // onStop.
        if (DigitalSignageApp.rfidManager == null) {
            return;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void ensureRegisterBus() {
        if (DigitalSignageApp.rfidManager == null) {
            return;
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Handles four cases: serial success, failure to open a specific port (port set), failure to
     * switch to serial (no port), and USB mode with or without success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkinResultEvent(RfidHardwareSelected event) {
        if (event.isSerial) {
            if (event.status) {
                // Rebuilds the port list first, so the summary below lands on a preference that
                // exists.
                showHideSerialPort(true);
                ListPreference pref = (ListPreference) findPreference("key_rfid_serial_port");
                if (pref != null) {
                    pref.setSummary(event.port);
                }

                pref = (ListPreference) findPreference("key_rfid_mode");
                if (pref != null) {
                    pref.setSummary("Serial Port");
                }
                Toast.makeText(getContext(), R.string.successful, Toast.LENGTH_SHORT).show();
            } else {
                // A non-empty port means serial mode worked but that port failed to open, so the
                // list stays visible and only the stored choice is marked and dropped.
                if (!Empty.is(event.port)) {
                    showHideSerialPort(true);
                    Toast.makeText(getContext(), "Open port failed", Toast.LENGTH_SHORT).show();
                    ListPreference pref = (ListPreference) findPreference("key_rfid_serial_port");
                    if (pref != null) {
                        String val = Preferences.getInstance().getString("key_rfid_serial_port");
                        if (val != null) {
                            CharSequence[] entries = pref.getEntries();
                            if (entries != null) {
                                // Works on a copy of the display entries, marks the matching one
                                // and sets the copy back. Example: entries
                                // "/dev/ttyS1","/dev/ttyS3" with stored "/dev/ttyS3" become
                                // "/dev/ttyS1","/dev/ttyS3 (failed)"; entry values stay unchanged,
                                // so picking it again still yields the plain path.
                                entries = entries.clone();
                                for (int i = 0; i < entries.length; i++) {
                                    if (val.equals(entries[i])) {
                                        entries[i] = val + " (failed)";
                                        break;
                                    }
                                }
                                pref.setEntries(entries);
                            }
                            pref.setSummary(val + " (failed)");
                        }
                    }
                    // Removed only after the stored value was read for marking, so the failed port
                    // is not kept as the selection.
                    Preferences.getInstance().remove("key_rfid_serial_port");
                } else {
                    Toast.makeText(getContext(), "Serial mode set failed", Toast.LENGTH_SHORT).show();
                    showHideSerialPort(false);
                }
            }
        } else {
            // USB mode hides the port list; showHideSerialPort(false) also removes the stored port
            // when the list preference exists.
            showHideSerialPort(false);
            ListPreference pref = (ListPreference) findPreference("key_rfid_mode");
            if (pref != null) {
                pref.setSummary("USB Direct");
            }

            if (!event.status) {
                Toast.makeText(getContext(), "USB mode set failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When the schedule now differs from the snapshot taken in onCreate, the proxy update work
        // is scheduled again with the new value.
        String schedule = prefs.getProxyServerSchedule();
        if (!Compare.equals(schedule, proxyScheduleAtStart)) {
            ProxyUpdateWork.scheduleProxyUpdate(getContext(), schedule, true);
        }

        // Resume queueing on exit settings
        if (!isClosingApp && BuildConfig.QUEUE_ENABLED) {
            // Pairs with pauseQueue in setupQueue, although that pause happens only when the
            // project queue is enabled.
            BackgroundManager.getInstance().resumeQueue();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These four preferences are wired for every build and are dereferenced without null
        // checks, so the XML must contain them.
        Preference key_device_id = findPreference(getString(R.string.key_device_setup_id));
        key_device_id.setSummary(getDeviceSummary());
        findPreference(getString(R.string.key_restart_on_reboot)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.key_login)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_close_app)).setOnPreferenceClickListener(this);

        // Hotel and solarium builds stop here, leaving the screen size fields null and skipping
        // everything that depends on them.
        if (BuildConfig.IS_HOTEL_APP || BuildConfig.IS_SOLARIUM_APP) {
            return;
        }
        // Group handed to helpers that remove children from it; removePref tolerates a null group.
        PreferenceGroup prefsScreen = (PreferenceGroup) findPreference("prefs_general");
        setupAutoUpdate(prefsScreen);

        setupProxyServer();
        setupCacheSdCard(prefsScreen);

        Preference key_is_timer_visible = findPreference(getString(R.string.key_is_timer_visible));
        key_is_timer_visible.setOnPreferenceChangeListener(this);

        p_custom_screen_w = findPreference(getString(R.string.key_screen_width));
        p_custom_screen_h = findPreference(getString(R.string.key_screen_height));

        // Width and height get both listener kinds: a click preloads the current value into the
        // edit box, a change validates it in onPreferenceChange.
        p_custom_screen_w.setOnPreferenceChangeListener(this);
        p_custom_screen_h.setOnPreferenceChangeListener(this);
        p_custom_screen_w.setOnPreferenceClickListener(this);
        p_custom_screen_h.setOnPreferenceClickListener(this);

        // buffer_playlist
        findPreference(getString(R.string.key_buffer_playlist)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.screen_custom)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.key_buffer_status)).setOnPreferenceClickListener(this);

        setupScreenMirror(prefsScreen);
        setupTurnstile();
        setupQueue();

        boolean allowFacedetect = false;
        boolean allowWebapp = false;

        // The face detection and web app options stay only on kiosk devices; face detection also
        // needs the build feature flag.
        if (DigitalSignageApp.isKiosk) {
            // Only allow on Kiosk devices
            allowFacedetect = BuildConfig.FEATURE_FACE_DETECTION;
            allowWebapp = true;

            // With the web app as home, the cycle option stays visible but cannot be selected.
            if (BuildConfig.FEATURE_WEBAPP_AS_HOME) {
                Preference pref = findPreference("key_cycle_webapp");
                pref.setSelectable(false);
            }

        } else {
            // Disable some not allowed settings
            removePref(prefsScreen, "end_light_duration");
        }

        // Non-kiosk devices lose both web app preferences; kiosk devices show the stored duration
        // and mirror later edits into the summary.
        if (!allowWebapp) {
            removePref(prefsScreen, "key_playlist_scr_duration");
            removePref(prefsScreen, "key_cycle_webapp");
        } else {
            Preference pref = findPreference("key_playlist_scr_duration");
            pref.setSummary(String.valueOf(prefs.getPlaylistScreenDuration()));
            pref.setOnPreferenceChangeListener(summarySetter);
        }

        setupFaceDetect(allowFacedetect, prefsScreen);
        setupFonts();

        // Both lookups here are dereferenced directly, so non-hotel XML must define
        // screensaver_timeout and key_next_class_duration.
        Preference timeout = findPreference("screensaver_timeout");
        timeout.setSummary(String.valueOf(prefs.getScreensaverScreenDuration()));
        timeout.setOnPreferenceChangeListener(summarySetter);

        Preference pref = findPreference("key_next_class_duration");
        pref.setSummary(String.valueOf(prefs.getAnnounceDuration()));
        // Preloads the edit box with the value from the typed getter rather than the raw stored
        // text, and returns false so the click is not treated as consumed.
        pref.setOnPreferenceClickListener((preference) -> {
            String val = String.valueOf(prefs.getAnnounceDuration());
            ((EditTextPreference) preference).setText(val);
            return false;
        });
        pref.setOnPreferenceChangeListener((preference, val) -> {
            // An empty or zero entry is turned into 10: the helper stores 10 directly and the
            // change is rejected, so the typed value is never saved. Example: clearing the field
            // leaves 10 in storage and as the summary.
            if ("0".equals(val) || "".equals(val)) {
                prefs.setAnnounceDuration(10);
                preference.setSummary("10");
                return false;
            }
            preference.setSummary(val.toString());
            return true;
        });

        pref = findPreference("end_light_duration");
        if (pref != null) {
            pref.setSummary(String.valueOf(prefs.getEndLightDuration()));
            pref.setOnPreferenceClickListener((preference) -> {
                String val = String.valueOf(prefs.getEndLightDuration());
                ((EditTextPreference) preference).setText(val);
                return false;
            });
            pref.setOnPreferenceChangeListener((preference, val) -> {
                // Same pattern as the announce duration, with 30 as the value written for an empty
                // or zero entry.
                if ("0".equals(val) || "".equals(val)) {
                    prefs.setEndLightDuration(30);
                    preference.setSummary("30");
                    return false;
                }
                preference.setSummary(val.toString());
                return true;
            });
        }

        // Sets the starting summaries from the stored size and custom-resolution flag; it needs
        // p_custom_screen_w/h, assigned above.
        updateScreenSizeDescription(prefs.getScreenWidth(), prefs.getScreenHeight(), prefs.useCustomScreenResolution());
    }

    /**
     * Below API 21 the whole auto-update group is removed; otherwise the device owner entry is
     * configured only while enable_autoupdate is on.
     */
    private void setupAutoUpdate(PreferenceGroup prefsScreen) {
        PreferenceGroup prefAutoUpdate = (PreferenceGroup) findPreference("key_auto_update");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removePref(prefsScreen, prefAutoUpdate);
        } else if (prefs.getBool("enable_autoupdate")) {
            Preference p_device_owner = findPreference("enable_disable_admin");
            // isRooted is read only after hasPermissions() has run on this instance.
            final AppUpdate d = new AppUpdate(getContext(), 0);
            d.hasPermissions();
            // On a rooted device the entry only shows a label and is disabled; otherwise a click
            // either tries to give up device ownership or shows the adb command that grants it.
            if (d.isRooted) {
                p_device_owner.setTitle("Root enabled");
                p_device_owner.setEnabled(false);
            } else {
                p_device_owner.setEnabled(true);
                p_device_owner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        if (Dpm.isDeviceOwner(getContext(), FNDeviceAdminReceiver.class)) {
                            if (Dpm.tryToRemoveOwner(getContext(), FNDeviceAdminReceiver.class)) {
                                Toast.makeText(getContext(), "Success", Toast.LENGTH_LONG).show();
                                // Refreshes the title after ownership is removed, so it switches
                                // to the command label.
                                updateAutoUpdate(p_device_owner);
                            } else {
                                Toast.makeText(getContext(), "Failed", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // show the adb command needed to make this app the device owner
                            EditText text = new EditText(getContext());
                            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            // Command built from this app's package name and the fixed receiver
                            // class; selectAll makes it ready to copy.
                            text.setText("adb shell dpm set-device-owner "
                                    + getContext().getPackageName()
                                    + "/de.lorletec.appupdate.FNDeviceAdminReceiver");
                            text.selectAll();
                            new AlertDialog.Builder(getContext())
                                    .setTitle("ADB command to enable device owner:")
                                    .setView(text)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                        return true;
                    }
                });
                // Sets the starting title; the click handler refreshes it after a successful
                // removal.
                updateAutoUpdate(p_device_owner);
            }
        }
    }

    /**
     * Title follows the current owner state: it offers removal when this app owns the device, and
     * the setup command otherwise.
     */
    private void updateAutoUpdate(Preference p_device_owner) {
        if (Dpm.isDeviceOwner(getContext(), FNDeviceAdminReceiver.class)) {
            p_device_owner.setTitle("Disable device owner");
        } else {
            p_device_owner.setTitle("Device owner command");
        }
    }

    /**
     * Nothing happens without an RFID manager; the serial port list is shown only when the stored
     * mode is serial (the default when unset) and the manager agrees.
     */
    protected void setupRfid() {
        if (DigitalSignageApp.rfidManager == null) {
            return;
        }

        boolean show = false;
        String currMode = prefs.getString("key_rfid_mode", "serial");
        if ("serial".equals(currMode)) {
            if (!DigitalSignageApp.rfidManager.isModeSerial()) {
                ListPreference pref = (ListPreference) findPreference("key_rfid_mode");
                // The stored serial mode disagrees with the manager, so the list is switched to
                // usb; the change listener is not attached yet, so setRfidMode is not called here.
                pref.setValue("usb");
            } else {

                show = true;
            }
        }

        showHideSerialPort(show);

        // Mode changes are forwarded to the manager before the helper updates the summary to the
        // mode's display name.
        setupListPreference("key_rfid_mode", R.array.rfid_mode_values, R.array.rfid_mode_names, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (DigitalSignageApp.rfidManager != null) {
                    DigitalSignageApp.rfidManager.setRfidMode((String) newValue);
                }
                return true;
            }
        });
    }

    private void setupTurnstile() {
        // Non-kiosk devices lose the turnstile and Lucy groups, which are removed from the root
        // group; kiosk devices get RFID, Lucy, delay and connectivity options wired.
        if (!DigitalSignageApp.isKiosk) {
            PreferenceGroup prefsScreen = (PreferenceGroup) findPreference("root");
            removePref(prefsScreen, "key_turnstile");
            removePref(prefsScreen, "prefs_lucy");
            return;
        }
        setupRfid();
        setupLucy();
        // The delay callback is called only for a valid, changed value; see
        // setupDefaultIntPreference.
        setupDefaultIntPreference("key_turnstile_delay", R.integer.turnstile_delay_default, new SimpleCallback<Integer>() {
            @Override
            public void onSuccess(Integer data) {
                if (DigitalSignageApp.rfidManager != null) {
                    DigitalSignageApp.rfidManager.setRelayAutocloseDelaySec(data);
                }
            }
        });
        setupAllowTurnstileWithoutInternet();

        Preference pref = findPreference("key_is_turnstile");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Anything other than Boolean.TRUE, including null, counts as false; the device
                // update is queued on the background job manager.
                boolean val = Boolean.TRUE.equals(newValue);
                UpdateDeviceJob job = new UpdateDeviceJob(val);
                DigitalSignageApp.jobManager.addJobInBackground(job);
                return true;
            }
        });
    }

    /**
     * Restricts the edit dialog keyboard to digits; keys that are missing or not
     * EditTextPreference are ignored.
     */
    private void setPrefIsNumbers(String key) {
        Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            etp.setOnBindEditTextListener(edit -> edit.setInputType(InputType.TYPE_CLASS_NUMBER));
        }
    }

    protected void setupAllowTurnstileWithoutInternet() {
        Preference pref = findPreference("key_turnstile_allow_without_internet");
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                if (DigitalSignageApp.rfidManager != null) {
                    DigitalSignageApp.rfidManager.allowOpenTurnstileWithoutInternet(Boolean.TRUE.equals(newValue));
                }
                return true;
            });
        }
    }

    /**
     * Expects rfidManager to be non-null when show is true. With no ports it shows a toast,
     * removes the list and its stored value, and returns false; otherwise it creates or refreshes
     * the list. Hiding removes the list and its stored value.
     */
    private boolean showHideSerialPort(boolean show) {
        ListPreference pref = (ListPreference) findPreference("key_rfid_serial_port");
        PreferenceGroup prefsScreen = (PreferenceGroup) findPreference("key_turnstile");

        if (show) {
            String[] ports = DigitalSignageApp.rfidManager.getSerialPorts();
            if (Empty.is(ports)) {
                Toast.makeText(getContext(), "Serial ports get failed", Toast.LENGTH_SHORT).show();
                removePref(prefsScreen, pref);
                Preferences.getInstance().remove("key_rfid_serial_port");
                return false;
            } else {
                if (pref == null) {
                    // Created on demand with the group's context; order 1 places it near the top
                    // of the turnstile group.
                    pref = new ListPreference(prefsScreen.getContext());
                    pref.setKey("key_rfid_serial_port");
                    pref.setTitle(R.string.rfid_serial_port);
                    pref.setOrder(1);
                    prefsScreen.addPreference(pref);
                }

                // Entries and values use the same strings, so the shown text equals the stored
                // value; checkinResultEvent relies on this to match the stored port.
                pref.setEntryValues(ports);
                pref.setEntries(ports);
                pref.setSummary(Preferences.getInstance().getString("key_rfid_serial_port"));

                // A port the manager cannot open is rejected and not stored; an accepted port is
                // marked "(checking...)" until a hardware event replaces the summary.
                pref.setOnPreferenceChangeListener((preference, newValue) -> {
                    if (!DigitalSignageApp.rfidManager.setSerialPort((String) newValue)) {
                        Toast.makeText(getContext(), "Open port failed", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    preference.setSummary((String) newValue + " (checking...)");
                    return true;
                });
            }

        } else {
            if (pref != null) {
                removePref(prefsScreen, pref);
                Preferences.getInstance().remove("key_rfid_serial_port");
            }
        }
        return true;
    }

    /**
     * Each of the four font sizes shows its stored int (0 when unset) and mirrors edits through
     * summarySetter.
     */
    private void setupFonts() {
        Preference pref_tss_title = findPreference(getString(R.string.key_tagesshau_title));
        pref_tss_title.setSummary(String.valueOf(prefs.getInt(R.string.key_tagesshau_title, 0)));
        pref_tss_title.setOnPreferenceChangeListener(summarySetter);

        Preference pref_tss_des = findPreference(getString(R.string.key_tagesshau_description));
        pref_tss_des.setSummary(String.valueOf(prefs.getInt(R.string.key_tagesshau_description, 0)));
        pref_tss_des.setOnPreferenceChangeListener(summarySetter);

        Preference pref_message_title = findPreference(getString(R.string.key_messages_title));
        pref_message_title.setSummary(String.valueOf(prefs.getInt(R.string.key_messages_title, 0)));
        pref_message_title.setOnPreferenceChangeListener(summarySetter);

        Preference pref_message_des = findPreference(getString(R.string.key_messages_description));
        pref_message_des.setSummary(String.valueOf(prefs.getInt(R.string.key_messages_description, 0)));
        pref_message_des.setOnPreferenceChangeListener(summarySetter);
    }

    private void setupCacheSdCard(PreferenceGroup prefsScreen) {
        // Disabled
        removePref(prefsScreen, "cache_to_sd_enabled");
        removePref(prefsScreen, "cache_content_on_sd_interval");
    }

    private void setupProxyServer() {
        Preference pref = findPreference("cache_proxy_server_enabled");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean val = (Boolean) newValue;
                    // Enabling checks the stored address with HttpUrl.get; when it does not parse,
                    // the parser's message is shown and the content domain is left as it was, but
                    // the switch change is still accepted.
                    if (Boolean.TRUE.equals(val)) {
                        String addr = prefs.getString("cache_proxy_server_addr");
                        try {
                            HttpUrl.get(addr);
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Cloudinary.setContentDomain(addr);
                    } else {
                        // Disabling clears the content domain.
                        Cloudinary.setContentDomain(null);
                    }
                    return true;
                }
            });
        }

        pref = findPreference("cache_proxy_server_addr");
        if (pref != null) {
            pref.setSummary(prefs.getString("cache_proxy_server_addr"));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String addr = (String) newValue;
                    // Empty or unparsable addresses are rejected and not stored; a valid one
                    // becomes the summary and the content domain at once, whatever the enable
                    // switch says.
                    if (Empty.is(addr)) {
                        return false;
                    }

                    try {
                        HttpUrl.get(addr);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    preference.setSummary(addr);
                    Cloudinary.setContentDomain(addr);

                    return true;
                }
            });
        }

        // The schedule list only gets name summaries here; its change is acted on in onDestroy.
        setupListPreference("cache_proxy_server_schedule",
                R.array.cache_proxy_update_values,
                R.array.cache_proxy_update_names,
                null);
    }

    /**
     * Missing keys are skipped. The optional listener can veto a change, and then the summary
     * keeps its old text; otherwise the summary shows the display name for the new value.
     */
    private void setupListPreference(String key, int values, int names, Preference.OnPreferenceChangeListener listener) {
        Preference pref = findPreference(key);
        if (pref == null) {
            return;
        }

        pref.setSummary(getListTitle(prefs.getString(key), values, names));
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            if (listener != null && !listener.onPreferenceChange(preference, newValue)) {
                return false;
            }

            preference.setSummary(getListTitle((String) newValue, values, names));
            return true;
        });
    }

    /**
     * Null-tolerant so callers can pass lookups for preferences that the XML or an earlier removal
     * may have left out.
     */
    private void removePref(PreferenceGroup prefsScreen, Preference p) {
        if (prefsScreen == null || p == null) {
            return;
        }
        prefsScreen.removePreference(p);
    }

    protected void removePref(PreferenceGroup prefsScreen, String key) {
        removePref(prefsScreen, findPreference(key));
    }

    /**
     * With the feature on, clicks go to onPreferenceClick, which opens the QR mirror screen and
     * finishes the host activity.
     */
    private void setupScreenMirror(PreferenceGroup prefsScreen) {
        Preference p = findPreference("key_start_mirroring");

        if (BuildConfig.FEATURE_SCREEN_MIRRORING) {
            if (p != null) {
                p.setOnPreferenceClickListener(this);
            }
        } else {
            removePref(prefsScreen, p);
        }
    }


    /**
     * List preferences store strings, so new values are parsed before use while stored ones are
     * read with getInt, falling back to front camera 1, pixel format 4 and camera type usb.
     */
    private void setupFaceDetect(boolean allowFacedetect, PreferenceGroup prefsScreen) {
        PreferenceCategory prefs_face_detect = (PreferenceCategory) findPreference("key_face_detect");
        if (!allowFacedetect) {
            removePref(prefsScreen, prefs_face_detect);
        } else if (prefs_face_detect != null) {
            Preference p_fd_camera_type_front = findPreference("key_face_detect_camera_front");
            camFrontSetSummary(p_fd_camera_type_front, prefs.getInt("key_face_detect_camera_front", 1));
            p_fd_camera_type_front.setOnPreferenceChangeListener((pref, newVal) -> {
                camFrontSetSummary(p_fd_camera_type_front, Integer.parseInt((String) newVal));
                return true;
            });

            Preference p_fd_pixel_format = findPreference("key_face_detect_pixel_format");
            pixelFormatSetSummary(p_fd_pixel_format, prefs.getInt("key_face_detect_pixel_format", 4));
            p_fd_pixel_format.setOnPreferenceChangeListener((pref, newVal) -> {
                pixelFormatSetSummary(p_fd_pixel_format, Integer.parseInt((String) newVal));
                return true;
            });

            Preference p_fd_camera_type = findPreference("key_face_detect_camera_type");
            // Runs last because it sets which of the two entries above is enabled and clears the
            // summary of the disabled one. Example: type "device" enables the front selector and
            // disables the pixel format.
            camTypeSummary(p_fd_camera_type, prefs.getString("key_face_detect_camera_type", "usb"));
            p_fd_camera_type.setOnPreferenceChangeListener((pref, newVal) -> {
                camTypeSummary(p_fd_camera_type, (String) newVal);
                return true;
            });
        }
    }

    /**
     * Needs both the build queue flag and the project queue setting; otherwise the health module
     * group is removed from the root group.
     */
    protected void setupQueue() {

        if (BuildConfig.QUEUE_ENABLED) {
            if (prefs.isProjectQueueEnabled()) {
                setPrefIsNumbers("call_up_duration");
                setPrefIsNumbers("health_duration");

                // While we're in settings, pause queueing :)
                BackgroundManager.getInstance().pauseQueue();
                findPreference("call_up_duration").setOnPreferenceChangeListener((preference, o) -> {
                    // Values go to BackgroundManager right away. Example: "45" gives 45, and an
                    // emptied field gives DEFAULT_CALL_UP_DURATION.
                    BackgroundManager.getInstance().setCallUpDuration(safeInt(o, Preferences.DEFAULT_CALL_UP_DURATION));
                    return true;
                });
                findPreference("health_enabled").setOnPreferenceChangeListener((preference, o) -> {
                    BackgroundManager.getInstance().setHealthEnabled(Boolean.TRUE.equals(o));
                    return true;
                });
                findPreference("health_duration").setOnPreferenceChangeListener((preference, o) -> {
                    BackgroundManager.getInstance().setHealthCycleDuration(safeInt(o, Preferences.DEFAULT_HEALTH_DURATION));
                    return true;
                });
                return;
            }
        }

        removePref((PreferenceGroup) findPreference("root"), "prefs_health_module");
    }

    /**
     * Converts a preference value to int. Integers pass through, strings are parsed, a string
     * that does not parse (an emptied field) yields the setting's default, and any other type
     * yields 0.
     */
    private int safeInt(Object o, int defaultValue) {
        if (o instanceof Integer) {
            return (Integer) o;
        }

        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        // Null falls through to 0, since it matches neither type.
        return 0;
    }

    /**
     * Nothing happens without an RFID manager; each Lucy setting is forwarded to it as soon as it
     * changes.
     */
    protected void setupLucy() {
        if (DigitalSignageApp.rfidManager == null) {
            return;
        }

        lucy_search = findPreference("lucy_search");
        lucy_server = (EditTextPreference) findPreference("lucy_server");
        lucy_search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both entries stay disabled with "Searching..." until a result arrives.
                lucy_server.setEnabled(false);
                lucy_search.setEnabled(false);
                lucy_search.setSummary("Searching...");
                DigitalSignageApp.rfidManager.searchLucyServer(new SimpleCallback<String>() {
                    @Override
                    public void onSuccess(String ip) {
                        // The activity is checked before posting and again inside the posted task,
                        // because the screen can close in between; preferences are touched only on
                        // the main looper.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        new Handler(Looper.getMainLooper()).post(() -> {

                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            lucy_search.setSummary("");
                            lucy_search.setEnabled(true);
                            lucy_server.setEnabled(true);
                            lucy_server.setText(ip);
                        });
                    }
                });
                return true;
            }
        });

        Preference pref = findPreference("lucy_enabled");
        pref.setOnPreferenceChangeListener((pref_, newValue) -> {
            DigitalSignageApp.rfidManager.setLucySettingsEnabled(Boolean.TRUE.equals(newValue));
            return true;
        });

        pref = findPreference("lucy_import_data");
        pref.setOnPreferenceChangeListener((pref_, newValue) -> {
            DigitalSignageApp.rfidManager.setImportLucy(Boolean.TRUE.equals(newValue));
            return true;
        });

        pref = findPreference("lucy_login");
        pref.setOnPreferenceChangeListener((pref_, newValue) -> {
            DigitalSignageApp.rfidManager.setLucyBasicAuthLogin((String) newValue);
            return true;
        });

        pref = findPreference("lucy_pass");
        pref.setOnPreferenceChangeListener((pref_, newValue) -> {
            DigitalSignageApp.rfidManager.setLucyBasicAuthPass((String) newValue);
            return true;
        });

        pref = findPreference("lucy_device_uid");
        pref.setOnPreferenceChangeListener((pref_, newValue) -> {
            DigitalSignageApp.rfidManager.setLucyDeviceUid((String) newValue);
            return true;
        });

        lucy_server.setOnPreferenceChangeListener((pref_, newValue) -> {
            DigitalSignageApp.rfidManager.setLucyServerManual((String) newValue);
            return true;
        });
    }

    /**
     * Summary shows the stored value or the resource default. Edits that do not parse or are not
     * above zero are rejected; the callback fires only when the new value differs from the stored
     * one (-1 when unset). Example: stored 5, typing 5 stores it with no callback, typing 8 calls
     * back with 8.
     */
    protected void setupDefaultIntPreference(String key, final int default_value, SimpleCallback<Integer> callback) {
        Preference pref = findPreference(key);
        if (pref == null) {
            return;
        }
        pref.setSummary(String.valueOf(getIntPrefValue(key, default_value)));

        pref.setOnPreferenceChangeListener((pref_, newValue) -> {

            int val = 0;
            try {
                val = Integer.parseInt((String) newValue);
            } catch (Exception e) {
                L.e(TAG, e, "setupDefaultIntPreference: " + key + " " + newValue);
                return false;
            }

            if (val <= 0) {
                return false;
            }

            pref_.setSummary(String.valueOf(val));

            if (prefs.getInt(key, -1) != val) {
                if (callback != null)
                    callback.onSuccess(val);
            }
            return true;
        });

        // Preloads the edit box with the effective value, which can be the resource default, and
        // returns false so the click is not consumed.
        pref.setOnPreferenceClickListener(preference -> {
            ((EditTextPreference) preference).setText(String.valueOf(getIntPrefValue(key, default_value)));
            return false;
        });
    }

    private int getIntPrefValue(String key, int default_value) {
        int val = prefs.getInt(key, -1);
        // Missing (-1), zero or negative stored values all fall back to the resource default.
        if (val <= 0) {
            return getResources().getInteger(default_value);
        }
        return val;
    }

    private String getListTitle(String value, int array_values, int array_names) {
        String[] values = getResources().getStringArray(array_values);
        // The index found in the values array is used in the names array, so both must have the
        // same order and length; a value with no match, including null, is returned unchanged.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return getResources().getStringArray(array_names)[i];
            }
        }
        return value;
    }

    private String getDeviceSummary() {
        // Setup id followed by whether Shell.hasSu() reports root, e.g. "<id> (SU)".
        return DeviceUuidFactory.getDsSetupId(requireContext()) + " (" + (Shell.hasSu() ? "SU" : "No SU") + ")";
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Only width and height can be rejected here; every other key falls through to the final
        // return true.
        final String pref_key = preference.getKey();

        if (pref_key.equals(getString(R.string.key_restart_on_reboot))) {
            Boolean newValue = (Boolean) o;

            // Enables or disables the RestartReceiver component; DONT_KILL_APP keeps the process
            // running while the state changes.
            getActivity().getPackageManager().setComponentEnabledSetting(new ComponentName(getActivity(), RestartReceiver.class),
                    newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            if (android10Compat == null) {
                android10Compat = Feature.createAndroid10Features();
            }
            if (null != android10Compat) {
                // The change has already been accepted, so onError turns the setting back off both
                // in storage and on the checkbox.
                android10Compat.ensureAndroid10ActivityAutolaunchSupportEnabled(getActivity(),
                        newValue,
                        Config.RC_MANAGE_OVERLAY_PERMISSION,
                        new SimpleCallback() {
                            @Override
                            public void onError() {
                                prefs.setBoolean(getString(R.string.key_restart_on_reboot), false);
                                CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.key_restart_on_reboot));
                                if (cbp != null) cbp.setChecked(false);
                            }
                        });
            }

        } else if (pref_key.equals(getString(R.string.key_is_timer_visible))) {
            Preferences.getInstance().checkAndSetDefaultTimerType();

        } else if (pref_key.equals(getString(R.string.key_screen_width))) {

            // The listener runs before the new value is stored, so the new width is passed in
            // explicitly while the height comes from storage. Example: "1920" is accepted, "200"
            // and "abc" are rejected with a toast.
            if (isValidWidthOrHeight(o, MIN_VALID_SCREEN_WIDTH)) {
                updateScreenSizeDescription(Integer.parseInt(o.toString()), prefs.getScreenHeight(), prefs.useCustomScreenResolution());
                bus.post(new ScreenDimensionChangedEvent());
                return true;
            }

            Toast.makeText(getContext(), R.string.invalid_width, Toast.LENGTH_SHORT).show();
            return false;
        } else if (pref_key.equals(getString(R.string.key_screen_height))) {

            if (isValidWidthOrHeight(o, MIN_VALID_SCREEN_HEIGHT)) {
                updateScreenSizeDescription(prefs.getScreenWidth(), Integer.parseInt(o.toString()), prefs.useCustomScreenResolution());
                bus.post(new ScreenDimensionChangedEvent());
                return true;
            }

            Toast.makeText(getContext(), R.string.invalid_height, Toast.LENGTH_SHORT).show();
            return false;
        } else if (pref_key.equals(getString(R.string.key_buffer_playlist))) {
            Boolean newValue = (Boolean) o;
            // Turning buffering off posts a web cache clear event and stops the playlist cache;
            // turning it on starts the cache.
            if (!newValue) {
                bus.post(new WebCacheClearEvent());
                PlaylistCache.getInstance().stopUsingCache();
            } else {
                PlaylistCache.getInstance().startUsingCache(getContext());
            }
        } else if (pref_key.equals(getString(R.string.screen_custom))) {
            boolean value = (boolean) o;

            // Turning custom resolution on first copies the real device size into the custom
            // values, so it starts at the device size; the flag is passed in because it is not
            // stored yet.
            if (value) {
                // set custom values if user activates new feature
                prefs.setCustomScreenWidth(prefs.getRealScreenWidth());
                prefs.setCustomScreenHeight(prefs.getRealScreenHeight());
            }

            int width = prefs.getScreenWidth();
            int height = prefs.getScreenHeight();
            updateScreenSizeDescription(width, height, value);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a visible password dialog when the screen pauses.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals(getString(R.string.key_login))) {
            BackgroundManager.getInstance().logoff();
            return true;
        }
        if (key.equals(getString(R.string.key_close_app))) {
            closeApp();
            return true;
        }
        if (key.equals("refresh_cache_content")) {
            FlavorManager.startSettings(getActivity());
        } else if (key.equals("key_start_mirroring")) {
            ScreenMirrorActivity.startQr(getActivity());
            // Finishes the hosting activity once the mirror screen is started.
            getActivity().finish();
            return true;
        } else if (key.equals(getString(R.string.key_buffer_status))) {
            CacheListActivity.start(getActivity());
            return true;
        } else if (key.equals(getString(R.string.key_screen_width))) {
            String val = String.valueOf(prefs.getScreenWidth());
            ((EditTextPreference) preference).setText(val);
            return false;
        } else if (key.equals(getString(R.string.key_screen_height))) {
            String val = String.valueOf(prefs.getScreenHeight());
            ((EditTextPreference) preference).setText(val);
        }

        return false;
    }

    private void camTypeSummary(Preference p_fd_camera_type, String val) {
        Preference p_fd_camera_type_front = findPreference("key_face_detect_camera_front");
        Preference p_fd_pixel_format = findPreference("key_face_detect_pixel_format");
        // Any value other than "device" is treated as external USB, which disables the front
        // selector and enables the pixel format.
        if ("device".equals(val)) {
            p_fd_camera_type.setSummary("Device integrated");
            // enable front camera selector
            p_fd_camera_type_front.setEnabled(true);
            camFrontSetSummary(p_fd_camera_type_front, prefs.getInt("key_face_detect_camera_front", 1));

            p_fd_pixel_format.setEnabled(false);
            p_fd_pixel_format.setSummary("");
        } else {
            p_fd_camera_type.setSummary("External USB");
            p_fd_camera_type_front.setEnabled(false);
            p_fd_camera_type_front.setSummary("");
            p_fd_pixel_format.setEnabled(true);
            pixelFormatSetSummary(p_fd_pixel_format, prefs.getInt("key_face_detect_pixel_format", 4));
        }
    }

    private void camFrontSetSummary(Preference p, int val) {
        // Values other than 0 and 1 leave the summary as it was.
        switch (val) {
            case 1:
                p.setSummary("Front camera");
                break;
            case 0:
                p.setSummary("Back camera");
                break;
        }
    }

    private void pixelFormatSetSummary(Preference p, int val) {
        // Any value other than 4 or 1 falls to the default label.
        switch (val) {
            case 4:
                p.setSummary("YUV420SP");
                break;
            case 1:
                p.setSummary("YUV");
                break;

            default:
                p.setSummary("NV21");
        }
    }

    private void updateScreenSizeDescription(int width, int height, Boolean customScreen) {

        int realWidth = prefs.getRealScreenWidth();
        int realHeight = prefs.getRealScreenHeight();

        // Custom mode shows the chosen size next to the device size, e.g. "1280 (device: 1920)";
        // otherwise only the device size is shown.
        if (customScreen) {
            p_custom_screen_w.setSummary(String.format("%d (device: %d)", width, realWidth));
            p_custom_screen_h.setSummary(String.format("%d (device: %d)", height, realHeight));
        } else {
            p_custom_screen_w.setSummary(String.valueOf(realWidth));
            p_custom_screen_h.setSummary(String.valueOf(realHeight));
        }
    }

    public void closeApp() {
        // asked twice?
        if (dialog != null && dialog.isShowing())
            return;

        // Hotel builds skip the password and hand over to FlavorManager.dpmUnlock.
        if (BuildConfig.IS_HOTEL_APP) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            FlavorManager.dpmUnlock(activity);
            return;
        }

        final EditText editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint(R.string.hint_password);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button checks the password; cancel just dismisses the
                    // dialog.
                    if (prefs.getSettingsPassword().equals(editText.getText().toString())) {
                        closeAppInt();
                    } else {
                        Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.enter_password)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Focus and keyboard are requested once the dialog is shown, so the password can
                // be typed right away.
                editText.requestFocus();
                SystemUtils.showKeyboard(getContext(), editText);
            }
        });

        dialog.show();

        // Drops any earlier timeout, so only the latest 15-second timer can cancel the dialog and
        // clear the reference.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                    dialog = null;
                }
            }
        }, WAIT_PASSWORD_DELAY_MS);
    }

    private void closeAppInt() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Set before moving to the background, so onDestroy skips resuming the queue.
        isClosingApp = true;
        DigitalSignageApp.moveAppToBackground(activity);
    }

    private boolean isValidWidthOrHeight(Object newValue, int minVal) {
        if (newValue == null) {
            return false;
        }
        try {
            // Non-numeric text and null both count as invalid; numbers must be strictly greater
            // than the minimum.
            return Integer.parseInt(newValue.toString()) > minVal;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
