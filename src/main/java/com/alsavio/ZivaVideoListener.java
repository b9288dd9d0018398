/*
 * A Player.Listener base that adds three empty hooks for subclasses to override alongside the
 * player events.
 */
package com.alsavio;

import com.google.android.exoplayer2.Player;

public class ZivaVideoListener implements Player.Listener {
    public void onRenderedLastFrame() {
    }
    public void onShowCounter(int position, long duration) {
    }
    public void onThumbLoaded() {
    }
}
