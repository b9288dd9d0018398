/*
 * Keeps the app's settings, login session and cached server data in the default SharedPreferences
 * behind one process-wide instance created by getInstance(Context). Most getters read a key with a
 * fallback default. Setters write through store or a fresh editor committed with apply, so values
 * change in memory at once and reach disk later. The login methods fill one editor across loginEnd
 * and setPoi, so token, project and POI values are applied together, and logoff removes those
 * session keys. Timestamps under the CACHED_TIME keys drive the interval checks for refetching
 * device, POI and project data, and many numeric settings are kept as text and parsed with
 * fallbacks.
 */
package de.belvirel.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.api.RestClient;
import de.belvirel.model.Device;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.api.model.poi.Poi;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.view.timer.TimerBase;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class Preferences {
    /**
     * Volatile so the double-checked locking in getInstance(Context) publishes a fully constructed
     * object to other threads.
     */
    private static volatile Preferences instance;

    private static final String TAG = "DBG.Preferences";
    private static final boolean DEBUG = false;

    /**
     * Key of the long read by migratedVersion, which falls back to -1 while the key is absent.
     */
    private static final String MIGRATED_VERSION = "MIGRATED_VERSION";
    /** seconds, used while the setting is unset or empty */
    public static final int DEFAULT_CALL_UP_DURATION = 30;
    /**
     * Fallback of getHealthDuration when "health_duration" is unset, empty or not a whole number.
     */
    public static final int DEFAULT_HEALTH_DURATION = 60;
    /** opens the settings and closes the app while no other password is set */
    private static final String DEFAULT_SETTINGS_PASSWORD = "test";
    /**
     * Keys of epoch-millisecond timestamps written when the matching data was cached or checked;
     * isTimePassed compares them with the current time.
     */
    private static final String CACHED_TIME_POI = "CACHED_TIME_POI";
    private static final String CACHED_TIME_DEVICE = "CACHED_TIME_DEVICE";
    private static final String CACHED_TIME_ESOLUTION = "CACHED_TIME_ESOLUTION";
    private static final String CACHED_TIME_LUCY = "CACHED_TIME_LUCY";
    private static final String PLAYLIST_DONWLOADED = "PLAYLIST_DONWLOADED";
    private static final TimerBase.Type DEFAULT_TIMER_TYPE = TimerBase.Type.StopWatch;
    public static final String LAUNCH_SUCCESS = "LAUNCH_SUCCESS";
    public static final String LAUNCH_SCHEDULED_AT = "LAUNCH_SCHEDULED_AT";
    /**
     * 600000 ms, the recheck interval for the esolution and Lucy project flags.
     */
    private static final long INTERVAL_10_MIN = 10 * 60 * 1000;
    /**
     * 30 seconds; device and POI checks inside this window count as not yet passed.
     */
    private static final long CACHE_REFRESH_INTERVAL_MS = 30000;
    /**
     * Under matches() the whole value must fit: one or more minute digits, a colon and exactly two
     * second digits, so "5:07" matches but "5:7" does not.
     */
    private static final Pattern mmssPattern = Pattern.compile("(\\d+):(\\d\\d)");


    /**
     * Turns R.string ids into the actual key strings and R.integer ids into default values.
     */
    private final Resources resources;
    private final SharedPreferences sharedPreferences;

    /**
     * Public so callers can serialize with the same date format used for the cached device and
     * playlist JSON.
     */
    public final Gson gson;

    /**
     * Private, so instances come only from getInstance(Context); only the resources and
     * preferences of the first context passed are kept.
     */
    private Preferences(Context context) {
        resources = context.getResources();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        gson = getDefaultGson();
        // The androidx PreferenceManager records in the "_has_set_default_values" file that
        // defaults were applied, so this branch runs only until setDefaultValues below has run
        // once; the library path must be written before that call sets the flag.
        if (BuildConfig.IS_HOTEL_APP && !context.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE).getBoolean("_has_set_default_values", false)) {
            // The library folder defaults to a "Library" directory in the public Downloads folder;
            // getLibraryFolder returns this path.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Library");
            sharedPreferences.edit().putString("hotel_library", f.getAbsolutePath()).apply();
        }
        // With readAgain false, defaults from pref_general are written once and only for keys
        // without a value, so values already set are kept.
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
    }

    /**
     * Writes one value with the editor method matching its boxed type; callers must pass String,
     * Boolean, Integer, Long or Float.
     */
    private void store(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Null removes the key, so later getters fall back to their defaults.
        if (value == null) {
            editor.remove(key).apply();
            return;
        }
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double, throws before anything is applied, and the key keeps
            // its old value.
            throw new UnsupportedOperationException("Cannot store preference of class " + value.getClass().getSimpleName());
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Reads true when the option was never set.
     */
    public boolean isRestartOnReboot() {
        return sharedPreferences.getBoolean("key_restart_on_reboot", true);
    }

    //region User details
    public String getUsername() {
        // Returns "" rather than null when no username is stored.
        return sharedPreferences.getString(resources.getString(R.string.key_username), "");
    }

    public String getPassword() {
        return sharedPreferences.getString(resources.getString(R.string.key_password), "");
    }

    public String getSettingsPassword() {
        // Falls back to the built-in default password until "settings_password" has a value.
        return sharedPreferences.getString("settings_password", DEFAULT_SETTINGS_PASSWORD);
    }

    public String getToken() {
        return sharedPreferences.getString("key_token", null);
    }

    public String getProfileId() {
        return sharedPreferences.getString("profileId", null);
    }

    public String getProjectId() {
        String v = sharedPreferences.getString("project_id", null);
        // Turns an empty stored string into null, so callers need only test for null.
        return Empty.is(v) ? null : v;
    }

    public void setProjectId(String projectId) {
        store("project_id", projectId);
    }

    public String getPoiId() {
        return sharedPreferences.getString("poi", "");
    }

    /**
     * Passes a fresh editor; the private overload applies it itself.
     */
    public void setPoi(Poi poi) {
        setPoi(sharedPreferences.edit(), poi);
    }

    /**
     * Shared by setPoi and loginEnd; it writes into the given editor and ends with apply in both
     * branches, so values the caller already put into that editor are saved in the same batch.
     */
    private void setPoi(SharedPreferences.Editor e, Poi poi) {
        e.putString("poi", poi.getId());
        // Without a device the template flag is removed, so isNewTemplate reads false.
        if (poi.device == null) {
            e.remove("poi_template");
        } else {
            e.putBoolean("poi_template", poi.device.isModernTemplate());
        }
        // Hotel builds store title and image and return here, so the esolution and Lucy flags stay
        // untouched and rfidManager is not called.
        if (BuildConfig.IS_HOTEL_APP) {
            e.putString("poi_title", poi.title)
                    .putString("poi_image", poi.getImage())
                    .apply();
            return;
        }
        // Solarium builds keep only the kiosk thumbnail; queue builds also keep the color and
        // queue flag read by getKioskColor and isProjectQueueEnabled.
        if (BuildConfig.IS_SOLARIUM_APP) {
            e.putString("poi_image", poi.getKioskThumb());
        } else if (BuildConfig.QUEUE_ENABLED) {
            e.putString("poi_image", poi.getKioskThumb())
                    .putInt("poi_color", poi.getKioskColor())
                    .putBoolean("queue_enabled", poi.isQueueEnabled());
        }

        final boolean esolutionEnabled = poi.isEsolutionEnabled();
        final boolean lucyEnabled = poi.isLucyEnabled();

        // Passing the editor puts these flags and their recheck timestamps into the same apply as
        // the POI values.
        setEsolutionProjectEnabled(esolutionEnabled, e);
        setLucyProjectEnabled(lucyEnabled, e);

        e.apply();

        // Runs after apply, which has already updated the in-memory values; skipped when no
        // rfidManager exists.
        if (DigitalSignageApp.rfidManager != null) {
            DigitalSignageApp.rfidManager.setupLucy();
            DigitalSignageApp.rfidManager.setEsolutionProjectEnabled(esolutionEnabled);
        }
    }

    public String getPoiImage() {
        return sharedPreferences.getString("poi_image", "");
    }

    public String getPoiTitle() {
        return sharedPreferences.getString("poi_title", "");
    }

    public String getDeviceId() {
        return sharedPreferences.getString("device_id", "");
    }

    /**
     * Written as true by loginEnd and removed by logoff.
     */
    public boolean isLoggedIn() {
        return sharedPreferences.getBoolean("key_is_logged_in", false);
    }
    //endregion

    //region Custom resolution
    public boolean useCustomScreenResolution() {
        return sharedPreferences.getBoolean("screen_custom", false);
    }

    public int getRealScreenWidth() {
        // 0 until setRealScreenWidth has stored a size.
        return sharedPreferences.getInt("screen_w_real", 0);
    }

    public void setRealScreenWidth(int pixels) {
        store("screen_w_real", pixels);
    }

    public int getRealScreenHeight() {
        return sharedPreferences.getInt("screen_h_real", 0);
    }

    public void setRealScreenHeight(int pixels) {
        store("screen_h_real", pixels);
    }

    public void setCustomScreenWidth(int widthPixels) {
        // Stored as text because getScreenWidth parses it with getIntSafe in custom mode.
        store(resources.getString(R.string.key_screen_width), "" + widthPixels);
    }

    public void setCustomScreenHeight(int heightPixels) {
        store(resources.getString(R.string.key_screen_height), "" + heightPixels);
    }

    /**
     * Reads integer settings kept as text, e.g. "42" gives 42. An absent key parses the default's
     * own text, and any failure, including non-numeric text or a value stored under another type,
     * is logged and returns defValue.
     */
    public int getInt(String key, int defValue) {
        try {
            return Integer.parseInt(sharedPreferences.getString(key, String.valueOf(defValue)));
        } catch (Exception e) {
            L.e(TAG, e, "getInt " + key);
            return defValue;
        }
    }

    public int getInt(int key, int defValue) {
        return getInt(resources.getString(key), defValue);
    }

    public void setInt(int key, int value) {
        setInt(resources.getString(key), value);
    }

    public void setInt(String key, int value) {
        // Stores the number as text, which is how getInt reads it.
        sharedPreferences.edit().putString(key, String.valueOf(value)).apply();
    }

    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Returns the custom width text as stored, or the measured width as text when custom
     * resolution is off.
     */
    public String getScreenWidthStr() {
        return useCustomScreenResolution()
                ? sharedPreferences.getString(resources.getString(R.string.key_screen_width), "0")
                : String.valueOf(sharedPreferences.getInt(resources.getString(R.string.screen_w_real), 0));
    }

    public String getScreenHeightStr() {
        return useCustomScreenResolution()
                ? sharedPreferences.getString(resources.getString(R.string.key_screen_height), "0")
                : String.valueOf(sharedPreferences.getInt(resources.getString(R.string.screen_h_real), 0));
    }

    /**
     * @return 0 if not found
     */
    public int getScreenWidth() {
        // In custom mode a missing or non-numeric width gives 0 instead of throwing.
        return !useCustomScreenResolution() ?
                sharedPreferences.getInt(resources.getString(R.string.screen_w_real), 0)
                : getIntSafe(resources.getString(R.string.key_screen_width), 0);
    }

    /**
     * @return 0 if not found
     */
    public int getScreenHeight() {
        return !useCustomScreenResolution()
                ? sharedPreferences.getInt(resources.getString(R.string.screen_h_real), 0)
                : getIntSafe(resources.getString(R.string.key_screen_height), 0);
    }

    public boolean isUseTransition() {
        return sharedPreferences.getBoolean(resources.getString(R.string.key_use_transition), true);
    }

    public static Matcher mmssMatcher(String value) {
        // String.valueOf turns null into "null", which never matches, so a null value yields a
        // matcher instead of an exception.
        return mmssPattern.matcher(String.valueOf(value));
    }

    /**
     * If no timer type is set as default, stopwatch will be default
     */
    public void checkAndSetDefaultTimerType() {
        // If any of the three flags is true the settings stay as they are; only when all are false
        // is stopwatch switched on.
        if (sharedPreferences.getBoolean(resources.getString(R.string.key_timer_type_countdown), false)) {
            return;
        }
        if (sharedPreferences.getBoolean(resources.getString(R.string.key_timer_type_interval), false)) {
            return;
        }
        if (sharedPreferences.getBoolean(resources.getString(R.string.key_timer_type_stopwatch), false)) {
            return;
        }
        store(resources.getString(R.string.key_timer_type_stopwatch), true);
    }

    public TimerBase.Type getTimerType() {
        // When several flags are true, countdown wins over interval and interval over stopwatch;
        // all false gives the stopwatch default.
        if (sharedPreferences.getBoolean(resources.getString(R.string.key_timer_type_countdown), false)) {
            return TimerBase.Type.Countdown;
        }
        if (sharedPreferences.getBoolean(resources.getString(R.string.key_timer_type_interval), false)) {
            return TimerBase.Type.Interval;
        }
        if (sharedPreferences.getBoolean(resources.getString(R.string.key_timer_type_stopwatch), false)) {
            return TimerBase.Type.StopWatch;
        }
        return DEFAULT_TIMER_TYPE;
    }

    public Integer getIntervalTimerRounds() {
        String v = sharedPreferences.getString(resources.getString(R.string.key_timer_interval_rounds), null);
        // Null when unset; stored text that is not a whole number makes parseInt throw
        // NumberFormatException to the caller.
        return v == null ? null : Integer.parseInt(v);
    }

    public Integer getIntervalTimerIntervals() {
        String v = sharedPreferences.getString(resources.getString(R.string.key_timer_interval_intervals), null);
        return v == null ? null : Integer.parseInt(v);
    }

    public int getIntervalTimerWork() {
        String v = sharedPreferences.getString(resources.getString(R.string.key_timer_interval_work), null);
        // Converts the stored "mm:ss" text to seconds through mmss2Sec.
        return mmss2Sec(v);
    }

    public void setIntervalTimerWorkString(String timeMMSS) {
        store(resources.getString(R.string.key_timer_interval_work), timeMMSS);
    }

    public int getIntervalTimerRest() {
        String v = sharedPreferences.getString(resources.getString(R.string.key_timer_interval_rest), null);
        return mmss2Sec(v);
    }

    public void setIntervalTimerRestString(String timeMMSS) {
        store(resources.getString(R.string.key_timer_interval_rest), timeMMSS);
    }

    public int getCountdownTimerDuration() {
        String v = sharedPreferences.getString(resources.getString(R.string.key_timer_countdown_value), null);
        return mmss2Sec(v);
    }

    public void setCountdownTimerDurationString(String durationMMSS) {
        store(resources.getString(R.string.key_timer_countdown_value), durationMMSS);
    }

    /**
     * Turns "mm:ss" text into seconds: "12:05" gives 12 * 60 + 5 = 725. Null, empty or
     * non-matching text such as "5:7" gives 0.
     */
    private int mmss2Sec(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        int minutes = 0, seconds = 0;

        Matcher m = mmssMatcher(value);
        if (m.matches()) {
            // A minutes part beyond int range makes parseInt throw NumberFormatException.
            minutes = Integer.parseInt(m.group(1));
            seconds = Integer.parseInt(m.group(2));
        }

        return (minutes * 60) + seconds;
    }

    public boolean isTimerVisible() {
        return sharedPreferences.getBoolean(resources.getString(R.string.key_is_timer_visible), false);
    }

    public void setIsTimerVisible(boolean visible) {
        store(resources.getString(R.string.key_is_timer_visible), visible);
    }

    public boolean isTimerFullscreen() {
        return sharedPreferences.getBoolean(resources.getString(R.string.key_is_timer_fullscreen), false);
    }

    public void setIsTimerFullscreen(boolean fullscreen) {
        store(resources.getString(R.string.key_is_timer_fullscreen), fullscreen);
    }

    public void setIsConsideringWorkingHours(boolean considering) {
        store(resources.getString(R.string.key_is_considering_working_hours), considering);
    }

    public boolean isConsideringWorkingHours() {
        return sharedPreferences.getBoolean(resources.getString(R.string.key_is_considering_working_hours), false);
    }

    public boolean allowOpenTurnstileWithoutInternet() {
        return sharedPreferences.getBoolean("key_turnstile_allow_without_internet", false);
    }

    public boolean isLucyImportDataEnabled() {
        return sharedPreferences.getBoolean("lucy_import_data", false);
    }

    public Device getCachedDevice() {
        // JSON written by setCachedDevice.
        String deviceJson = sharedPreferences.getString("cached_device", null);
        if (Empty.is(deviceJson)) {
            return null;
        }
        // Malformed JSON is not caught here, so JsonSyntaxException reaches the caller.
        return gson.fromJson(deviceJson, Device.class);
    }

    public void setCachedDevice(Device device) {
        // The device timestamp is refreshed even when clearing, so isGetDeviceIntervalNotPassed
        // reads true for the next 30 seconds in both cases.
        SharedPreferences.Editor e = sharedPreferences.edit().putLong(CACHED_TIME_DEVICE, DateTime.now().getMillis());

        if (device == null) {
            // Removing "device_id" also makes isDeviceLoaded return false.
            e.remove("device_id").remove("cached_device");
        } else {
            e.putString("device_id", device.getId())
                    .putString("cached_device", gson.toJson(device));
        }
        e.apply();
    }

    public void setCachedPlaylistJson(Playlist p) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        if (p == null) {
            e.remove("cached_playlist").remove("cached_playlist_id");
        } else {
            // The id is also stored on its own, which lets getCachedPlaylistId answer without
            // parsing the JSON.
            e.putString("cached_playlist", gson.toJson(p)).putString("cached_playlist_id", p._id);
        }
        e.apply();
    }

    public String getCachedPlaylistId() {
        String id = sharedPreferences.getString("cached_playlist_id", null);
        // When only the JSON is stored, the id is taken from the parsed playlist and saved so
        // later calls read it directly; null when neither exists.
        if (Empty.is(id)) {
            Playlist p = getCachedPlaylist();
            if (p != null) {
                id = p._id;
                sharedPreferences.edit().putString("cached_playlist_id", id).apply();
            }
        }
        return id;
    }

    public Playlist getCachedPlaylist() {
        String cachedPlaylistJson = sharedPreferences.getString("cached_playlist", null);
        if (Empty.is(cachedPlaylistJson)) {
            return null;
        }
        try {
            return gson.fromJson(cachedPlaylistJson, Playlist.class);
        } catch (JsonSyntaxException e) {
            // Unparsable JSON is removed, so the next call returns null at once;
            // "cached_playlist_id" keeps its value.
            sharedPreferences.edit().remove("cached_playlist").apply();
            return null;
        }
    }

    public boolean getBool(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public boolean allowCache() {
        // Caching is allowed when the key is unset.
        return sharedPreferences.getBoolean(resources.getString(R.string.key_buffer_playlist), true);
    }

    public void setBufferPlaylist(boolean value) {
        store(resources.getString(R.string.key_buffer_playlist), value);
    }

    public boolean showClock() {
        return sharedPreferences.getBoolean("key_is_clock_visible", false);
    }

    public boolean showClassAnnounce() {
        return sharedPreferences.getBoolean("key_next_class_announce", false);
    }

    public boolean isGetDeviceIntervalNotPassed() {
        // True while 30 seconds or less have passed since the device timestamp; e.g. stored at
        // 1000 ms and now 25000 ms gives 24000, not above 30000, so true.
        return !isTimePassed(CACHED_TIME_DEVICE, CACHE_REFRESH_INTERVAL_MS);
    }

    public boolean isGetPoiIntervalNotPassed() {
        return !isTimePassed(CACHED_TIME_POI, CACHE_REFRESH_INTERVAL_MS);
    }

    public boolean isEsolutionProjectRecheckIntervalPassed() {

        // Passed once more than 10 minutes have gone by since setEsolutionProjectEnabled stamped
        // the time; after logoff removes the stamp it counts as passed at once.
        return isTimePassed(CACHED_TIME_ESOLUTION, INTERVAL_10_MIN);
    }

    public boolean isLucyProjectRecheckIntervalPassed() {
        return isTimePassed(CACHED_TIME_LUCY, INTERVAL_10_MIN);
    }

    /**
     * Stamps the current time, starting a 30 second window in which isGetPoiIntervalNotPassed is
     * true.
     */
    public void setGetPoiIntervalPassed() {
        setCachedTime(CACHED_TIME_POI);
    }

    public void setGetDeviceIntervalPassed() {
        setCachedTime(CACHED_TIME_DEVICE);
    }

    private boolean isTimePassed(String type, long elapsedMs) {
        // A missing key reads as 0, so the difference is the whole epoch time and counts as
        // passed. The test is strict, so a difference of exactly elapsedMs is not passed, and a
        // clock set back gives a negative difference that is not passed either.
        return (DateTime.now().getMillis() - sharedPreferences.getLong(type, 0)) > elapsedMs;
    }

    private void setCachedTime(String type) {
        sharedPreferences.edit().putLong(type, DateTime.now().getMillis()).apply();
    }

    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // Same as setLong.
        setLong(key, value);
    }

    public void setLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public void putBool(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean isPlaylistDownloaded() {
        // False until setPlaylistDownloaded(true) is called.
        return getBoolean(PLAYLIST_DONWLOADED, false);
    }

    public void setPlaylistDownloaded(boolean downloaded) {
        setBoolean(PLAYLIST_DONWLOADED, downloaded);
    }

    public long migratedVersion() {
        // -1 while no migration version is stored.
        return getLong(MIGRATED_VERSION, -1);
    }

    public void setMigratedVersion(long migratedVersion) {
        setLong(MIGRATED_VERSION, migratedVersion);
    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    public int getAnnounceDuration() {
        // Falls back to 10 when unset, empty or not a whole number.
        return getIntSafe("key_next_class_duration", 10);
    }

    public void setAnnounceDuration(int value) {
        // Locale.ROOT keeps ASCII digits, so getIntSafe can parse the value back.
        sharedPreferences.edit().putString("key_next_class_duration", String.format(Locale.ROOT, "%d", value)).apply();
    }

    /**
     * Reads an integer kept as text: "15" gives 15, while a missing or empty value or text such as
     * "abc" gives defaultValue.
     */
    private int getIntSafe(String key, int defaultValue) {
        String v = sharedPreferences.getString(key, "");
        if (Empty.is(v)) {
            return defaultValue;
        } else try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Like getIntSafe, but the fallback is an integer resource read on each call.
     */
    private int getIntSafeResDefault(String key, int resId) {
        String v = sharedPreferences.getString(key, "");
        if (Empty.is(v)) {
            return resources.getInteger(resId);
        } else try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return resources.getInteger(resId);
        }
    }

    public int getEndLightDuration() {
        return getIntSafe("end_light_duration", 30);
    }

    public void setEndLightDuration(int value) {
        sharedPreferences.edit().putString("end_light_duration", String.format(Locale.ROOT, "%d", value)).apply();
    }

    public int getScreensaverScreenDuration() {
        return getIntSafeResDefault("screensaver_timeout", R.integer.screensaver_timeout_default);
    }

    public int getPlaylistScreenDuration() {
        return getIntSafeResDefault("key_playlist_scr_duration", R.integer.playlist_timeout_default);
    }

    public int getSolariumUndressTime() {
        return getIntSafeResDefault("undress_time", R.integer.solarium_undress_time_default);
    }

    public int getSolariumCooldownTime() {
        return getIntSafeResDefault("cooldown_time", R.integer.solarium_cooldown_time_default);
    }

    public int getSolariumSunMaxTime() {
        return getIntSafeResDefault("sun_time", R.integer.solarium_sun_time_max);
    }

    public int getCallUpDuration() {
        // DEFAULT_CALL_UP_DURATION applies when the value is unset, empty or not a whole number.
        return getIntSafe("call_up_duration", DEFAULT_CALL_UP_DURATION);
    }

    public boolean isHealthCycleEnabled() {
        return getBool("health_enabled");
    }

    public int getHealthDuration() {
        return getIntSafe("health_duration", DEFAULT_HEALTH_DURATION);
    }

    public boolean isSolariumPredefinedTime() {
        return getBool("key_dont_allow_select_time");
    }

    public int getSolariumSunTimeDefault() {
        return getIntSafeResDefault("key_default_sun_time", R.integer.solarium_sun_time_default);
    }

    public void setLaunchSuccess() {
        // Removing LAUNCH_SUCCESS makes isLaunchSuccess read its default of true again; the
        // scheduled time is cleared as well.
        sharedPreferences.edit().remove(LAUNCH_SUCCESS).remove(LAUNCH_SCHEDULED_AT).apply();
    }

    public boolean isLaunchSuccess() {
        // True unless false was stored, as setRebootSuccess does.
        return sharedPreferences.getBoolean(LAUNCH_SUCCESS, true);
    }

    public void setRebootSuccess() {
        // Writes false, which isLaunchSuccess reports until setLaunchSuccess removes the key; the
        // scheduled time is cleared too.
        sharedPreferences.edit().putBoolean(LAUNCH_SUCCESS, false).remove(LAUNCH_SCHEDULED_AT).apply();
    }

    public Gson getDefaultGson() {
        // Dates are written and read with milliseconds, and the pattern quotes Z as plain text, so
        // the format itself applies no zone conversion.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    }

    /**
     * Token and profile id go into the same editor that loginEnd and setPoi fill and apply, so all
     * session values are saved together; the REST client gets the token after that.
     */
    public void login(LoginFromClubId res) {
        loginEnd(sharedPreferences.edit()
                .putString("key_token", res.token)
                .putString("profileId", res.getProfileId()), res.poi, res.poi.getProjectId());
        RestClient.getInstance().setToken(res.token);
    }

    /**
     * Marks the session logged in with the given POI and project but leaves the stored token
     * untouched.
     */
    public void login(Poi poi, String projectId) {
        loginEnd(sharedPreferences.edit(), poi, projectId);
    }

    /**
     * Stores credentials and token with their own editor; it writes neither "key_is_logged_in" nor
     * any POI values.
     */
    public void login(String username, String password, String token) {
        sharedPreferences.edit().putString("key_token", token)
                .putString("key_username", username)
                .putString("key_password", password)
                .apply();
        RestClient.getInstance().setToken(token);
    }

    /**
     * Needs an unapplied editor: setPoi applies it, which also saves the caller's writes and the
     * logged-in flag.
     */
    private void loginEnd(SharedPreferences.Editor e, Poi poi, String projectId) {
        e.putBoolean("key_is_logged_in", true);
        // A null or empty project id removes any earlier one, so getProjectId then returns null.
        if (!Empty.is(projectId)) {
            e.putString("project_id", projectId);
        } else {
            e.remove("project_id");
        }
        setPoi(e, poi);
    }

    public String getLibraryFolder() {
        return sharedPreferences.getString("hotel_library", null);
    }

    public boolean screenCycleEnabled() {
        return sharedPreferences.getBoolean("key_cycle_webapp", false);
    }

    /**
     * Clears the session, POI, device id and cached playlist keys in one apply, while username and
     * password stay. Removing the CACHED_TIME keys makes each of the four interval checks count as
     * passed.
     */
    public void logoff() {
        sharedPreferences.edit()
                .remove("key_is_logged_in")
                .remove("project_id")
                .remove("profileId")
                .remove("key_token")
                .remove("poi_template")
                .remove("poi")
                .remove("poi_image")
                .remove("poi_title")
                .remove("device_id")
                .remove("cached_playlist")
                .remove("cached_playlist_id")
                .remove("key_is_turnstile")
                .remove(CACHED_TIME_DEVICE)
                .remove(CACHED_TIME_POI)
                .remove(CACHED_TIME_ESOLUTION)
                .remove(CACHED_TIME_LUCY)
                .remove("lucy_proj_enabled")
                .remove("esolution_enabled")
                .apply();
    }

    public boolean isDeviceLoaded() {
        // True only while "device_id" exists; setCachedDevice writes it for a non-null device, and
        // logoff removes it.
        return sharedPreferences.contains("device_id");
    }

    public boolean isNewTemplate() {
        return sharedPreferences.getBoolean("poi_template", false);
    }

    public boolean sdCardCacheEnabled() {
        return false;
    }

    public String getContentDomain() {
        // Null while the proxy is off; getProxyServerUrl instead returns "" for a missing address.
        if (!sharedPreferences.getBoolean("cache_proxy_server_enabled", false)) {
            return null;
        }
        return sharedPreferences.getString("cache_proxy_server_addr", null);
    }

    public boolean isProxyServerScheduleEnabled() {
        // False for null, empty or "never"; any other schedule text counts as enabled.
        String cacheProxyServerSchedule = getProxyServerSchedule();
        if (Empty.is(cacheProxyServerSchedule)) {
            return false;
        }
        return !Empty.is(cacheProxyServerSchedule) && !"never".equals(cacheProxyServerSchedule);
    }

    public String getProxyServerSchedule() {
        // Null when logged out or when the proxy is off; "" when it is enabled but no schedule is
        // stored.
        if (!isLoggedIn()) {
            return null;
        }
        if (!sharedPreferences.getBoolean("cache_proxy_server_enabled", false)) {
            return null;
        }
        return sharedPreferences.getString("cache_proxy_server_schedule", "");
    }

    public String getProxyServerUrl() {
        if (!sharedPreferences.getBoolean("cache_proxy_server_enabled", false)) {
            return null;
        }
        return sharedPreferences.getString("cache_proxy_server_addr", "");
    }

    /**
     * Base url of the REST server with a trailing "/", from the setting "server_url" (e.g.
     * "http://127.0.0.1:8089/"), else BuildConfig.BASE_URL. The Pusher auth url derives from it,
     * and for another server than BuildConfig.BASE_URL also the Pusher host and port.
     */
    public String getServerUrl() {
        String url = sharedPreferences.getString("server_url", null);
        if (Empty.is(url)) {
            // The build's base URL is returned as it is, without the slash check below.
            return BuildConfig.BASE_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Gives direct access to keys not covered by the methods here.
     */
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Each call returns a new editor, and nothing is saved until the caller applies or commits it.
     */
    public SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

    public boolean isEsolutionProjectEnabled() {
        return sharedPreferences.getBoolean("esolution_enabled", false);
    }

    /**
     * With a null editor the method creates and applies its own; with a given editor the caller
     * must apply it, as setPoi does.
     */
    public void setEsolutionProjectEnabled(boolean esolutionEnabled, SharedPreferences.Editor e) {
        boolean commit = false;
        if (e == null) {
            commit = true;
            e = sharedPreferences.edit();
        }
        // The timestamp restarts the 10 minute window checked by
        // isEsolutionProjectRecheckIntervalPassed.
        e.putBoolean("esolution_enabled", esolutionEnabled)
                .putLong(CACHED_TIME_ESOLUTION, DateTime.now().getMillis());
        if (commit) {
            e.apply();
        }
    }

    /**
     * Same pattern as setEsolutionProjectEnabled, for the Lucy flag and its recheck timestamp.
     */
    public void setLucyProjectEnabled(boolean lucyEnabled, SharedPreferences.Editor e) {
        boolean commit = false;
        if (e == null) {
            commit = true;
            e = sharedPreferences.edit();
        }
        e.putBoolean("lucy_proj_enabled", lucyEnabled)
                .putLong(CACHED_TIME_LUCY, DateTime.now().getMillis());
        if (commit) {
            e.apply();
        }
    }

    public boolean isLucySettingsEnabled() {
        // "lucy_enabled" is a separate key from "lucy_proj_enabled", which setLucyProjectEnabled
        // writes.
        return sharedPreferences.getBoolean("lucy_enabled", false);
    }

    public boolean isLucyProjectEnabled() {
        return sharedPreferences.getBoolean("lucy_proj_enabled", false);
    }

    public String getLucyServer() {
        return sharedPreferences.getString("lucy_server", "");
    }

    public boolean isProjectQueueEnabled() {
        return this.getBool("queue_enabled");
    }

    public int getKioskColor() {
        // White when no color was stored from a POI.
        return sharedPreferences.getInt("poi_color", Color.WHITE);
    }
    //endregion

    public static Preferences getInstance(Context context) {
        // Double-checked locking: only the first call creates the instance, and contexts passed
        // later are ignored.
        if (instance == null) {
            synchronized (Preferences.class) {
                if (instance == null) {
                    instance = new Preferences(context);
                }
            }
        }
        return instance;
    }

    public static Preferences getInstance() {
        // Returns null until getInstance(Context) has run once.
        return instance;
    }
}
