/*
 * Stand-in for Texture2dProgram of Google's grafika GL helpers (sample code, no artifact). There
 * is no GL here: it compiles no shader and hands out texture ids from a counter.
 */
package com.android.grafika.gles;

import java.util.concurrent.atomic.AtomicInteger;

public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_EXT
    }

    private static final AtomicInteger nextTextureId = new AtomicInteger(1);

    /** Only the external (SurfaceTexture) type exists, and without GL it needs no shader. */
    public Texture2dProgram(ProgramType programType) {
    }

    /** A new texture id, never 0 (GL's "no texture"). */
    int createTextureObject() {
        return nextTextureId.getAndIncrement();
    }
}
