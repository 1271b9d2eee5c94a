/*
 * Drives a GL view's frame loop for a native renderer through a small state machine kept in state
 * and guarded by clipRect as a lock. onSurfaceCreated sets STATE_INITIAL, and onDrawFrame then
 * initialises the renderer, lays out the clip rectangle from surface size, aspect ratio and layout
 * mode, and settles in STATE_DECODE. In that state each frame is rendered natively and the view
 * waits for requestRender. Native code calls postEventFromNative through a weak reference to
 * create ExSurfaceTexture inputs, request redraws, force a first frame or a reset, and report info
 * that RenderHandler delivers to InfoListener on a looper thread. Setters that affect size fall
 * back to STATE_SIZE_CHANGED and switch to continuous rendering until layout completes.
 */
package com.rd.xpk.editor;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.vecore.graphics.Canvas;
import com.rd.xpk.editor.modal.MediaObject2;
import com.rd.xpk.editor.utils.Logger;
import com.rd.xpk.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("WeakerAccess")
public final class SurfaceRenderer implements GL2ViewBase.Renderer {
    public static final int RENDERER_INFO_FPS = 1;
    public static final int RENDERER_INFO_FIRST_FRAME = 2;
    private StateListener stateListener;
    private RenderHandler handler;
    private GL2ViewBase glView;
    public InfoListener infoListener;
    /**
     * Textures created on native request; all are released and the list dropped when the surface
     * is destroyed.
     */
    private ArrayList<ExSurfaceTexture> textures;

    /**
     * Besides holding the computed viewport, clipRect is the lock for state, needFirstFrame,
     * surface size, aspect ratio and layout mode.
     */
    private final Rect clipRect = new Rect();

    /**
     * Set when a first-frame request arrives before layout is done, so the next layout pass also
     * runs initRenderer(2, ...).
     */
    private boolean needFirstFrame;
    /**
     * Makes the first-frame info go out once until resetInfoSent clears it.
     */
    private boolean infoSent;

    public SurfaceRenderer(GL2ViewBase glView) {
        this.glView = glView;
        initHandler();
        setMaxWH(0);
    }

    private void releaseTextures() {

        if (null != this.textures) {

            for (ExSurfaceTexture texture : this.textures) {
                texture.release();
            }

            this.textures.clear();
            this.textures = null;
        }
    }

    private void clearWithColor(int color) {

        GLES20.glColorMask(true, true, true, true);
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Scales arg1 x arg2 so the longer side fits maxWH, keeping the ratio and rounding the other
     * side up to even, then forwards it to native code; only what 1 is wrapped in the state
     * listener callbacks. With maxWH 960, 1920x1080 becomes 960x540, because 960*1080/1920 = 540
     * and (540+1)&~1 = 540.
     */
    public void initRenderer(int what, int arg1, int arg2) {

        if (arg1 > 0 && arg2 > 0) {
            int max = Math.max(arg1, arg2);

            if (max > maxWH) {
                float ratio = arg1 / (float) arg2;
                if (ratio == 1) {

                    // square: side chosen so the area matches a 16:9 frame at maxWH
                    int shortSide = ((int) (maxWH / 1.7777778f) + 1) & (~1);
                    // With maxWH 960: shortSide = (int)(960/1.7777778) = 539, then (539+1)&~1 =
                    // 540; sqrt(960*540) = 720, and (720+1)&~1 = 720, so a 1080x1080 input becomes
                    // 720x720.
                    arg2 = arg1 = ((int) Math.floor(Math.pow(maxWH * shortSide, 0.5)) + 1) & (~1);

                } else if (arg1 >= arg2) {

                    arg2 = ((int) (maxWH * (float) arg2 / arg1) + 1) & (~1);
                    arg1 = maxWH;
                } else {
                    arg1 = ((int) (maxWH * (float) arg1 / arg2) + 1) & (~1);
                    arg2 = maxWH;
                }

            }

        }

        if (what == 1) {
            if (this.stateListener != null) {
                this.stateListener.onInitializing(this, arg1, arg2);
            }
        }
        native_initRenderer(what, arg1, arg2);
        if (what == 1) {
            if (this.stateListener != null) {
                this.stateListener.onInitialized(this);
            }
        }
    }

    private void initHandler() {

        // Info events go to the looper of the creating thread, else to the main looper; with
        // neither, handler is null and info messages are dropped.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.handler = new RenderHandler(this, looper);

        } else {

            looper = Looper.getMainLooper();
            if (looper != null) {
                this.handler = new RenderHandler(this, looper);
            } else {
                this.handler = null;
            }
        }
        // Native code holds only a weak reference, so postEventFromNative stops dispatching once
        // the renderer is collected.
        this.native_setup(new WeakReference<>(this));
    }

