/*
 * A WebView whose constructors all pass the context through getFixedContext. On API levels 21 and
 * 22 only, that method swaps in a context created from an empty Configuration; on every other
 * level the given context is used unchanged.
 */
package de.lorletec.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewCompat extends WebView {

    public WebViewCompat(Context context) {
        super(getFixedContext(context));
    }

    public WebViewCompat(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public WebViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    public WebViewCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This is static because it has to run inside the super(...) argument, before the instance
     * exists.
     */
    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
