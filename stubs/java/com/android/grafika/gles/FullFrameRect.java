/*
 * Stand-in for FullFrameRect of Google's grafika GL helpers (sample code, no artifact). There is
 * no GL here: textures come from the program's id counter and drawing a frame draws nothing.
 */
package com.android.grafika.gles;

public class FullFrameRect {

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    /** Would draw the texture over the whole current surface with texMatrix applied. */
    public void drawFrame(int textureId, float[] texMatrix) {
    }

    /** Drops the program; doEglCleanup only matters with a real GL context. */
    public void release(boolean doEglCleanup) {
        program = null;
    }
}