    private void requestRender() {
        this.glView.requestRender();
    }

    private static native void native_init();

    private native void native_setup(Object weakref);

    private native void native_release();

    private native void native_finalize();

    private native void native_reset();

    private native void native_initRenderer(int what, int arg1, int arg2);

    private native void native_viewDestroyed();

    private native void native_renderFrame();

    public static void initializeNative() {
        Canvas.nativeInit();
        native_init();
        ExSurfaceTexture.native_init();
    }

    /**
     * Color (ARGB) the view is cleared with before each frame.
     */
    public int backgroundColor = Color.BLACK;

    private void clearWithBackground() {
        this.clearWithColor(this.backgroundColor);
    }

    private long m_lNativeContext;

    /**
     * Texture creation (msg 2) is served even before the native context exists; every other
     * message is dropped while m_lNativeContext is 0.
     */
    private static Object postEventFromNative(Object weakref, int msg, int arg1, int arg2, Object obj) {

        final SurfaceRenderer renderer = (SurfaceRenderer) ((WeakReference) weakref).get();
        if (renderer == null) {
            return null;
        }

        if (msg == 2) {
            return renderer.createTexture(arg1);
        }

        if (renderer.m_lNativeContext == 0) {
            Logger.warn(TAG, "Surface renderer went away with unhandled events");
            return null;
        }
        switch (msg) {
            case 1:
                // msg 1 requests a redraw only once layout has finished and the renderer is in
                // STATE_DECODE.
                if (renderer.state == STATE_DECODE) {
                    renderer.requestRender();
                }
                break;
            case 3:
                synchronized (renderer.clipRect) {
                    // msg 3: from STATE_HOLD or STATE_DECODE, go back to STATE_FIRST_FRAME and
                    // draw continuously; earlier states only record needFirstFrame so the layout
                    // pass issues it.
                    if (renderer.state > 3) {
                        renderer.state = 3;

                        renderer.glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    } else {
                        renderer.needFirstFrame = true;
                    }

                }
                break;
            case 4:

                synchronized (renderer.clipRect) {
                    // msg 4: STATE_DECODE drops to STATE_HOLD so the next frame calls
                    // native_reset; earlier states only switch to continuous mode.
                    if (renderer.state > 4) {
                        renderer.state = 4;
                    }
                    renderer.glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }

                break;
            case 5:

                // msg 5 is queued so initRenderer(3, ...) runs on the GL thread between frames.
                renderer.glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.initRenderer(3, arg1, arg2);
                    }
                });
                break;
            case 6:
                // msg 6 is forwarded to the handler's looper with both args, so InfoListener runs
                // there and not on the native caller's thread.
                if (renderer.handler != null) {
                    renderer.handler.obtainMessage(6, arg1, arg2).sendToTarget();
                }
                break;
            default:
                Logger.error(TAG, "Unknown message type " + msg);
        }
        return null;
    }

    private TextureProvider createTexture(int textureID) {
        ExSurfaceTexture currentUpdateTexture = new ExSurfaceTexture(textureID);
        if (textures == null) {
            textures = new ArrayList<>();
        }
        textures.add(currentUpdateTexture);
        return currentUpdateTexture;
    }

    /**
     * Holds the renderer weakly so pending messages don't keep it alive; only what 6 is delivered,
     * as onInfo(renderer, arg1, arg2, null).
     */
    private static class RenderHandler extends Handler {
        private WeakReference<SurfaceRenderer> rendererRef;

        public RenderHandler(SurfaceRenderer renderer, Looper looper) {
            super(looper);
            rendererRef = new WeakReference<>(renderer);
        }

        @Override
        public void handleMessage(Message msg) {
            final SurfaceRenderer renderer = rendererRef == null ? null : rendererRef.get();
            if (renderer != null) {

                if (msg.what == 6 && renderer.infoListener != null) {
                    renderer.infoListener.onInfo(renderer, msg.arg1, msg.arg2, null);
                }

            } else {
                Logger.warn(TAG, "Renderer went away with unhandled events");
            }
        }

    }

    private static final String TAG = "Renderer";
    /**
     * The states are ordered, and checks such as state > STATE_SIZE_CHANGED depend on this numeric
     * order.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_INITIAL = 1;
    private static final int STATE_SIZE_CHANGED = 2;
    private static final int STATE_FIRST_FRAME = 3;
    private static final int STATE_HOLD = 4;
    private static final int STATE_DECODE = 5;

    private int state = STATE_DEFAULT;

    private void requestResize() {

        // Any state past STATE_SIZE_CHANGED returns to it; a pending STATE_FIRST_FRAME is kept as
        // needFirstFrame so the layout pass still runs initRenderer(2, ...).
        if (state > STATE_SIZE_CHANGED) {
            if (state == STATE_FIRST_FRAME) {
                needFirstFrame = true;
            }
            state = STATE_SIZE_CHANGED;
        }

        if (glView == null) {
            throw new IllegalStateException("GL2View is null.");
        }
        // Continuous mode makes onDrawFrame run the layout pass without waiting for a redraw
        // request; STATE_DECODE later switches back to on-demand rendering.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void resetInfoSent() {
        infoSent = false;
    }

    /**
     * Called when an editor takes this renderer: the first-frame info is sent again, and a
     * surface that is already sized is set up anew for the new player on the next frame.
     */
    public void onAttach() {
        resetInfoSent();
        synchronized (clipRect) {
            if (state > STATE_SIZE_CHANGED) {
                requestResize();
            }
        }
    }

    /**
     * Zero or negative means no aspect ratio; layout then skips the clip calculation.
     */
    private float aspectRatio = 0;

    public void setAspectRatio(float aspectRatio) {
        synchronized (clipRect) {

            if (this.aspectRatio != aspectRatio) {
                this.aspectRatio = aspectRatio;
                requestResize();
            }
        }
    }

    private int height = 0;
    private int width = 0;

    /**
     * Sets the color the view is cleared with and passes it to the native renderer.
     */
    public void setBackgrondColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        // The color reaches native code on the GL thread as native_initRenderer(3, 3, color).
        glView.queueEvent(new BackgroundColorTask());
    }

    class BackgroundColorTask implements Runnable {
        @Override
        public void run() {
            native_initRenderer(3, 3, backgroundColor);
        }
    }

    /**
     * 1 fits through getClipSrcRect, 2 through getClipDstRect, and any other value uses the full
     * surface.
     */
    private int layoutMode = 1;

    public void setLayoutMode(int mode) {

        synchronized (clipRect) {

            if (this.layoutMode != mode) {
                this.layoutMode = mode;
                requestResize();
            }
        }
    }

    public int getLayoutMode() {
        return this.layoutMode;
    }


    @Override
    public void finalize() throws Throwable {
        // Native state is finalised only while a native context handle exists; the handler is
        // emptied so queued info messages are not delivered.
        try {
            if (m_lNativeContext != 0)
                native_finalize();

            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            this.glView = null;
            this.infoListener = null;
        } finally {
            super.finalize();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The background is cleared on every callback, including layout and hold frames that draw
        // nothing else.
        clearWithBackground();
        synchronized (clipRect) {
            switch (state) {
                case STATE_INITIAL:
                    // STATE_INITIAL sends what 0 with a zero size, then the background colour
                    // through what 3; the next frame does the layout pass.
                    state = STATE_SIZE_CHANGED;
                    initRenderer(0, 0, 0);
                    native_initRenderer(3, 3, backgroundColor);
                    break;
                case STATE_SIZE_CHANGED:


                    // A zero width or height, or no aspect ratio, skips layout: clipRect keeps its
                    // last value and only the first-frame init is sent. The -1 size set by
                    // onSurfaceCreated does not take this path.
                    if (width == 0 || height == 0 || aspectRatio <= 0) {

                        initRenderer(2, clipRect.width(), clipRect.height());
                        needFirstFrame = false;
                        state = STATE_DECODE;

                        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                        return;
                    }

                    switch (layoutMode) {
                        case 2:
                            MediaObject2.getClipDstRect(aspectRatio, width, height, clipRect);
                            break;
                        case 1:
                            MediaObject2.getClipSrcRect(width, height, aspectRatio, clipRect);

                            break;

                        default:
                            clipRect.set(0, 0, width, height);
                            break;

                    }

                    // Native rendering draws only inside clipRect; the rest of the surface shows
                    // the cleared background.
                    GLES20.glViewport(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());

                    initRenderer(1, clipRect.width(), clipRect.height());

                    if (needFirstFrame) {
                        initRenderer(2, clipRect.width(), clipRect.height());
                        needFirstFrame = false;
                    }

                    state = STATE_DECODE;
                    // Stays continuous for one more frame, which the STATE_DECODE branch renders
                    // before switching to on-demand mode.
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);


                    break;
                case STATE_FIRST_FRAME:
                    initRenderer(2, clipRect.width(), clipRect.height());
                    needFirstFrame = false;

                    state = STATE_DECODE;
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    break;
                case STATE_DECODE:
                    GLES20.glViewport(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                    // A listener that returns true from onDrawFrameBegin skips native rendering,
                    // the end callback and the first-frame info for this frame.
                    if (null == stateListener || !stateListener.onDrawFrameBegin(this)) {
                        native_renderFrame();

                        if (this.stateListener != null) {
                            this.stateListener.onDrawFrameEnd(this);
                        }

                        if (!infoSent) {
                            infoSent = true;
                            RenderHandler h = this.handler;
                            if (h != null) {
                                // Info id 2 is RENDERER_INFO_FIRST_FRAME, sent to InfoListener
                                // through the handler with arg1 0.
                                h.obtainMessage(6, 2, 0).sendToTarget();
                            }

                        }
                    }
                    break;
                case STATE_HOLD:
                    // STATE_HOLD resets native state once and resumes decoding on the next frame
                    // without drawing now.
                    native_reset();
                    state = STATE_DECODE;
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

        synchronized (clipRect) {
            // Only a real size change triggers layout; onSurfaceCreated sets the size to -1 so the
            // first onSurfaceChanged always counts as a change.
            if (this.width != width || this.height != height) {
                this.height = height;
                this.width = width;
                requestResize();
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        state = STATE_INITIAL;
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        this.width = this.height = -1;

    }

    @Override
    public void onSurfaceDestroyed(GL10 gl10) {

        // All textures created for this surface are released and the list dropped, so a later
        // createTexture starts a new list.
        releaseTextures();
        native_viewDestroyed();

        if (this.stateListener != null) {
            this.stateListener.onDestroyed(this);
        }

    }

    /**
     * Unlike finalize, this keeps glView and the listeners; only native state and pending messages
     * are released.
     */
    public void release() {

        if (this.m_lNativeContext != 0) {
            native_release();
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    public void resetSize() {
        // Makes the next onSurfaceChanged count as a change even when the size is the same.
        this.width = this.height = -1;
    }

    private int maxWH;

    /***
     * Upper bound for the rendered width or height: at least the device default
     * (640, or 960 on wide screens), at most the larger screen dimension.
     */
    public SurfaceRenderer setMaxWH(int max) {

        if (Resources.getSystem().getDisplayMetrics().widthPixels > 720) {
            this.maxWH = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 960 : 640;
        } else {
            this.maxWH = 640;
        }
        // Example: a 1080x2340 screen on API 21 or later gives a default of 960, so setMaxWH(0)
        // yields min(2340, max(0, 960)) = 960 and setMaxWH(3000) yields 2340. A screen smaller
        // than the default caps the result below it.
        this.maxWH = Math.min(Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels), Math.max(max, this.maxWH));

        return this;
    }

    public interface InfoListener {
        void onInfo(SurfaceRenderer renderer, int infoId, int arg1, Object extra);
    }

    public interface StateListener {
        // 渲染器初始化前
        void onInitializing(SurfaceRenderer renderer, int v, int h);

        // 渲染器初始化完成
        void onInitialized(SurfaceRenderer renderer);

        // 渲染每帧开始前处理，return true后将终止渲染
        boolean onDrawFrameBegin(SurfaceRenderer renderer);

        /**
         * Called only after native_renderFrame, so never for a frame that onDrawFrameBegin
         * stopped.
         */
        void onDrawFrameEnd(SurfaceRenderer renderer);

        void onDestroyed(SurfaceRenderer renderer);
    }

    public SurfaceRenderer setOnInfoListener(InfoListener listener) {
        this.infoListener = listener;
        return this;
    }

    /**
     * StateListener callbacks come from initRenderer, onDrawFrame and onSurfaceDestroyed.
     */
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }
}
