/*
 * Bridges a web page and the app in both directions. Once added to a WebView as a JavaScript
 * interface, its @JavascriptInterface methods let page script read info() and send events to
 * toMobile, which maps each known event name to one JSCallbacks method and ignores other names. In
 * the other direction, sendEvent and updatePlaylistState run window.ZFNMobile.toWeb in the page
 * through a javascript: URL. The Gson instance comes from Preferences at construction; with a null
 * callback, incoming events are dropped.
 */
package de.belvirel.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import de.lorletec.api.model.PopupWebviewModel;
import de.lorletec.api.model.pusher.PlaylistSimpleData;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

public class ZFNMobile {
    private static final String TAG = "DBG.ZFNMobile";
    private static final boolean DEBUG = false;
    private Gson gson;

    public static final String JS_INTERFACE_NAME = "ZFNMobile";

    public static final String EVENT_SCREENSAVER_START = "screensaver-start";
    public static final String EVENT_SCREENSAVER_STOP = "screensaver-stop";
    public static final String EVENT_CLOSE_POPUP = "close-popup";
    public static final String EVENT_OPEN_POPUP = "open-popup";
    public static final String EVENT_REQUEST_STATE = "request-state";
    public static final String EVENT_UPDATE_STATE = "update-state";

    /**
     * Implemented by the hosting screen. Calls come from toMobile, which WebView runs on a
     * background thread, not the UI thread.
     */
    public interface JSCallbacks {
        void jsOnScreensaverStateChanged(boolean paused);

        void jsOnOpenPopup(String url, int margin_top);

        void jsOnClosePopup();

        void jsOnRequestPlaylistState(String playlistId);
    }

    private JSCallbacks mCallback;
    private String mToken;

    public ZFNMobile(Context ctx, JSCallbacks callback, String token) {
        mCallback = callback;
        mToken = token;

        gson = Preferences.getInstance(ctx).gson;
    }

    /**
     * Sends an event to the web page via window.ZFNMobile.toWeb
     */
    public void sendEvent(WebView webview, String event, String params) {
        String js;
        // Empty params send only the event name; otherwise the params go to toWeb as a second
        // string argument.
        if(Empty.is(params)) {
            js = String.format("javascript:window.ZFNMobile.toWeb('%s');", event);
        } else {
            js = String.format("javascript:window.ZFNMobile.toWeb('%s','%s');", event, params);
        }
        // A javascript: URL runs the script in the loaded page; like other WebView methods, this
        // must be called on the UI thread.
        webview.loadUrl(js);
    }

    /**
     * Returns a JSON string with the access token and the enabled features
     */
    @JavascriptInterface
    public String info() {
        // {"enable_popup": true, "x-access-token": "..."}
        return "{\"enable_popup\":true,\"x-access-token\":\"" + mToken + "\"}";
    }

    /**
     * Sends the playlist state to the web page
     *
     * @param playlistId playlist-id
     * @param run        true when player is running
     */
    public void updatePlaylistState(WebView webview, String playlistId, boolean run) {
        PlaylistSimpleData vo = new PlaylistSimpleData();
        vo.playlistId = playlistId;

        // The page receives the JSON object under update-state, with a state of "run" or "stop".
        vo.state = run ? "run" : "stop";
        String params = gson.toJson(vo);

        sendEvent(webview, EVENT_UPDATE_STATE, params);
    }

    /**
     * @param event  name of the event
     * @param params key/value dictionary
     */
    @JavascriptInterface
    public void toMobile(String event, String params) {
        // Calls with no event name are dropped; a switch on a null String would throw.
        if (Empty.is(event)) {
            return;
        }

        switch (event) {
            // screensaver-stop passes true to jsOnScreensaverStateChanged, and screensaver-start
            // passes false.
            case EVENT_SCREENSAVER_STOP:
                if(mCallback != null) {
                    mCallback.jsOnScreensaverStateChanged(true);
                }
                break;
            case EVENT_SCREENSAVER_START:
                if(mCallback != null) {
                    mCallback.jsOnScreensaverStateChanged(false);
                }
                break;
            case EVENT_OPEN_POPUP:
                if(mCallback != null) {
                    try {
                        // Null params make Gson return null, so reading model.url throws; this and
                        // any callback error are logged and never reach the page.
                        PopupWebviewModel model = gson.fromJson(params, PopupWebviewModel.class);
                        mCallback.jsOnOpenPopup(model.url, model.margin_top);
                    } catch (Exception e) {
                        L.e(TAG, e, EVENT_OPEN_POPUP);
                    }
                }
                break;
            case EVENT_CLOSE_POPUP:
                if(mCallback != null) {
                    try {
                        // Callback errors are logged so they do not pass into the JavaScript
                        // bridge.
                        mCallback.jsOnClosePopup();
                    } catch (Exception e) {
                        L.e(TAG, e, EVENT_CLOSE_POPUP);
                    }
                }
                break;
            case EVENT_REQUEST_STATE:
                // Requests without params are ignored, and so is a parsed object that has no
                // playlistId.
                if(mCallback!=null && !Empty.is(params)) {
                    // params is PlaylistSimpleData
                    PlaylistSimpleData vo = gson.fromJson(params, PlaylistSimpleData.class);
                    if(vo!=null && vo.playlistId!=null) {
                        mCallback.jsOnRequestPlaylistState(vo.playlistId);
                    }
                }
                break;

        }
    }
}
