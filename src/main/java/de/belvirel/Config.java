/*
 * Compile-time switches and shared constants. Every DEBUG_* flag is ANDed with DEBUGD, so setting
 * DEBUGD to false turns all of them off at once. Because they are static final booleans, javac
 * inlines them, and code guarded by a false flag is dropped from callers. The file also holds
 * feature toggles, activity request codes, a widget key, a settings password and post type
 * identifiers.
 */
package de.belvirel;

@SuppressWarnings("PointlessBooleanExpression")
public class Config {
    /**
     * Master switch for every flag below that is written as DEBUGD && something.
     */
    public final static boolean DEBUGD = true;
    /**
     * Plain feature toggles that do not depend on DEBUGD.
     */
    public final static boolean FEATURE_ROOMS = false;
    public final static boolean FEATURE_SD_CARD = false;
    /**
     * Each flag is on only when both DEBUGD and its own literal are true; for example DEBUGD true
     * and literal false gives false.
     */
    public final static boolean DEBUG_LOGS = DEBUGD && true;
    public final static boolean DEBUG_JOBS = DEBUGD && true;
    // show media when they are created and destroyed
    public final static boolean DEBUG_FRAGMENTS = DEBUGD && false;
    // debug DiskCache
    public final static boolean DEBUG_DISK = DEBUGD && false;
    // debug detailed DiskCache
    public final static boolean DEBUG_DISK_DETAIL = DEBUGD && false;
    // debug DiskLruCache
    public final static boolean DEBUG_DISKLRU = DEBUGD && false;

    // debug Background operations
    public final static boolean DEBUG_BG = DEBUGD && true;

    // debug AudioManager
    public final static boolean DEBUG_AUDIO = DEBUGD && false;

    // debug MediaCache
    public final static boolean DEBUG_MEDIACACHE = DEBUGD && false;

    // debug WebCache
    public final static boolean DEBUG_WEB_CACHE = DEBUGD && false;

    // debug SD card caching
    public final static boolean DEBUG_SD_CACHE = DEBUGD && false;

    /**
     * Follows the same DEBUGD pattern as the flags around it.
     */
    public final static boolean DEBUG_PL_CACHE = DEBUGD && false;

    // debug ExoMediaPlayer
    public final static boolean DEBUG_EXO = DEBUGD && false;
    // debug Pusher library
    public final static boolean DEBUG_PUSHER_LIB = DEBUGD && false;
    // debug PusherManager
    public final static boolean DEBUG_PUSHER_MGR = DEBUGD && true;
    /**
     * To enable one area's logs, flip only its literal; DEBUGD must also stay true.
     */
    public final static boolean DEBUG_PING = DEBUGD && false;
    public final static boolean DEBUG_AUTOUPDATE = DEBUGD && false;
    public final static boolean DEBUG_HTTP = DEBUGD && true;
    public final static boolean DEBUG_RESTART = DEBUGD && true;

    public final static boolean DEBUG_DB = DEBUGD && false;
    public final static boolean DEBUG_PLAYLISTS = DEBUGD && false;
    public final static boolean DEBUG_WOD = DEBUGD && false;
    public final static boolean DEBUG_STATIONS = DEBUGD && false;

    public final static boolean DEBUG_MAINACT = DEBUGD && true;
    public final static boolean DEBUG_MAINAPP = DEBUGD && false;
    // debug Counter screen
    public final static boolean DEBUG_SCR_COUNTER = DEBUGD && false;
    // debug ScreenSaver
    public final static boolean DEBUG_SCR_SAVER = DEBUGD && true;
    // debug ScreenSaver with opened webview
    public final static boolean DEBUG_SCR_SAVER_WEBVIEW = DEBUGD && false;
    // debug Lights
    public final static boolean DEBUG_LIGHTS = DEBUGD && false;
    // debug LucyBot (Face detection)
    public final static boolean DEBUG_LUCY = DEBUGD && true;
    // use a mock Lucy detector
    public final static boolean DEBUG_LUCY_MOCK = DEBUGD && false;
    // debug Hotel rooms
    public final static boolean DEBUG_HOTEL = DEBUGD && false;
    // debug OpenGL surfaceview
    public final static boolean DEBUG_GL = DEBUGD && false;
    // debug custom scaling in the webview
    public final static boolean DEBUG_SCALE = DEBUGD && false;
    /**
     * Like the other flags, this has an effect only where code tests it.
     */
    public final static boolean DEBUG_SHOW_CONTROLLER = DEBUGD && false;
    public final static boolean DEBUG_PHOENIX = DEBUGD && false;
    // debug RFID
    public static final boolean DEBUG_RFID = DEBUGD && true;
    public static final boolean DEBUG_RENDER = DEBUGD && false;

    public static final boolean DEBUG_SOLARIUM = DEBUGD && true;

    /**
     * Not tied to DEBUGD, so it stays independent of the master debug switch.
     */
    public static final boolean TEST_QR = false;

    /**
     * Key string used to identify the timer widget.
     */
    public static final String WIDGET_TIMER = "timer";
    /**
     * Request codes are kept distinct (1001 to 1004) so activity results can be told apart; a new
     * code must not reuse one of them.
     */
    public static final int SETTINGS_REQUEST_CODE = 1001;
    public static final int CACHE_REQUEST_CODE = 1002;
    public static final int RC_MANAGE_OVERLAY_PERMISSION = 1003;
    public final static int HOME_LAUNCHER_REQUEST_CODE = 1004;

    /**
     * Constant string compiled into the app, readable by any code that references Config.
     */
    public static final String CONFIG_PASSWORD = "YOUR_CONFIG_PASSWORD";

    /**
     * Type identifiers used to tell news posts from exercise library posts.
     */
    public static final String POSTS_TYPES_NEWS = "post-article";
    public static final String POSTS_TYPES_EXERCISES = "post-exercise-library";
}
