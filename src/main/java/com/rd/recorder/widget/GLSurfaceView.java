package com.rd.recorder.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The recorder's GL view: a SurfaceView with its own GL thread and an OpenGL ES 2 context on
 * its surface. The renderer is created with the surface, told its size, asked to draw about 30
 * times a second (or at once on requestRender), and told when the surface goes away.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GLSurfaceView";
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
        GLThread t = glThread;
        if (t != null) {
            t.request();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (renderer != null && glThread == null) {
            glThread = new GLThread(holder, renderer);
            glThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (glThread != null) {
            glThread.resize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GLThread t = glThread;
        glThread = null;
        if (t != null) {
            t.finish();
        }
    }

    private static class GLThread extends Thread {
        private final SurfaceHolder holder;
        private final Renderer renderer;
        private boolean exit;
        private boolean sizeChanged;
        private boolean requested;
        private int width, height;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;

        GLThread(SurfaceHolder holder, Renderer renderer) {
            super("RecorderGLThread");
            this.holder = holder;
            this.renderer = renderer;
        }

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
                join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private boolean initEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return false;
            }
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return false;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], holder.getSurface(),
                    new int[]{EGL14.EGL_NONE}, 0);
            return context != null && context != EGL14.EGL_NO_CONTEXT && surface != null
                    && surface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, surface, surface, context);
        }

        private void releaseEgl() {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        }

        @Override
        public void run() {
            try {
                if (!initEgl()) {
                    Log.e(TAG, "EGL setup failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                    return;
                }
                renderer.onSurfaceCreated(null, null);
                while (true) {
                    boolean changed;
                    int w, h;
                    synchronized (this) {
                        if (!exit && !requested && !sizeChanged) {
                            wait(FRAME_INTERVAL_MS);
                        }
                        if (exit) {
                            break;
                        }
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
                    EGL14.eglSwapBuffers(display, surface);
                }
                renderer.onSurfaceDestroyed(null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                Log.e(TAG, "GL thread stopped", e);
            } finally {
                releaseEgl();
            }
        }
    }
}
