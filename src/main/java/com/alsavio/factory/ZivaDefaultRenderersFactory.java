package com.alsavio.factory;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;

/**
 * The app's renderers factory: ExoPlayer's default set of renderers (video, audio, text,
 * metadata). The video-only and audio-only factories narrow it down.
 */
public class ZivaDefaultRenderersFactory extends DefaultRenderersFactory {

    public ZivaDefaultRenderersFactory(Context context) {
        super(context);
    }
}
