/*
 * Narrows the app's renderers factory to audio: createRenderers asks the parent for its full set,
 * passing the same handler and listeners through, and keeps only the renderers whose track type is
 * audio, in the parent's order.
 */
package com.alsavio.factory;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Builds only audio renderers, so a music player never allocates a video decoder.
 */
public class AudioOnlyRenderersFactory extends ZivaDefaultRenderersFactory {

    public AudioOnlyRenderersFactory(Context context) {
        super(context);
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoListener,
                                      AudioRendererEventListener audioListener, TextOutput textOutput,
                                      MetadataOutput metadataOutput) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        for (Renderer renderer : super.createRenderers(eventHandler, videoListener, audioListener, textOutput, metadataOutput)) {
            // Video, text and metadata renderers are built by the parent and then dropped here, so
            // a player using this factory has no renderer for those track types; if no audio
            // renderer exists the result is an empty array.
            if (renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
                renderers.add(renderer);
            }
        }
        return renderers.toArray(new Renderer[0]);
    }
}
