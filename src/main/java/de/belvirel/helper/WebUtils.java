/*
 * Configures Android WebViews for three cases, manages cookies and builds stream URLs.
 * setDefaultWebViewSettings and setDefaultWebViewSettingsTest both start from the shared settings
 * (JavaScript, DOM storage, no zoom, autoplay without a user gesture, 100% initial scale, mixed
 * content), then switch the disk cache on or off. The test variant also opens file and content
 * access and multiple windows. setDefaultWebViewSettingsLocal instead turns off file, network and
 * image loading for inline HTML, which loadLocalHtml wraps in a page with no margin. The cookie
 * helpers choose between CookieManager and the older CookieSyncManager by API level 21.
 */
package de.belvirel.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebUtils {
    private static final String TAG = "DBG.WebUtils";
    private static final boolean DEBUG = false;
    public static final String PARAM_VIEWPORT_WIDTH = "viewportwidth";
    public static final String PARAM_VIEWPORT_HEIGHT = "viewportheight";

    public static void setDefaultWebViewSettings(Activity act, WebView webview) {
        WebSettings webSettings = webview.getSettings();
        setDefaultWebViewSettingsCommon(webSettings, webview);

        // Enables using the cache to load resources from disk
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // App cache files go under the activity's cache directory; the path must be set for the
        // app cache to be used.
        webSettings.setAppCachePath(act.getCacheDir().getPath());
        // Enables the cache
        webSettings.setAppCacheEnabled(true);
    }

    private static void setDefaultWebViewSettingsCommon(WebSettings ws, WebView webview) {
        ws.setLoadsImagesAutomatically(true);

        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Shows the page at 100% instead of the default overview scale.
        webview.setInitialScale(100);

        applyMixedContent(webview, ws);
    }

    public static void applyMixedContent(WebView webview, WebSettings ws) {
        // From Lollipop the setter exists, and compatibility mode lets some HTTP resources load
        // inside HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } else {
            // reflection trick
            try {
                // The method is looked up by name so this compiles and runs on any API level; when
                // it does not exist, the exception is ignored and the setting stays as it was.
                WebSettings.class.getMethod("setMixedContentMode", int.class).invoke(webview.getSettings(), 2);
            } catch (Exception e) {
                // not supported, ignore
            }
        }
    }

    public static void setDefaultWebViewSettingsTest(Activity act, WebView webview) {
        WebSettings webSettings = webview.getSettings();
        setDefaultWebViewSettingsCommon(webSettings, webview);

        // disables the cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAppCacheEnabled(false);

        webSettings.setDatabaseEnabled(false);

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // A plain WebChromeClient gives the page's browser-UI callbacks, such as JavaScript
        // dialogs, a handler.
        webview.setWebChromeClient(new WebChromeClient());
    }

    public static void allowCookies(WebView webview) {
        // allow third-party cookies in webview
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        } else {
            CookieSyncManager.createInstance(webview.getContext());
            CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();
        }
    }

    public static void clearCookies(Context ctx) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Removal runs asynchronously with no callback, and flush writes the cleared store to
            // disk.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        }
        else {
            // On older versions the removal happens inside a started sync, and the final sync
            // pushes it to storage.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(ctx);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public static final String SCREEN_MIRROR_TOKEN = "YOUR_SCREEN_MIRROR_TOKEN";
    public static final String SCREEN_MIRROR = "rtmp://%s:1935/display/%s?token=%s";
    public static final String LIVESTREAM = "rtmp://%s:1935/%s/%s?token=%s";

    public static String getLivestreamUrl(String refId, String token) {
        // Fills the pattern with a fixed host, a fixed path segment, then the reference id and the
        // token, in that order.
        return String.format(LIVESTREAM, "livestream.example", "ziva", refId, token);
    }

    public static String getScreenMirrorUrl(String hash) {
        // Uses the fixed screen-mirror token, with the hash as the path segment before it.
        return String.format(SCREEN_MIRROR, "livestream.example", hash, SCREEN_MIRROR_TOKEN);
    }

    /**
     * Only restricts access; JavaScript and the other settings are left untouched, so the order of
     * calls with the other setters decides the final state.
     */
    public static void setDefaultWebViewSettingsLocal(WebView webview) {
        WebSettings ws = webview.getSettings();
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowContentAccess(false);
        ws.setGeolocationEnabled(false);
        ws.setBlockNetworkImage(true);
        ws.setBlockNetworkLoads(true);
        ws.setLoadsImagesAutomatically(false);
        ws.setSaveFormData(false);
        ws.setSupportZoom(false);
    }

    public static void loadLocalHtml(WebView webview, String html) {
        // Zero margin and padding on the body make the content start at the page edge.
        String content = "<html><head></head><body style=\"margin:0; padding:0;\">" + html + "</body></html>";
        // The base URL is null and the history URL empty; the encoding is given both in the MIME
        // type and as its own argument.
        webview.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", "");
    }
}
