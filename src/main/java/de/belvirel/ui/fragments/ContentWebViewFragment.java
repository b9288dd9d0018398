/*
 * Shows a slide's web page in a WebView and, a while after a page finishes loading, saves a bitmap
 * of it under the requested address. loadContent builds that address from the slide url plus the
 * screen size and, when background audio is playing, a mute flag, then hands the WebView and an
 * ImageView to MediaCache.displayWebPage. onPageFinished tells the callback the content is
 * visible. onPause and onResume forward to the WebView, and release stops it and drops both view
 * references before calling the base class release.
 */
package de.belvirel.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.WebCacheManager;
import de.belvirel.helper.WebUtils;
import de.belvirel.ui.base.ContentFragmentBase;

public class ContentWebViewFragment extends ContentFragmentBase {

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static final String TAG = "DBG.ActFragmentWebView";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    private WebView webView;
    private ImageView imageView;
    /** the address loadContent asked for, under which displayWebPage looks up the snapshot */
    private String uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters are not resolved against any
        // container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_content_web_view, null);
        webView = root.findViewById(R.id.webview);
        imageView = root.findViewById(R.id.imageview);

        final Activity context = requireActivity();
        WebUtils.setDefaultWebViewSettings(context, webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of continuing with the page.
                handler.cancel();
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (mCallback != null) {
                    mCallback.onContentVisible();
                }

                // The snapshot is taken 3000 ms after loading finishes, and the check is repeated
                // inside the task, so a stop or detach during the delay prevents the capture.
                if (!mStopped && view != null && getContext() != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mStopped && !isDetached()) {
                                WebCacheManager.saveCachedBitmap(view, uri);
                            }
                        }
                    }, 3000);
                }
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContent();
    }

    @Override
    public void loadContent() {
        // Does nothing without a context, or once release has cleared webView.
        if (getContext() == null || webView == null) {
            return;
        }

        // Example: with width "1080", height "1920" and background audio playing,
        // viewportwidth=1080&viewportheight=1920&mute=1 is appended after any query the slide url
        // already has.
        Uri.Builder builder = Uri.parse(slide.url)
                .buildUpon()
                .appendQueryParameter("viewportwidth", preferences.getScreenWidthStr())
                .appendQueryParameter("viewportheight", preferences.getScreenHeightStr());

        if (BackgroundManager.getInstance().hasPlayingBg()) {
            builder.appendQueryParameter("mute", "1");
        }
        // Set before displayWebPage runs, so a page that finishes loading is saved under this
        // newest address.
        uri = builder.build().toString();
        MediaCache.getInstance().displayWebPage(getActivity(), uri, imageView, webView, mCallback);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void release() {
        // Pausing and stopping first halts the current load, and removing the client means no
        // further onPageFinished calls schedule snapshots.
        if (webView != null) {
            webView.onPause();
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView = null;
        }

        if (imageView != null) {
            imageView = null;
        }

        super.release();
    }

}
