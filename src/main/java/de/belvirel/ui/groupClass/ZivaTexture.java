/*
 * Wraps a TextureView and keeps an EGL WindowSurface in step with its SurfaceTexture so that video
 * frames can be drawn into the view. The surface may become available before or after attach
 * supplies the EglCore and listener. Whichever of the two comes second creates the WindowSurface
 * and notifies the listener, and attachNotified keeps that to one call. draw either blits pixels
 * from a master texture on GL3 or renders the texture through FullFrameRect, then swaps buffers.
 * detach and release mark the texture as notified, so no later callback fires.
 */
package de.belvirel.ui.groupClass;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.view.TextureView;
import android.view.View;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.WindowSurface;

public class ZivaTexture {
    public static final String TAG = "DBG.ZivaTexture";
    private static final boolean DEBUG = false;
    public WindowSurface windowSurface;
    public TextureView textureView;
    public SurfaceTexture mSurface;

    public EglCore eglCore;
    public int width;
    public int height;

    public TextureAttachListener callback;

    public boolean attachNotified = false;
    public boolean gl3;

    public ZivaTexture(TextureView textureView ) {
        this.textureView = textureView;

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
                // The texture and its size are kept so that an attach made later can build the
                // window surface from them.
                mSurface = surfaceTexture;

                width = w;
                height = h;
                // Only when attach has already supplied an EglCore is the surface rebuilt; any
                // earlier one is released first, so the EGL surface always matches the current
                // texture.
                if (eglCore != null) {
                    if (windowSurface != null) {
                        windowSurface.release();
                    }
                    windowSurface = new WindowSurface(eglCore, mSurface, false);
                }
                if (!attachNotified && callback != null) {
                    attachNotified = true;
                    callback.onAttached(windowSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
                width = w;
                height = h;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets TextureView release the SurfaceTexture itself.
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                // Clearing the texture makes a later attach skip surface creation until the view
                // supplies a new one.
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    public void release() {
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        callback = null;
        // Setting the flag stops any late availability callback from notifying anyone.
        attachNotified = true;
    }

    public void attach(EglCore egl, TextureAttachListener callback) {
        this.callback = callback;
        eglCore = egl;
        // The GL version picks the draw path: GL3 allows blitting from another surface.
        gl3 = egl.getGlVersion() >= 3;

        // The flag is reset so the new listener is notified, right away if a surface already
        // exists, or else when the texture becomes available.
        attachNotified = false;
        if (windowSurface != null) {
            attachNotified = true;
            callback.onAttached(windowSurface);
        } else if (mSurface != null) {
            windowSurface = new WindowSurface(egl, mSurface, false);
            attachNotified = true;
            callback.onAttached(windowSurface);
        }
    }

    /**
     * Draws nothing once the texture's surface is destroyed. On GL3 only non-master textures take the blit path, copying
     * from the master; the master and all GL2 textures draw the texture through fullFrame.
     */
    public void draw(ZivaTexture master, FullFrameRect fullFrame, int mTextureId, float[] mTexMatrix) {
        if (windowSurface == null) {
            return;
        }
        if (gl3 && this != master) {
            drawGl3(master);
        } else {
            drawGl2(fullFrame, mTextureId, mTexMatrix);
        }

        // Presents the frame; it is reached only when a window surface exists.
        windowSurface.swapBuffers();
    }

    private void drawGl3(ZivaTexture master) {
        // Makes this surface current for drawing and the master's surface current for reading, so
        // the blit copies what the master rendered.
        windowSurface.makeCurrentReadFrom(master.windowSurface);

        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // The source and target rectangles both use this texture's width and height, so the copy
        // is not scaled and GL_NEAREST does no filtering.
        GLES30.glBlitFramebuffer(0, 0, width, height,
                0, 0, width, height,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
    }

    private void drawGl2(FullFrameRect fullFrame, int mTextureId, float[] mTexMatrix) {
        windowSurface.makeCurrent();

        fullFrame.drawFrame(mTextureId, mTexMatrix);
    }

    public Context getContext() {
        return textureView.getContext();
    }

    /**
     * The window surface is kept; only future attach notifications are stopped.
     */
    public void detach() {
        attachNotified = true;
        callback = null;
    }

    public void show() {
        textureView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        textureView.setVisibility(View.INVISIBLE);
    }

    /**
     * A concrete class with an empty onAttached, so callers override only what they need.
     */
    public static class TextureAttachListener {
        public void onAttached(WindowSurface surface) {

        }
    }

}
