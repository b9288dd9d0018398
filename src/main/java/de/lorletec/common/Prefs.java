/*
 * Wraps SharedPreferences with key names and typed getters and setters for RFID, turnstile and
 * Lucy settings, and each getter returns a default when its key is absent. Writes go through
 * apply(), so the in-memory value changes at once and the disk write happens in the background.
 */
package de.lorletec.common;

import android.content.SharedPreferences;

public class Prefs {

    public static final String KEY_USE_FACE_DETECT = "key_use_face_detect";
    public static final String KEY_FACE_DETECT_CAMERA_TYPE = "key_face_detect_camera_type";
    public static final String KEY_FACE_DETECT_CAMERA_FRONT = "key_face_detect_camera_front";
    public static final String KEY_FACE_DETECT_PIXEL_FORMAT = "key_face_detect_pixel_format";
    public static final String KEY_RFID_MODE = "key_rfid_mode";
    public static final String KEY_RFID_SERIAL_PORT = "key_rfid_serial_port";
    public static final String KEY_TURNSTILE_DELAY = "key_turnstile_delay";
    /**
     * The stored key string here differs from the constant name, as it does for the end light and
     * solarium keys. Changing any of these strings leaves values saved under the old string
     * unread.
     */
    public static final String KEY_SCREENSAVER_SCR_DURATION = "screensaver_timeout";
    public static final String KEY_PLAYLIST_SCR_DURATION = "key_playlist_scr_duration";

    public static final String KEY_DEBUG_FACE_DETECT = "key_debug_face_detect";
    public static final String KEY_CYCLE_WEBAPP = "key_cycle_webapp";
    public static final String KEY_IS_CLOCK_VISIBLE = "key_is_clock_visible";
    public static final String KEY_START_MIRRORING = "key_start_mirroring";
    public static final String KEY_NEXT_CLASS_ANNOUNCE = "key_next_class_announce";
    public static final String KEY_NEXT_CLASS_DURATION = "key_next_class_duration";
    public static final String KEY_END_LIGHT_DURATION = "end_light_duration";
    public static final String LUCY_ENABLED = "lucy_enabled";
    public static final String LUCY_PROJ_ENABLED = "lucy_proj_enabled";
    public static final String LUCY_SERVER = "lucy_server";
    public static final String LUCY_LOGIN = "lucy_login";
    public static final String LUCY_PASS = "lucy_pass";
    public static final String LUCY_DEVICE_UID = "lucy_device_uid";
    public static final String KEY_SOLARIUM_COOLDOWN_TIME = "cooldown_time";
    public static final String KEY_SOLARIUM_FORCE_STOP = "force_stop_sun";
    public static final String KEY_SOLARIUM_SUN_TIME = "sun_time";
    public static final String KEY_SOLARIUM_UNDRESS_TIME = "undress_time";

    private SharedPreferences preferences;

    public Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getRfidMode() {
        // Returns "serial" when no mode has been saved.
        return preferences.getString(KEY_RFID_MODE, "serial");
    }

    public String getRfidSerialPort() {
        // Null means that no port has been stored yet.
        return preferences.getString(KEY_RFID_SERIAL_PORT, null);
    }

    public void setRfidSerialPort(String port) {
        preferences.edit().putString(KEY_RFID_SERIAL_PORT, port).apply();
    }

    /**
     * Both values go through one editor, so a single apply() stores the mode and the port
     * together.
     */
    public void setRfidAutodetectDone(String rfidMode, String rfidPort) {
        preferences.edit()
                .putString(KEY_RFID_MODE, rfidMode)
                .putString(KEY_RFID_SERIAL_PORT, rfidPort)
                .apply();
    }

    public boolean isLucySettingsEnabled() {
        return preferences.getBoolean(LUCY_ENABLED, false);
    }

    public boolean isLucyProjectEnabled() {
        return preferences.getBoolean(LUCY_PROJ_ENABLED, false);
    }

    public boolean isLucyImportDataEnabled() {
        // Read under a literal key that has no constant.
        return preferences.getBoolean("lucy_import_data", false);
    }

    public String getLucyServer() {
        // Returns an empty string rather than null when unset, as the login, password and device
        // id getters also do.
        return preferences.getString(LUCY_SERVER, "");
    }

    public void setLucyServer(String server) {
        preferences.edit().putString(LUCY_SERVER, server).apply();
    }

    public String getLucyLogin() {
        return preferences.getString(LUCY_LOGIN, "");
    }

    public String getLucyPass() {
        return preferences.getString(LUCY_PASS, "");
    }

    public String getLucyDeviceUid() {
        return preferences.getString(LUCY_DEVICE_UID, "");
    }

    public String getTurnstileDelay() {
        // The delay is returned as a string with the default "3", so callers must parse it.
        return preferences.getString(KEY_TURNSTILE_DELAY, String.valueOf(3));
    }
}
