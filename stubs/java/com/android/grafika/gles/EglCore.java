/*
 * Stand-in for EglCore of Google's grafika GL helpers (sample code, no artifact). There is no
 * EGL/GL here (Robolectric host): it keeps track of which window surfaces are current and reports
 * GL version 2, so callers take their GLES2 drawing path.
 */
package com.android.grafika.gles;

public class EglCore {

    private WindowSurface drawSurface;
    private WindowSurface readSurface;

    public EglCore() {
    }

    public int getGlVersion() {
        return 2;
    }

    void makeCurrent(WindowSurface draw, WindowSurface read) {
        drawSurface = draw;
        readSurface = read;
    }

    void releaseSurface(WindowSurface surface) {
        if (drawSurface == surface) drawSurface = null;
        if (readSurface == surface) readSurface = null;
    }

    boolean isCurrent(WindowSurface surface) {
        return drawSurface == surface;
    }
}
