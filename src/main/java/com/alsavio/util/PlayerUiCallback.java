/*
 * Base callback whose handlers for thumbnails, cache results and unavailable content do nothing,
 * so subclasses override only the events they care about.
 */
package com.alsavio.util;

import android.graphics.Bitmap;

import com.google.android.exoplayer2.PlaybackException;

public abstract class PlayerUiCallback {
    public void onThumbLoaded(Bitmap thumb, boolean loadIcon) {

    }

    public void onCacheResult(boolean isCached) {

    }

    public void onContentNotAvailable(final String title, PlaybackException e) {

    }
}
