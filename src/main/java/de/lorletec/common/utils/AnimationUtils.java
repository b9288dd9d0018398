package de.lorletec.common.utils;

import android.view.View;

public class AnimationUtils {

    public static final long DURATION = 300;

    /**
     * Fades the view out and sets it GONE at the end. A view that is already gone stays as it is.
     */
    public static void setVisibilityGone(final View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(DURATION)
                .withEndAction(() -> view.setVisibility(View.GONE))
                .start();
    }

    /**
     * Makes the view VISIBLE and fades it in from transparent. A view that is already visible and
     * opaque stays as it is.
     */
    public static void setVisibilityVisible(final View view) {
        if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) {
            return;
        }
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .setDuration(DURATION)
                .start();
    }
}
