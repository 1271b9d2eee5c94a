/*
 * Runs an Android camera preview through an off-screen GL renderer and can mirror the result onto
 * a SurfaceView. initialize starts a HandlerThread, and its handler owns every EGL step: it builds
 * the preview surface, which is an ImageReader window surface on KitKat and later or a pbuffer
 * before that. GL2Renderer then reports the SurfaceTexture that the camera feeds through
 * onTextureCreated. The camera is opened from mainHandler on the main looper, and client callbacks
 * are posted there too. Both handlers dispatch through the same handleMessage. Each camera frame
 * schedules a draw on the render thread, rendered frames are forwarded to the view renderer, and
 * KitKat-and-later frames come back from the ImageReader as packed byte arrays for the client
 * callback.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.Image;
import android.media.Image.Plane;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rd.core.gl.egl.EglCore;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.ICameraZoomHandler;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.config.VideoConfig2;
import com.rd.recorder.util.CameraHelper;
import com.rd.recorder.util.DebugLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class CameraPreviewer implements SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback, Handler.Callback, GL2Renderer.Callback2, ICameraPreviewer {

    /**
     * Turns SurfaceView lifecycle events into messages on the render-thread handler, so the view's
     * EGL surface is created, resized and destroyed on the thread where eglCore lives.
     */
    class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            handler.obtainMessage(MSG_VIEW_SURFACE_CREATED).sendToTarget();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The new size travels as arg1/arg2 and is read back in updateSurfaceSize.
            handler.obtainMessage(MSG_VIEW_SURFACE_CHANGED, width, height).sendToTarget();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            handler.obtainMessage(MSG_VIEW_SURFACE_DESTROYED).sendToTarget();
        }

    }

    /**
     * The autofocus result is ignored; focus is only triggered, never checked.
     */
    class AutoFocusListener implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera c) {
        }
    }

    /**
     * Pre-Lollipop path for registering the frame listener: the handler overload of
     * setOnFrameAvailableListener is unavailable, so registration is posted to the main thread
     * instead.
     */
    class FrameListenerRunnable implements Runnable {

        @Override
        public void run() {
            surfaceTexture.setOnFrameAvailableListener(CameraPreviewer.this);
        }

    }

    /**
     * EGL surface the main renderer draws into; on KitKat and later it wraps imageReader's
     * surface, otherwise it is a pbuffer of the same size.
     */
    private EGLSurface previewSurface;
    private ImageReader imageReader;
    /**
     * Window surface over the SurfaceView; null until surfaceCreated is handled and after
     * surfaceDestroyed, which handleDrawFaces relies on.
     */
    private EGLSurface viewSurface;

    /**
     * Codes 0 to 6 are sent to the render-thread handler and 257 to 259 to mainHandler; all values
     * are distinct because one handleMessage serves both handlers.
     */
    private static final int MSG_PREVIEW_SURFACE_CREATED = 0;
    private static final int MSG_PREVIEW_SURFACE_DESTROYED = 1;
    private static final int MSG_PREVIEW_SURFACE_UPDATED = 2;
    private static final int MSG_VIEW_SURFACE_CREATED = 3;
    private static final int MSG_VIEW_SURFACE_CHANGED = 4;
    private static final int MSG_FRAME_AVAILABLE = 5;
    private static final int MSG_VIEW_SURFACE_DESTROYED = 6;

    private static final int MSG_CAMERA_OPEN = 258;
    private static final int MSG_SURFACE_INITIALIZED = 257;
    private static final int MSG_CAMERA_ERROR = 259;
    private Context appContext;
    /**
     * Set in onTextureCreated by the main renderer and handed to the camera as its preview texture
     * in openCamera.
     */
    public SurfaceTexture surfaceTexture;
    private GL2Renderer glRenderer;
    private HandlerThread handlerThread;
    public ICameraPreviewer.ICameraPreviewerCallback callback;
    /**
     * Main-looper handler used for camera open, client notifications, ImageReader callbacks and as
     * the object returned by getFrameLock.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Render-thread handler; null before initialize and after onDestroy, so senders such as
     * notifyFrame must check it.
     */
    public Handler handler;
    private IRecorderTextureCallBack textureCallBack;

    /**
     * The single camera callback buffer, sized capture width × height × 1.5 and re-queued after
     * every frame in onPreviewFrame.
     */
    private byte[] previewBuffer;
    /**
     * Set when startPreview arrives before the renderer is ready; onTextureCreated and
     * onCameraReady replay the start.
     */
    private boolean startRequested;
    private ICameraZoomHandler zoomHandler;
    /**
     * True from camera.startPreview in openCamera until closeCamera stops the preview.
     */
    private boolean previewRunning;
    /**
     * True once the main renderer has delivered its texture and false again after onDestroyed; it
     * gates preview start/stop, beautify and color effects.
     */
    private boolean rendererReady;
    private IRecorderPreivewCallBack previewCallBack;
    /**
     * Filled lazily by onNoFilters or getFilterNames; while null, getSupportedColorEffects returns
     * null.
     */
    private ArrayList<String> colorEffects;
    private boolean flashOn;

    private RecordConfig settings;
    private Camera camera;
    private EglCore eglCore;
    private SurfaceView surfaceView;
    private GL2Renderer viewRenderer;
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceCallback();
    private int cameraId;
    /**
     * Set by switchCamera and kept true after a successful reopen until onFrameAvailable sees the
     * first new frame; isFrameDropped reports it.
     */
    private boolean switching;

    /**
     * Only the first call does setup, because handlerThread is still null then; a second call
     * leaves all state alone and reports -301 through the newly passed callback. applyConfig must
     * run before MSG_PREVIEW_SURFACE_CREATED is posted because setupRenderSurface sizes the
     * surface from settings. The holder callback is added after that message, so surfaceCreated's
     * message always queues behind it and finds eglCore built.
     */
    @Override
    public void initialize(Context context, PreviewerConfig config, ICameraPreviewer.ICameraPreviewerCallback callback, SurfaceView surfaceView) {
        if (handlerThread == null) {
            this.callback = callback;
            appContext = context.getApplicationContext();
            glRenderer = new GL2Renderer(this, null);
            handlerThread = new HandlerThread("PreviewerRendererThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
            applyConfig(config);
            handler.obtainMessage(MSG_PREVIEW_SURFACE_CREATED).sendToTarget();
            if (surfaceView != null) {
                this.surfaceView = surfaceView;
                this.surfaceView.getHolder().addCallback(surfaceHolderCallback);
                // The view renderer exists only when a SurfaceView was given; onFrameRendered and
                // handleDrawFaces skip all view drawing when it is null.
                viewRenderer = new GL2Renderer(this, null);
            }
        } else if (callback != null) {
            callback.onPrepared(this, -301, null);
        }
    }

    /**
     * Builds settings and the render config. Example: if hasJELLY_BEAN_MR2 and hasKitKat both hold
     * and the output is 720×1280, the capture size is 1280×720 and the output stays 720×1280. A
     * square output gets 640×480 capture. When hasJELLY_BEAN_MR2 is false, output is forced to
     * 640×480. configurePreviewSize later replaces the capture size with what the camera supports.
     */
    private void applyConfig(ICameraPreviewer.PreviewerConfig config) {
        settings = new RecordConfig();
        settings.setVideoSize(config.outputWidth, config.outputHeight);
        settings.setEnableFront(config.isEnableFront);
        VideoConfig2 renderConfig = new VideoConfig2();
        renderConfig.setFrameRate(30);
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (config.outputWidth == config.outputHeight) {
                renderConfig.setCaptureSize(640, 480);
            } else {
                if (CoreUtils.hasKitKat()) {
                    renderConfig.setCaptureSize(1280, 720);
                } else {
                    renderConfig.setCaptureSize(640, 480);
                }

            }
            renderConfig.setOutputSize(config.outputWidth, config.outputHeight);
        } else {
            renderConfig.setCaptureSize(640, 480);
            renderConfig.setOutputSize(renderConfig.getCaptureWidth(), renderConfig.getCaptureHeight());
        }
        settings.setVideoConfig(renderConfig);
    }

    /**
     * Opening is posted to mainHandler, so openCamera runs on the main looper. Before the renderer
     * is ready the request is only remembered.
     */
    @Override
    public void startPreview() {
        if (rendererReady) {
            startRequested = false;
            mainHandler.obtainMessage(MSG_CAMERA_OPEN).sendToTarget();
        } else {
            startRequested = true;
        }
    }

    /**
     * Closes the camera directly on the caller's thread, with no message; it does nothing until
     * the renderer is ready.
     */
    @Override
    public void stopPreview() {
        if (rendererReady) {
            closeCamera();
        }
    }

    /**
     * The camera is stopped first, then surface teardown is queued to the render thread before
     * handler is dropped. Pending preview redraws are removed so none runs after the teardown is
     * queued. On SDK 18 and later quitSafely lets the already queued destroy message run before
     * the looper ends.
     */
    @Override
    public void onDestroy() {
        if (previewRunning) {
            stopPreview();
        }
        if (handler != null) {
            handler.obtainMessage(MSG_PREVIEW_SURFACE_DESTROYED).sendToTarget();
            handler.removeMessages(MSG_PREVIEW_SURFACE_UPDATED);
            handler = null;
        }
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceHolderCallback);
        }
        handler = null;
        callback = null;
        previewCallBack = null;
        textureCallBack = null;
        appContext = null;

    }

    /**
     * Re-entry is refused while a switch is in progress. The current camera is released inline
     * rather than through closeCamera, so previewRunning is not reset here. The id cycles through
     * the camera indices: with two cameras, 0 goes to 1 and 1 goes to 0. The result is
     * openCamera's, and on success switching stays true until the first frame of the new camera.
     */
    @Override
    public boolean switchCamera() {
        if (switching) {
            return false;
        }
        switching = true;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        switching = openCamera();
        return switching;
    }

    @Override
    public void cameraAutoFocus() {
        focusAt(0, 0);
    }

    /**
     * The coordinates are not used. Autofocus is only triggered for a back camera whose focus mode
     * is auto, which setCameraParameters chooses when supported. Any exception is swallowed.
     */
    public void focusAt(float x, float y) {
        if (camera != null && !getRenderConfig().isFront()) {
            try {
                Parameters parameters = camera.getParameters();
                final String focusMode = parameters.getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camera.autoFocus(new AutoFocusListener());
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Re-applies the color effect with the camera orientation as its value, so the filter ids pick
     * up or drop the extra beautify id 65538.
     */
    @Override
    public ICameraPreviewer enableBeautify(boolean b) {
        if (rendererReady) {
            settings.setEnableBeautify(b);
            setColorEffect(getCameraOrientation() + "");
        }
        return this;
    }

    @Override
    public boolean isBeautifyEnabled() {
        return (rendererReady && settings.isEnableBeautify());
    }

    @Override
    public ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler zoomHandler) {
        this.zoomHandler = zoomHandler;
        return this;
    }

    @Override
    public boolean isFacingFront() {
        return getRenderConfig().isFront();
    }

    @Override
    public boolean getFlashMode() {
        return flashOn;
    }

    /**
     * The flag is stored even when no camera is open, and setCameraParameters applies it on the
     * next open. Torch is set only if the camera lists it, and true is returned either way.
     */
    @Override
    public boolean setFlashMode(boolean onOff) {
        flashOn = onOff;
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                if (CameraHelper.isSupported(Parameters.FLASH_MODE_TORCH,
                        parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(flashOn ? Parameters.FLASH_MODE_TORCH
                            : Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            } catch (Exception e) {
                LogUtil.e("CameraPreviewer", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns a sorted copy, so callers cannot change colorEffects through it.
     */
    @Override
    public List<String> getSupportedColorEffects() {
        if (colorEffects == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        list.addAll(colorEffects);
        Collections.sort(list, new CameraCoderTextureView.NumericOrderComparator(false));
        return list;
    }

    /**
     * An unparsable value becomes 0. Example: "7" with beautify on and no texture callback gives
     * filter ids {7, 65538}; otherwise {7}.
     */
    @Override
    public ICameraPreviewer setColorEffect(String colorValue) {
        if (rendererReady && !TextUtils.isEmpty(colorValue)) {
            int value = 0;
            try {
                value = Integer.parseInt(colorValue);
            } catch (Exception e) {
            }
            int[] effects = (isBeautifyEnabled() && getTextureCallback() == null) ? new int[]{value, 65538}
                    : new int[]{value};
            if (glRenderer != null) {
                glRenderer.setFilterIds(effects);
            }
        }
        return this;
    }

    /**
     * Builds two filter-id sets with the same beautify rule as the single-value overload and hands
     * both to the renderer with offset for blending.
     */
    @Override
    public ICameraPreviewer setColorEffect(String color1Value, String color2Value, double offset) {
        if (rendererReady && !TextUtils.isEmpty(color1Value) && !TextUtils.isEmpty(color2Value)) {
            int color1 = 0;
            try {
                color1 = Integer.parseInt(color1Value);
            } catch (Exception e) {
            }
            int[] effects = (isBeautifyEnabled() && getTextureCallback() == null) ? new int[]{color1, 65538}
                    : new int[]{color1};
            // an unparsable second value falls back to the first one
            int color2 = color1;
            try {
                color2 = Integer.parseInt(color2Value);
            } catch (Exception e) {
            }
            int[] effects2 = (isBeautifyEnabled() && getTextureCallback() == null) ? new int[]{color2, 65538}
                    : new int[]{color2};
            if (glRenderer != null) {
                glRenderer.setFilterParams(effects, effects2, offset);
            }
        }
        return this;
    }

    /**
     * Exposure getters return 0 while no camera is open.
     */
    @Override
    public int getMinExposureCompensation() {
        if (camera != null) {
            Parameters p = camera.getParameters();
            if (p != null) {
                return p.getMinExposureCompensation();
            }
        }
        return 0;
    }

    @Override
    public int getMaxExposureCompensation() {
        if (camera != null) {
            Parameters p = camera.getParameters();
            if (p != null) {
                return p.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    @Override
    public boolean setExposureCompensation(int value) {
        if (camera != null) {
            settings.setExposureCompensation(value);
            CameraHelper.setExposure(camera, value);
        }
        return false;
    }

    @Override
    public int getExposureCompensation() {
        if (camera != null) {
            Parameters p = camera.getParameters();
            if (p != null) {
                return p.getExposureCompensation();
            }
        }
        return 0;
    }

    @Override
    public ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack previewCallBack) {
        this.previewCallBack = previewCallBack;
        return this;
    }

    @Override
    public ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        this.textureCallBack = textureCallBack;
        return this;
    }

    /**
     * Serves both handlers, so the thread that runs a case is the thread of the handler the
     * message was sent to.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_PREVIEW_SURFACE_CREATED:
                setupRenderSurface();
                break;
            case MSG_PREVIEW_SURFACE_DESTROYED:
                releaseSurfaces();
                break;
            case MSG_VIEW_SURFACE_CREATED:
                createViewSurface();
                break;
            case MSG_VIEW_SURFACE_CHANGED:
                updateSurfaceSize(msg.arg1, msg.arg2);
                break;
            case MSG_VIEW_SURFACE_DESTROYED:
                destroyViewSurface();
                break;
            case MSG_PREVIEW_SURFACE_UPDATED:
                // update the main surface.
                if (previewSurface != null) {
                    eglCore.makeCurrent(previewSurface);
                    glRenderer.onDrawFrame(null);
                    // On KitKat and later, swapping the preview surface queues the frame into
                    // imageReader, which then fires ImageReaderListener on the main looper.
                    eglCore.swapBuffers(previewSurface);
                }
                break;
            case MSG_FRAME_AVAILABLE:
                // obj is null when notifyFrame sent this code, and handleDrawFaces then draws a
                // plain frame.
                handleDrawFaces((FaceState) msg.obj);
                break;
            case MSG_CAMERA_ERROR:
                if (callback != null) {
                    callback.onCamera(this, msg.arg1, null);
                }
                break;
            case MSG_CAMERA_OPEN:
                openCamera();
                break;
            case MSG_SURFACE_INITIALIZED:
                if (callback != null) {
                    callback.onPrepared(this, msg.arg1, null);
                }
                break;
            default:
                LogUtil.w("CameraPreviewer", "unknown msg what:" + msg.what);
                break;
        }
        return false;
    }

    /**
     * Rebuilds the EGL context and the preview surface at the filter-region size, which is swapped
     * for rotated cameras. The ImageReader holds at most one image, so each image must be closed
     * before the next can be acquired. A failure reports -1 through MSG_SURFACE_INITIALIZED;
     * success is reported as 1 from onTextureCreated.
     */
    private void setupRenderSurface() {
        try {
            if (eglCore != null) {
                eglCore.release();
            }
            eglCore = new EglCore();
            RecorderCore2.PreviewSize filterRegion = getFilterRegion();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageReader = ImageReader.newInstance(filterRegion.width, filterRegion.height, DeviceSupportUtils.getImageReaderFormat(), 1);
                imageReader.setOnImageAvailableListener(createImageListener(), mainHandler);
                previewSurface = eglCore.createWindowSurface(imageReader.getSurface());
            } else {
                previewSurface = eglCore.createPbufferSurface(filterRegion.width, filterRegion.height);
            }
            eglCore.makeCurrent(previewSurface);
            glRenderer.onSurfaceCreated(null, null);
            glRenderer.onSurfaceChanged(null, filterRegion.width, filterRegion.height);
        } catch (Exception e) {
            mainHandler.obtainMessage(MSG_SURFACE_INITIALIZED, -1, 0).sendToTarget();
        }
    }

    /**
     * The renderer is released while its own surface is current, so its GL objects are deleted in
     * their context before the surface and EGL context go. The imageReader is closed only on the
     * API levels that created it.
     */
    private void releaseSurfaces() {
        if (previewSurface != null) {
            eglCore.makeCurrent(previewSurface);
            glRenderer.release();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageReader.close();
            }
        }
        if (eglCore != null) {
            if (previewSurface != null) {
                eglCore.destroySurface(previewSurface);
                previewSurface = null;
            }
            eglCore.release();
            eglCore = null;
        }
    }


    /**
     * Makes the view surface current before reinitTexture so the view renderer's GL objects are
     * created against it.
     */
    private void createViewSurface() {
        viewSurface = eglCore.createWindowSurface(surfaceView.getHolder().getSurface());
        eglCore.makeCurrent(viewSurface);
        viewRenderer.reinitTexture();
    }

    /**
     * surfaceChanged follows surfaceCreated, so viewSurface is already built here.
     */
    private void updateSurfaceSize(int width, int height) {
        eglCore.makeCurrent(viewSurface);
        viewRenderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Does nothing when the view surface does not exist yet or was destroyed. A FaceState is
     * rendered as given; a null one triggers a plain draw.
     */
    private void handleDrawFaces(FaceState faceState) {
        if (viewSurface != null && viewRenderer != null) {
            eglCore.makeCurrent(viewSurface);
            if (faceState != null) {
                viewRenderer.renderFaceState(faceState);
            } else {
                viewRenderer.onDrawFrame(null);
            }
            eglCore.swapBuffers(viewSurface);
        }
    }

    /**
     * The renderer is released with the surface current before the surface is destroyed.
     */
    private void destroyViewSurface() {
        if (viewSurface != null) {
            eglCore.makeCurrent(viewSurface);
            viewRenderer.release();
            eglCore.destroySurface(viewSurface);
            viewSurface = null;
        }
    }

    /**
     * Only the main renderer's texture counts. The camera index is 1 (CAMERA_FACING_FRONT) when
     * front is enabled and there is more than one camera, otherwise 0. Because rendererReady is
     * set first, the replayed startPreview posts the open instead of deferring again.
     */
    @Override
    public void onTextureCreated(GL2Renderer threadHandler, SurfaceTexture surface, EGLContext eglContext, int mainTextureId) {
        if (threadHandler == glRenderer) {
            this.surfaceTexture = surface;

            if (CoreUtils.hasL()) {
                this.surfaceTexture.setOnFrameAvailableListener(this, mainHandler);
            } else {
                mainHandler.post(new FrameListenerRunnable());
            }
            rendererReady = true;
            if (settings.isEnableFront() && Camera.getNumberOfCameras() > 1) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = 0;
            }
            mainHandler.obtainMessage(MSG_SURFACE_INITIALIZED, 1, 0).sendToTarget();
            if (startRequested) {
                startPreview();
            }
        }
    }

    /**
     * Clearing rendererReady makes later startPreview calls wait again.
     */
    @Override
    public void onDestroyed(GL2Renderer threadHandler) {
        if (threadHandler == glRenderer) {
            rendererReady = false;
        }
    }

    @Override
    public String[] getFilterList() throws IOException {
        return appContext.getResources().getAssets().list("filter");
    }

    /**
     * Appends "0" to "4" each time it is called, so repeated calls leave duplicates.
     */
    @Override
    public void onNoFilters() {
        if (colorEffects == null) {
            colorEffects = new ArrayList<>();
        }
        colorEffects.add("0");
        colorEffects.add("1");
        colorEffects.add("2");
        colorEffects.add("3");
        colorEffects.add("4");
    }

    /**
     * Returns the live list, not a copy. Example: a first call with id 9 gives [0,1,2,3,4,9]; a
     * later call with id 5 and removeAll gives [5]; without removeAll it appends 5.
     */
    @Override
    public List<String> getFilterNames(int id, boolean removeAll) {
        if (colorEffects == null) {
            colorEffects = new ArrayList<>();
            onNoFilters();
            colorEffects.add(id + "");
        } else {
            if (removeAll) {
                colorEffects.clear();
            }
            colorEffects.add(id + "");
        }
        return colorEffects;
    }

    /**
     * Forwards only main-renderer frames, and only when a view renderer exists. A frameIndex of 0
     * is overwritten with the main renderer's texture id before the state is queued to the render
     * thread.
     */
    @Override
    public void onFrameRendered(GL2Renderer threadHandler, EGLContext eglContext, SurfaceTexture surface, FaceState faceState) {
        if (threadHandler == glRenderer && viewRenderer != null) {
            if (faceState.frameIndex == 0) {
                faceState.frameIndex = threadHandler.getTextureId();
            }
            handler.obtainMessage(MSG_FRAME_AVAILABLE, faceState).sendToTarget();
        }
    }

    /**
     * State 1 schedules a draw: from the main renderer it redraws the preview surface, and from
     * any other renderer it posts a view draw with no FaceState.
     */
    @Override
    public void onStateChanged(GL2Renderer threadHandler, int state) {
        if (state == 1) {
            notifyFrame(threadHandler == glRenderer);
        }
    }

    @Override
    public RdMediaPlayer[] getPlayers() {
        // There are no players; null is returned.
        return null;
    }

    @Override
    public VideoConfig2 getRenderConfig() {
        // Returns the shared VideoConfig2 that configurePreviewSize and openCamera mutate in
        // place.
        return settings.getVideoConfig();
    }

    @Override
    public int getCameraOrientation() {
        return CameraHelper.getCameraOrientation(appContext, cameraId);
    }

    /**
     * Example: output 720×1280 with orientation 90 gives a 1280×720 region; with orientation 0 it
     * stays 720×1280.
     */
    @Override
    public RecorderCore2.PreviewSize getFilterRegion() {
        VideoConfig2 vc = getRenderConfig();
        if (getCameraOrientation() % 180 != 0) {
            return new RecorderCore2.PreviewSize(vc.getOutputHeight(), vc.getOutputWidth());
        } else {
            return new RecorderCore2.PreviewSize(vc.getOutputWidth(), vc.getOutputHeight());
        }
    }


    @Override
    public IRecorderTextureCallBack getTextureCallback() {
        return textureCallBack;
    }

    @Override
    public boolean hasOnDrawFrame() {
        // True only when both a texture callback and a preview callback are set.
        return textureCallBack != null && previewCallBack != null;
    }

    @Override
    public Object getFrameLock() {
        // mainHandler doubles as the lock object for frame access.
        return mainHandler;
    }

    @Override
    public Map<String, String> getFilterMap() {
        return null;
    }

    @Override
    public ICameraPreviewer setBeautifyLevel(int level) {
        settings.setBeauitifyLevel(level);
        return this;
    }

    @Override
    public int getBeautyLevel() {
        return settings.getBeautifyLevel();
    }

    /**
     * No face rectangles are tracked; an empty array is returned.
     */
    @Override
    public float[] getFaceRects() {
        return new float[0];
    }

    /**
     * Paths starting with "filter" are read from the app's assets, and any other path from the
     * file system.
     */
    @Override
    public InputStream openFilter(String filterPath) throws IOException {
        if (filterPath.startsWith("filter")) {
            return appContext.getResources().getAssets().open(filterPath);
        } else {
            return new FileInputStream(filterPath);
        }
    }

    @Override
    public float getZoom() {
        // A fixed zoom value is reported regardless of the camera.
        return 0.5f;
    }

    /**
     * Runs from MSG_CAMERA_OPEN on the main looper, or directly from switchCamera on the caller's
     * thread. Preview size is chosen first, because it sets the capture size and the front flag
     * that the renderers, parameters and buffer depend on. Zoom is initialized after the
     * parameters are applied. Example buffer: 1280×720 capture gives 1,382,400 bytes. Any
     * exception, including the rethrown IOException, closes the camera and posts camera error -2;
     * false is returned then or when Camera.open gives null.
     */
    private boolean openCamera() {
        try {
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            if (camera != null) {
                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                }
                configurePreviewSize();
                setCameraParameters();
                if (zoomHandler != null) {
                    zoomHandler.initializeZoom();
                }
                glRenderer.setFacingFront(getRenderConfig().isFront());
                if (viewRenderer != null) {
                    viewRenderer.setFacingFront(getRenderConfig().isFront());
                }
                camera.setDisplayOrientation(getCameraOrientation());
                try {
                    previewBuffer = new byte[(int) (getRenderConfig().getCaptureWidth() * getRenderConfig().getCaptureHeight() * 1.5f)];
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(this);
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                glRenderer.setPaused(true);
                camera.startPreview();
                previewRunning = true;
                cameraAutoFocus();
                return true;
            }
        } catch (Exception ex) {
            closeCamera();
            mainHandler.obtainMessage(MSG_CAMERA_ERROR, -2, 0).sendToTarget();
        }
        return false;
    }

    /**
     * Callbacks are cleared first so onPreviewFrame stops touching the camera. stopPreview is
     * called only if the preview was started.
     */
    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewRunning) {
                camera.stopPreview();
                previewRunning = false;
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Prefers auto focus, then continuous video. Spot metering is set on a front camera only when
     * the vendor key lists it. Zoom comes from the zoom handler, torch follows flashOn, and
     * stabilization is set only when the vendor key reports it as supported. Stored exposure is
     * applied after setParameters through CameraHelper. On failure the error is logged and false
     * is returned.
     */
    private boolean setCameraParameters() {
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                CameraHelper.setFpsRange(parameters, 30 * 1000);
                List<String> supportedFocus = parameters.getSupportedFocusModes();
                if (CameraHelper.isSupported(Parameters.FOCUS_MODE_AUTO, supportedFocus)) {
                    parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                } else if (CameraHelper.isSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                        supportedFocus)) {
                    parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                parameters.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
                if (isFacingFront()) {
                    final String spot = "spot-metering";
                    final String autospot = "auto-exposure-values";
                    String values = parameters.get(autospot);
                    if (values != null && values.contains(spot)) {
                        parameters.set("auto-exposure", spot);
                    }
                }
                if (parameters.isZoomSupported()) {
                    if (zoomHandler != null) {
                        parameters.setZoom(zoomHandler.getZoomValue());
                    }
                }
                if (CameraHelper.isSupported(Parameters.FLASH_MODE_TORCH,
                        parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(flashOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
                }
                final String video_stabilization_supported = "video-stabilization-supported";
                final String video_stabilization = "video-stabilization";
                if ("true".equals(parameters.get(video_stabilization_supported))) {
                    parameters.set(video_stabilization, "true");
                }
                camera.setParameters(parameters);
                CameraHelper.setExposure(camera, settings.getExposureCompensation());
                return true;
            } catch (Exception e) {
                DebugLog.log("setCameraParameters->" + e.getMessage() + "..");
            }
        } else {
            LogUtil.i("CameraPreviewer", "The Camera is closed the time!");
        }
        return false;
    }

    /**
     * Low-beautify or low-preview modes use findPreviewSize, falling back to 1280×720; otherwise
     * CameraHelper.choosePreviewSize picks a size. The chosen size is written into the render
     * config so later readers such as openCamera's buffer size match the camera. If applying
     * fails, the choice is redone once with fresh parameters, and a second failure propagates to
     * openCamera. The front flag is then read from CameraInfo for cameraId.
     */
    private void configurePreviewSize() {
        try {
            Parameters parameters = camera.getParameters();
            Size dest = null;
            boolean lowPreview = settings.isEnableLowPreview();
            if (settings.isEnableLowBeautify() || lowPreview) {
                Size previewSize = CameraCoderBaseView.findPreviewSize(camera,
                        parameters.getSupportedPreviewSizes());
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    getRenderConfig().setCaptureSize(previewSize.width, previewSize.height);
                } else {
                    parameters.setPreviewSize(1280, 720);
                    getRenderConfig().setCaptureSize(1280, 720);
                }
            } else {
                camera.getClass();
                dest = CameraHelper.choosePreviewSize(dest, parameters.getSupportedPreviewSizes());
                getRenderConfig().setCaptureSize(dest.width, dest.height);
                parameters.setPreviewSize(getRenderConfig().getCaptureWidth(),
                        getRenderConfig().getCaptureHeight());
            }
            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e("CameraPreviewer", "preparePreview->" + ex.getMessage() + "..");
            Size dest = null;
            camera.getClass();
            Parameters parameters = camera.getParameters();
            if (settings.isEnableLowBeautify() || settings.isEnableLowPreview()) {
                Size previewSize = CameraCoderBaseView.findPreviewSize(camera,
                        parameters.getSupportedPreviewSizes());
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    getRenderConfig().setCaptureSize(previewSize.width, previewSize.height);
                } else {
                    dest = CameraHelper.choosePreviewSize(dest,
                            parameters.getSupportedPreviewSizes());
                    parameters.setPreviewSize(dest.width, dest.height);
                    getRenderConfig().setCaptureSize(dest.width, dest.height);
                }
            } else {
                dest = CameraHelper.choosePreviewSize(dest, parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(dest.width, dest.height);
                getRenderConfig().setCaptureSize(dest.width, dest.height);
            }
            camera.setParameters(parameters);
        }
        if (CoreUtils.hasFroyo()) {
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            getRenderConfig().setFront(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT);
        } else {
            getRenderConfig().setFront(false);
        }
    }

    /**
     * Ignored once the camera is released. A frame whose length differs from previewBuffer is
     * reported as null with 0×0. The one buffer is re-queued after every frame; otherwise the
     * camera would stop delivering.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera == null) {
            return;
        }
        if (previewCallBack != null) {
            VideoConfig2 renderConfig = getRenderConfig();
            if (data != null && data.length == previewBuffer.length) {
                previewCallBack.onPreviewFrame(data, renderConfig.getCaptureWidth(),
                        renderConfig.getCaptureHeight());
            } else {
                previewCallBack.onPreviewFrame(null, 0, 0);
            }
        }
        this.camera.addCallbackBuffer(previewBuffer);
    }

    /**
     * The first frame after a switch pauses the renderer and clears switching, which ends frame
     * dropping; every frame then schedules a preview redraw.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (switching) {
            glRenderer.setPaused(true);
            switching = false;
        }
        notifyFrame(true);
    }

    /**
     * true selects a preview-surface redraw and false a view draw; nothing is sent after onDestroy
     * has cleared handler.
     */
    private void notifyFrame(boolean useTexture) {
        if (handler != null) {
            handler.obtainMessage(useTexture ? MSG_PREVIEW_SURFACE_UPDATED : MSG_FRAME_AVAILABLE).sendToTarget();
        }
    }

    @Override
    public Bitmap getWatermark() {
        return null;
    }

    @Override
    public float getTargetOffset() {
        return 0;
    }

    @Override
    public RectF getCropRect() {
        return null;
    }

    @Override
    public void onFrameSkipped() {

    }

    @Override
    public void setMixAudioEnabled(boolean enable) {

    }

    /**
     * Returns null below KitKat, where no ImageReader is built.
     */
    private OnImageAvailableListener createImageListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new ImageReaderListener();
        }
        return null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean isTorchSupported() {
        return false;
    }

    @Override
    public void onRendererReady() {

    }

    /**
     * Runs on the main looper. pixelFormat, cropRect and imageData are reused across images, so
     * every call hands the callback the same array, overwritten by the next image.
     */
    class ImageReaderListener implements OnImageAvailableListener {
        private PixelFormat pixelFormat = null;
        private Rect cropRect = null;
        byte[] imageData;

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            try {
                Image image = imageReader.acquireNextImage();
                if (image != null) {
                    // The image is closed only after the callback, because the single-slot reader
                    // cannot deliver the next image until then.
                    byte[] bytes = convertImage(image);
                    if (callback != null) {
                        callback.onPreviewFrame(CameraPreviewer.this, image.getFormat(),
                                bytes, cropRect.width(), cropRect.height());
                    }
                    image.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Packs the crop area of every plane into imageData in plane order, dropping row padding
         * and pixel stride. Size example: 1280×720 at 12 bits per pixel gives 1,382,400 bytes,
         * which is a 921,600-byte first plane plus two 230,400-byte half-resolution planes.
         */
        private byte[] convertImage(Image image) {
            int format = image.getFormat();
            int width = image.getWidth();
            int height = image.getHeight();
            if (cropRect == null) {
                cropRect = new Rect();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cropRect.set(image.getCropRect());
                width = cropRect.width();
                height = cropRect.height();
            } else {
                cropRect.set(0, 0, width, height);
            }

            // get bits per pixel
            Plane[] planes = image.getPlanes();
            int planeCount = (planes == null) ? 0 : planes.length;
            if (pixelFormat == null) {
                pixelFormat = new PixelFormat();
            }
            try {
                PixelFormat.getPixelFormatInfo(format, pixelFormat);
                format = pixelFormat.bitsPerPixel;
            } catch (Exception ex) {
                // fall back for formats that PixelFormat does not know
                format = ImageFormat.getBitsPerPixel(format);
            }
            // initialize the byte array
            int dataWidth = height * width * format / 8;
            if (imageData == null) {
                imageData = new byte[dataWidth];
            }

            LogUtil.v("CameraPreviewer", "get m_aImageData from " + planes.length + " planes");
            // Plane 0 is full size, and every later plane is halved in width and height with a
            // shift of 1; a 1280×720 crop gives 640×360 for those planes.
            for (int i = 0, offset = 0; i < planes.length; ++i) {
                final boolean isY = i == 0;
                final int subsampled = (isY ? 0 : 1);
                final Plane plane = planes[i];
                final ByteBuffer buf = plane.getBuffer();

                // get plane size
                final int rowStride = plane.getRowStride();
                final int columnStride = plane.getPixelStride();
                final int planeWidth = cropRect.width() >> subsampled;
                final int planeHeight = cropRect.height() >> subsampled;

                // if crop area doesnot cover the plane,
                // the buffer start from top-left of
                // the crop area
                int srcOffset = (cropRect.left >> subsampled) * columnStride
                        + (cropRect.top >> subsampled) * rowStride;

                // At 12 bits per pixel pixelSize is 1, so a plane with pixel stride 2 takes the
                // per-pixel branch; at 32 bits with stride 4 each row is copied whole.
                int pixelSize = format / 8;
                // Bytes from the first to the last pixel of a row, which excludes trailing stride
                // padding; for 640 pixels at stride 2 and size 1 this is 1279.
                int copyLength = columnStride * (planeWidth - 1) + pixelSize;
                for (int r = 0; r < planeHeight; ++r) {
                    buf.position(srcOffset);

                    // packed rows are copied in one go
                    if (columnStride == pixelSize) {
                        copyLength = pixelSize * planeWidth;
                        buf.get(imageData, offset, copyLength);
                        offset += copyLength;
                    } else {
                        // A scratch row sized by plane 0's row stride is allocated for each row;
                        // only every columnStride-th byte of it is kept.
                        byte[] rowdata = new byte[planes[0].getRowStride()];

                        buf.get(rowdata, 0, copyLength);

                        // copy every pixel
                        for (int col = 0; col < planeWidth; col++) {
                            imageData[offset] = rowdata[col * columnStride];
                            ++offset;
                        }
                    }

                    if (r < planeHeight - 1) {
                        // After get(), position is srcOffset + copyLength, so this moves to the
                        // start of the next row at srcOffset + rowStride. The last row has no next
                        // row to seek.
                        srcOffset = buf.position() + rowStride - copyLength;
                    }
                }
            }
            return imageData;
        }

    }

    /** The renderer's surface changed: nothing to reset, the camera keeps running. */
    @Override
    public void resetCamera() {
    }

    /**
     * Preview activity is not tracked; the call does nothing.
     */
    @Override
    public void setPreviewActive(boolean active) {
    }

    /** The renderer is configured for its surface: a preview asked for before now starts. */
    @Override
    public void onCameraReady() {
        if (startRequested) {
            startPreview();
        }
    }

    @Override
    public boolean isMaskEnabled() {
        // No mask is supported; always false.
        return false;
    }

    /** Frames of a camera being switched are dropped. */
    @Override
    public boolean isFrameDropped() {
        return switching;
    }
}
