/*
 * Static helpers for Android app plumbing: hiding, showing and detecting the soft keyboard, hiding
 * the system bars and hiding them again after they come back, converting dp and reading resource
 * values, hashing and parsing strings, checking processes and device features, and streaming an
 * OkHttp response body to a file. The class holds no mutable state; apart from the constants TAG
 * and NANO_IN_MS, every member is a static method. Overloads form chains that normalize their
 * input before the real work. For example, dpToPixel goes from Context to Resources to
 * DisplayMetrics, and hideKeyboard(Activity) passes the focused view to the Context/View overload.
 */
package de.lorletec.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import de.belvirel.interfaces.SimpleCallback2;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class SystemUtils {
    private static final String TAG = "DBG.SystemUtils";
    /**
     * Nanoseconds per millisecond, for unit conversion. For example, an elapsed 5,000,000 ns
     * divided by this gives 5 ms.
     */
    public static final long NANO_IN_MS = 1000000L;

    public static void hideKeyboard(Activity a) {
        // getCurrentFocus returns null when nothing has focus, and the overload below then does
        // nothing.
        View v = a.getCurrentFocus();
        hideKeyboard(a, v);
    }

    public static void hideKeyboard(Window window) {
        if (window == null) {
            return;
        }
        // Uses the decor view's window token, so this works even when no view has focus.
        View v = window.getDecorView();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void setOnKeyboardShowListener(@Nullable final View decorView, @Nullable final SimpleCallback2 callback) {
        if(decorView == null) {
            return;
        }
        // The listener is added on every call and never removed. It runs on each global layout
        // pass while the keyboard is judged shown, so the callback can fire many times. A hidden
        // keyboard is never reported.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isKeyboardShown(decorView)) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            }
        });
    }

    public static boolean isKeyboardShown(View rootView) {
        // Threshold in dp, scaled by density below. At density 2.0 the keyboard counts as shown
        // once more than 200 px of the root view are covered.
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // The gap between the root view's bottom and the visible frame's bottom is the covered
        // height. For example, a root bottom of 1920 and a frame bottom of 1200 give 720 > 200, so
        // the result is true.
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    public static void hideKeyboard(Context context, View v) {
        if (v == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showKeyboard(Context context, View v) {
        if(context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII input.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, for
                // example byte -1 becomes "ff", so the result is 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        // Reached only when MD5 is unavailable. The result is then the decimal String.hashCode,
        // not a hex digest.
        return String.valueOf(input.hashCode());
    }

    public static int getSafeLength(Collection c) {
        // A null collection counts as empty.
        return c == null ? 0 : c.size();
    }

    public static int getDimenValue(Resources r, int i) {
        // getDimensionPixelSize rounds the dimension to whole pixels.
        return r.getDimensionPixelSize(i);
    }

    public static int getIntegerResValue(Resources r, int i) {
        return r.getInteger(i);
    }

    public static float getDimenValueFloat(Resources r, int i) {
        TypedValue out = new TypedValue();
        // resolveRefs true follows resource references to the final value before its type is
        // checked.
        r.getValue(i, out, true);
        if (out.type != TypedValue.TYPE_FLOAT) {
            // if ever other type like TypedValue.TYPE_STRING is used this doesn't work
            return Float.NaN;
        }
        // Returns the raw float of a float-typed resource.
        return out.getFloat();
    }


    public static int dpToPixel(Context ctx, int dp) {
        return dpToPixel(ctx.getResources(), dp);
    }

    public static int dpToPixel(Resources r, int dp) {
        return dpToPixel(r.getDisplayMetrics(), dp);
    }

    public static int dpToPixel(DisplayMetrics dm, int dp) {
        // Rounds to the nearest pixel. For example, 15 dp at density 2.625 is 39.375, which rounds
        // to 39.
        return Math.round(dpToPixelFloat(dm, dp));
    }

    public static float dpToPixelFloat(DisplayMetrics dm, int dp) {
        // Scales by the display's logical density: 16 dp at density 2.0 gives 32.0 px.
        return dp * dm.density;
    }

    public static String getLastUrlPart(String url) {
        // Everything after the last slash is returned, so "a/b/c.png" gives "c.png", "a/b/" gives
        // "", and a string without a slash gives "".
        final int i = url.lastIndexOf("/");
        if (i < 0) {
            return "";
        }
        return url.substring(i+1);
    }

    /**
     * return available memory in bytes
     */
    public static long getAvailableMemory(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        // availMem is the memory the system reports as available device-wide, not this process's
        // own usage.
        activityManager.getMemoryInfo(mInfo);
        return mInfo.availMem;
    }

    public static long getAvailableMemory2(Context ctx) {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(myProcess);
        return 0;
    }

    public static void logMem() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(myProcess);
    }

    public static void hideSystemUI(@Nullable Window window, boolean full) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        // LAYOUT_* flags let content lay out behind the bars so it does not jump when they hide.
        // HIDE_NAVIGATION and FULLSCREEN hide the navigation and status bars, and LOW_PROFILE dims
        // what stays.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
        ;
        if (full) {
            // Sticky immersive lets a swipe show the bars only briefly, without clearing the hide
            // flags.
            uiOptions = uiOptions
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    public static void hideSystemUI(Activity a, boolean full) {
        hideSystemUI(a.getWindow(), full);
    }


    public static void autoHideNavigation(final Activity a, final boolean full) {
        View decorView = a.getWindow().getDecorView();
        // Setting the listener replaces any earlier listener on this decor view, so repeated calls
        // do not stack up.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The FULLSCREEN bit cleared means the bars became visible. The bars are then
                // hidden again 2000 ms later on the main thread, with the same full setting.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> hideSystemUI(a, full), 2000);
                }
            }
        });
    }

    public static void keepScreenOn(Activity a) {
        // The same flags are passed as value and mask, so only these four bits are switched on and
        // other window flags stay unchanged.
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public static int parseColor(String color) {
        int result = 0;

        // Input rejected by Empty.is returns 0, which is fully transparent.
        if(Empty.is(color)) return result;

        try {
            // A missing leading "#" is added, so "ff0000" and "#ff0000" both give opaque red.
            // Unparseable text throws IllegalArgumentException and leaves result at 0.
            result = color.startsWith("#") ? Color.parseColor(color) : Color.parseColor("#" + color);
        } catch (IllegalArgumentException e) {
            // color was wrong; fall back to 0
        }

        return result;
    }

    public static int getScreenHeight(Activity a) {
        Display display = a.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes areas taken by system decorations, unlike the app window's size.
        display.getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static boolean isAppRunning(final ActivityManager activityManager, final String packageName) {
        boolean isAppRunning = false;

        if(activityManager == null) {
            return isAppRunning;
        }
        // Returns false for a null manager or a null process list.
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                // The search stops at the first process whose name equals packageName. The result
                // is true only when that entry is in the foreground.
                if (processInfo.processName.equals(packageName)) {
                    if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isAppRunning = true;
                    }
                    break;
                }
            }
        }

        return isAppRunning;
    }

    public static void setFullScreen(Activity a) {
        // Hides the bars with sticky immersive mode, then installs the listener that hides them
        // again after they reappear.
        hideSystemUI(a, true);
        autoHideNavigation(a, true);
    }

    public static boolean isAppRunning(final Context context) {
        // Checks the calling app's own package name.
        return isAppRunning((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), context.getPackageName());
    }

    public static boolean saveFile(ResponseBody body, File outputFile) {
        if (body == null || outputFile == null) {
            return false;
        }

        // An existing file is removed first; the method fails when it cannot be deleted.
        if(outputFile.exists()) {
            if (!outputFile.delete()) {
                return false;
            }
        }

        BufferedSink sink = null;
        BufferedSource source = null;
        try {
            sink = Okio.buffer(Okio.sink(outputFile));
            source = body.source();
            // writeAll copies the response body's stream into the file until it is exhausted.
            sink.writeAll(source);
        } catch (IOException e) {
            L.e(TAG, e, "saveFile");
            // The IOException is logged and false returned. The finally block still closes both
            // streams.
            return false;
        } finally {
            Util.closeQuietly(source);
            Util.closeQuietly(sink);
        }

        // Success is reported as the file existing after the copy.
        return outputFile.exists();
    }

    public static boolean hasUsbFeature(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        if(pm == null) {
            return false;
        }
        // The device must declare USB host support, and a UsbManager service must also be
        // obtainable.
        if(!pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return false;
        }
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        return usbManager != null;
    }

    public static byte[] longToByteArray(long mLong) {
        byte[] bytes = new byte[8];
        // Fills the array from its last index down, consuming the low byte each step, so the
        // layout is big-endian. For example, 0x0102 becomes {0,0,0,0,0,0,1,2}.
        for (int i = 7; i >= 0; --i) {
            bytes[i] = (byte) (mLong & 0xff);
            mLong >>= 8;
        }
        return bytes;
    }

    public static void disableDozeMode(Context context) {
    }

    public static void whitelistChatty() {
        // Runs a logcat -P command with this process's uid through Shell.execSu and logs whatever
        // that call returns.
        Log.d(TAG, "whitelistChatty: "+Shell.execSu(true, "logcat -P '" + android.os.Process.myUid() + "'"));
    }
}
