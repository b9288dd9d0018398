/*
 * Stand-in for WindowSurface of Google's grafika GL helpers (sample code, no artifact). Without
 * EGL it only binds the SurfaceTexture to the EglCore's notion of the current surface; swapping
 * buffers presents nothing.
 */
package com.android.grafika.gles;

import android.graphics.SurfaceTexture;

public class WindowSurface {

    private EglCore eglCore;
    private SurfaceTexture surfaceTexture;
    private final boolean releaseSurface;

    /** With releaseSurface set, release() also releases the SurfaceTexture. */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surfaceTexture = surfaceTexture;
        this.releaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        if (eglCore != null) eglCore.makeCurrent(this, this);
    }

    /** Draws to this surface while reading from readSurface. */
    public void makeCurrentReadFrom(WindowSurface readSurface) {
        if (eglCore != null) eglCore.makeCurrent(this, readSurface);
    }

    /** Returns whether the frame would be presented: the surface is alive and current. */
    public boolean swapBuffers() {
        return eglCore != null && eglCore.isCurrent(this);
    }

    public void release() {
        if (eglCore != null) {
            eglCore.releaseSurface(this);
            eglCore = null;
        }
        if (releaseSurface && surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
    }
}
