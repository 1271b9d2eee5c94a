/*
 * The surface callbacks drive a private GLThread that owns the EGL context, and every renderer
 * call runs on that thread. surfaceCreated starts the thread only if a renderer is already set, so
 * setRenderer must come first. surfaceChanged passes the size to the thread, and surfaceDestroyed
 * stops the thread and waits for it. The size, request and exit flags are shared with the UI
 * thread under the thread's own monitor.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rd.core.gl.egl.EglCore;

import javax.microedition.khronos.opengles.GL10;

/**
 * The recorder's GL view: a SurfaceView with its own GL thread and an OpenGL ES 2 context on
 * its surface. The renderer is created with the surface, told its size, asked to draw about 30
 * times a second (or at once on requestRender), and told when the surface goes away.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GLSurfaceView";
    /**
     * Integer division gives 33 ms, so an idle view still redraws about 30 times a second.
     */
    private static final long FRAME_INTERVAL_MS = 1000 / 30;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer renderer;
    private GLThread glThread;
    private int textureId = -1;

    /** translucent: the surface keeps an alpha channel, so a mask can show through. */
    public GLSurfaceView(Context context, boolean translucent) {
        super(context);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        getHolder().addCallback(this);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /** The camera texture the renderer draws from. */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void requestRender() {
        // The field is read once, so a surfaceDestroyed that clears it in the meantime cannot
        // cause a null dereference here.
        GLThread t = glThread;
        if (t != null) {
            t.request();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The null check stops a second thread from starting. A renderer set after the surface
        // exists gets no thread until the next surfaceCreated.
        if (renderer != null && glThread == null) {
            glThread = new GLThread(holder, renderer);
            glThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no thread running (no renderer), the size is dropped.
        if (glThread != null) {
            glThread.resize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GLThread t = glThread;
        // The field is cleared before finish, so requestRender and a new surfaceCreated no longer
        // see the ending thread.
        glThread = null;
        if (t != null) {
            t.finish();
        }
    }

    private static class GLThread extends Thread {
        private final SurfaceHolder holder;
        private final Renderer renderer;
        private boolean exit;
        /**
         * These flags are read and written only while holding this thread's monitor.
         */
        private boolean sizeChanged;
        private boolean requested;
        private int width, height;
        private EglCore egl;
        private EGLSurface surface;

        GLThread(SurfaceHolder holder, Renderer renderer) {
            super("RecorderGLThread");
            this.holder = holder;
            this.renderer = renderer;
        }

        /**
         * Waking the loop makes onSurfaceChanged run before the next draw with the new size.
         */
        synchronized void resize(int w, int h) {
            width = w;
            height = h;
            sizeChanged = true;
            notifyAll();
        }

        synchronized void request() {
            requested = true;
            notifyAll();
        }

        /** Ends the thread after the renderer heard of the surface's end, and waits for it. */
        void finish() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            try {
                // The wait is at most 2 s. If the renderer is still busy, finish returns anyway
                // and the thread ends on its own.
                join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** The context and its window surface come from EglCore, which throws on a failure. */
        private void initEgl() {
            egl = new EglCore();
            // The context is made current on this thread, so the renderer's GLES calls go to this
            // window surface.
            surface = egl.createWindowSurface(holder.getSurface());
            egl.makeCurrent(surface);
        }

        private void releaseEgl() {
            // initEgl can throw partway through. For example, if createWindowSurface fails,
            // surface is null and only the context is released.
            if (egl != null) {
                if (surface != null) {
                    egl.destroySurface(surface);
                }
                egl.release();
            }
        }

        @Override
        public void run() {
            try {
                initEgl();
                // The renderer receives null for gl and config, so it must use static GLES calls
                // instead.
                renderer.onSurfaceCreated(null, null);
                while (true) {
                    boolean changed;
                    int w, h;
                    synchronized (this) {
                        // The thread waits only when nothing is pending, and it draws after each
                        // wait whether it was woken or timed out.
                        if (!exit && !requested && !sizeChanged) {
                            wait(FRAME_INTERVAL_MS);
                        }
                        // Exit is checked after the wait, so finish stops the loop without one
                        // more draw.
                        if (exit) {
                            break;
                        }
                        // The flags are copied under the lock and the renderer runs outside it, so
                        // resize and request never block on drawing.
                        changed = sizeChanged;
                        sizeChanged = false;
                        requested = false;
                        w = width;
                        h = height;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(null, w, h);
                    }
                    renderer.onDrawFrame(null);
                    egl.swapBuffers(surface);
                }
                // This runs only on a normal exit. An exception skips it, though EGL is still
                // released in finally.
                renderer.onSurfaceDestroyed(null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // A RuntimeException from EGL or the renderer ends the thread with only a log
                // entry, and the view does not restart it.
                Log.e(TAG, "GL thread stopped", e);
            } finally {
                releaseEgl();
            }
        }
    }
}
