/*
 * Shows the camera preview through a GL surface view whose GL2Renderer draws each frame, applies
 * filters, and hands rendered frames to the recorder. When the renderer creates its texture, this
 * class initialises the recorder's transmit path and schedules PreviewStarter, which opens the
 * camera and points its preview at the renderer's SurfaceTexture. Each camera frame triggers a
 * render, and onFrameRendered passes it to the recorder and takes any pending snapshot. Restart,
 * resume, refresh and teardown steps are posted as delayed tasks on a main-looper handler. The
 * isPreviewing, previewPaused and restarting flags coordinate these tasks with the camera and
 * renderer callbacks.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderStateException;
import com.rd.recorder.config.VideoConfig2;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class CameraCoderTextureView extends CameraCoderBaseView implements SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback, GL2Renderer.Callback2 {
    /**
     * Callback buffer of width*height*1.5 bytes for the current preview size. It is handed to the
     * camera whenever the preview starts, and onPreviewFrame compares incoming data against its
     * length; onPauseView drops it.
     */
    public byte[] previewBuffer;
    /**
     * Pending start task scheduled by onTextureCreated; it clears this field when it finishes, and
     * cancelPendingTasks removes it if it has not run yet.
     */
    public PreviewStarter previewStarter;
    /**
     * One-shot flag set by EnableCaptureTask and consumed on the GL thread in onFrameRendered, so
     * a request captures at most one frame.
     */
    public boolean captureRequested = false;
    public ImageSaver imageSaver;
    final String TAG = "CameraCoderTextureView";
    /**
     * Renderer mirror state copied at capture time, read later by PictureSaveCallback when it
     * transforms the bitmap.
     */
    public boolean captureMirror;
    private GLSurfaceView glSurfaceView;
    private GL2Renderer renderer;
    /**
     * Set by resetCamera and setPreviewActive and reported to the renderer through isMaskEnabled.
     */
    boolean restarting = false;
    /**
     * Message id that onDestroyed sends so that releaseAudio runs through this handler rather than
     * in the caller.
     */
    final int MSG_RESTART = 566;
    /**
     * Bound to the main looper, so every task and message posted here runs on the main thread
     * whichever thread posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESTART:
                    releaseAudio();
                    break;
            }
        }
    };
    /**
     * Set by restartPreview; resumePreviewIfPending uses it to post the resume task at once
     * instead of waiting out the 500 ms delay.
     */
    private boolean resumePending = false;
    private Runnable refreshTask = new RefreshTask();
    private Runnable resumePreviewTask = new ResumePreviewTask();
    /**
     * RetryPreviewTask created lazily and reused by each onRendererReady, so cancelRetryPreview
     * can remove it by reference.
     */
    private Runnable delayedTask = null;
    /** Restarts the preview with the current configuration. */
    private Runnable startPreviewTask = new Runnable() {
        @Override
        public void run() {
            restartPreview();
        }
    };
    /**
     * True from the moment restartPreview stops the camera until ResumePreviewTask starts it
     * again, and reported through isFrameDropped.
     */
    public boolean previewPaused = false;
    /**
     * Mode names stored as numeric strings; stays null until getFilterNames or onNoFilters fills
     * it, and onPauseView clears and nulls it again.
     */
    private ArrayList<String> supportedModes;

    /**
     * The GL surface view receives a true flag only when filterRes is a non-empty path beginning
     * with "/". The renderer is created with this view as its callback and fills the parent.
     */
    public CameraCoderTextureView(Context ctx, String filterRes) {
        super(ctx);
        FrameLayout.LayoutParams pvplp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        glSurfaceView = new GLSurfaceView(ctx, !TextUtils.isEmpty(filterRes) && filterRes.startsWith("/"));
        renderer = new GL2Renderer(this, filterRes);
        glSurfaceView.setRenderer(renderer);
        addView(glSurfaceView, pvplp);
    }

    /**
     * The path is kept as outputPath and given to the renderer, then filter id 256 is selected
     * through setFilter, so beautify state is taken into account.
     */
    public void setLookupFilter(String renderPath) {
        outputPath = renderPath;
        renderer.setFilterLookup(renderPath);
        setFilter("256");
    }

    /**
     * Recycles the face bitmap only if it is not already recycled, then nulls it, so getWatermark
     * returns null afterwards.
     */
    @Override
    public void stopPreviewFace() {
        if (faceBitmap != null) {
            if (!faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }

            faceBitmap = null;
        }
    }

    @Override
    public InputStream openFilter(String path) throws IOException {
        if (path.startsWith("filter")) {
            return getResources().getAssets().open(path);
        } else if (path.startsWith("asset://")) {
            String temppath;
            if (path.startsWith("asset:///")) {
                temppath = path.replace("asset:///", "");
            } else {
                temppath = path.replace("asset://", "");
            }
            return getResources().getAssets().open(temppath);
        } else {
            return new FileInputStream(path);
        }
    }

    @Override
    public Map<String, String> getFilterMap() {
        return RecorderCore2.getInstance().getAssetPaths();
    }

    @Override
    public String[] getFilterList() throws IOException {
        return getResources().getAssets().list("filter");
    }

    /**
     * Removing each task before posting it means repeated calls leave one refresh at 50 ms and one
     * preview restart at 300 ms. onCameraReady cancels both if the camera reports ready first.
     */
    @Override
    public void resetCamera() {

        stopPreviewFace();

        stopRecord();
        restarting = true;

        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 50);

        mainHandler.removeCallbacks(startPreviewTask);
        mainHandler.postDelayed(startPreviewTask, 300);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The base class handles the configuration change first, then the OSD refresh is queued on
        // this view 50 ms later.
        postDelayed(osdRefreshTask, 50);

    }

    /**
     * Runs after the base configuration, so the facing flag, orientation, renderer size and the
     * new buffer size all follow the new camera parameters.
     */
    @Override
    public void configureRecorder() {
        super.configureRecorder();
        renderer.setFacingFront(getCameraParams().isFront());
        updatePreview();
        allocateBuffer();
    }

    /**
     * The size is computed in double before the cast. For example, a 1280x720 preview gives 921600
     * * 1.5 = 1382400 bytes.
     */
    public void allocateBuffer() {
        VideoConfig2 params = getCameraParams();
        previewBuffer = new byte[(int) (params.getPreviewHeight()
                * params.getPreviewWidth() * 1.5)];
    }

    @Override
    public void onFaceDetected() {
        if (renderer != null) renderer.requestPlayer();
    }

    /**
     * Width and height are swapped for 90 or 270 degree orientations. For example, output 720x1280
     * at orientation 90 gives PreviewSize(1280, 720), while at 0 it stays (720, 1280).
     */
    @Override
    public RecorderCore2.PreviewSize getPreviewMode() {
        VideoConfig2 previewParams = getCameraParams();
        if (getCameraOrientation() % 180 != 0) {
            return new RecorderCore2.PreviewSize(previewParams.getOutputHeight(), previewParams.getOutputWidth());
        }
        return new RecorderCore2.PreviewSize(previewParams.getOutputWidth(), previewParams.getOutputHeight());
    }

    @Override
    public IRecorderTextureCallBack getTextureCallback() {
        return RecorderCore2.getInstance().getTextureCallBack();
    }

    public IRecorderPreivewCallBack getPreviewCallback() {
        return RecorderCore2.getInstance().getPreviewCallBack();
    }

    /**
     * True only when external processing is on and both the texture and preview callbacks are
     * registered.
     */
    @Override
    public boolean hasOnDrawFrame() {
        return RecorderCore2.getInstance().externalProcessing && getTextureCallback() != null && getPreviewCallback() != null;
    }

    @Override
    public Object getFrameLock() {
        return recorder.lock;
    }

    @Override
    public boolean isFrameDropped() {
        return previewPaused;
    }

    @Override
    public int getBeautyLevel() {
        return RecorderCore2.getInstance().getBeautyPacked();
    }

    @Override
    public float getZoom() {
        return RecorderCore2.getInstance().zoomLevel;
    }

    @Override
    public float[] getFaceRects() {
        return RecorderCore2.getInstance().faceRects;
    }

    @Override
    public Bitmap getWatermark() {
        return faceBitmap;
    }

    public void updatePreview() {
        updateOrientation();
        refreshOsd();
        refreshRenderer();
        focusCenter();
    }

    public void refreshRenderer() {
        renderer.updateSize();
    }

    /**
     * Readiness is taken from audioStarted, not from whether the camera is open.
     */
    @Override
    public boolean isCameraReady() {
        return audioStarted;
    }

    /**
     * Returns a sorted copy, so callers cannot change the stored list. Numeric ordering puts
     * "2","3","10" in that order, where plain string order would put "10" first.
     */
    @Override
    public List<String> getSupportedModes() {
        if (supportedModes == null) {
            return null;
        }
        List<String> ret = new ArrayList<>();
        ret.addAll(supportedModes);
        Collections.sort(ret, new NumericOrderComparator(false));
        return ret;
    }

    /**
     * After 300 ms the shared RetryPreviewTask calls resumeRecord.
     */
    @Override
    public void onRendererReady() {
        if (delayedTask == null) {
            delayedTask = new RetryPreviewTask();
        }
        mainHandler.postDelayed(delayedTask, 300);
    }

    /**
     * Drops any pending refresh and delayed restart from resetCamera and restarts the preview on
     * the next main-loop turn.
     */
    @Override
    public void onCameraReady() {
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.removeCallbacks(startPreviewTask);
        mainHandler.post(startPreviewTask);
    }

    /**
     * Consumes the flag once, so only the first call after a restartPreview posts the resume task.
     */
    public void resumePreviewIfPending() {

        if (resumePending) {
            resumePending = false;

            mainHandler.removeCallbacks(resumePreviewTask);
            mainHandler.post(resumePreviewTask);
        }
    }

    @Override
    public RdMediaPlayer[] getPlayers() {
        return RecorderCore2.getInstance().getMediaPlayerArray();
    }

    @Override
    public int getCameraOrientation() {
        return super.getCameraOrientation();
    }

    /**
     * Cancels a pending resume and clears the paused flag. It then queues MSG_RESTART so
     * releaseAudio runs on the main thread, and tears down the recorder's transmit path
     * immediately.
     */
    @Override
    public void onDestroyed(GL2Renderer renderer) {
        mainHandler.removeCallbacks(resumePreviewTask);
        previewPaused = false;
        mainHandler.obtainMessage(MSG_RESTART).sendToTarget();
        recorder.uninitializeTransmit();
    }

    @Override
    public RectF getCropRect() {
        return RecorderCore2.getInstance().previewRect;
    }

    @Override
    public float getTargetOffset() {
        return RecorderCore2.getInstance().targetOffset;
    }

    public void cancelRetryPreview() {
        if (delayedTask != null) {
            mainHandler.removeCallbacks(delayedTask);
            delayedTask = null;
        }
    }

    /**
     * The first call seeds the list through onNoFilters and then appends num. For example, num=7
     * gives ["0","1","2","3","4","7"], and a later call with num=8 and reset=true leaves ["8"].
     * The stored list itself is returned, not a copy.
     */
    @Override
    public List<String> getFilterNames(int num, boolean reset) {
        if (supportedModes == null) {
            supportedModes = new ArrayList<>();
            onNoFilters();
            this.supportedModes.add(num + "");
            return supportedModes;
        }

        if (reset) {
            supportedModes.clear();
        }

        this.supportedModes.add(num + "");
        return supportedModes;
    }

    /**
     * Appends five default entries; calling it again on a filled list adds them a second time.
     */
    @Override
    public void onNoFilters() {
        if (supportedModes == null) {
            supportedModes = new ArrayList<>();
        }
        this.supportedModes.add("0");
        this.supportedModes.add("1");
        this.supportedModes.add("2");
        this.supportedModes.add("3");
        this.supportedModes.add("4");
    }

    /**
     * Text that does not parse as an integer leaves value at 0, because the exception is ignored.
     * The array gains a second id, 65538, only when beautify is enabled and external processing is
     * off; for example "3" gives [3] or [3, 65538].
     */
    public void setFilter(String val) {
        if (!TextUtils.isEmpty(val)) {
            int value = 0;
            try {
                value = Integer.parseInt(val);
            } catch (Exception exception) {

            }

            int[] filterArray = null;
            if (!RecorderCore2.getInstance().isBeautifyEnabled() || RecorderCore2.getInstance().externalProcessing) {
                filterArray = new int[]{value};
            } else {
                filterArray = new int[]{value, 65538};
            }
            if (renderer != null) {
                renderer.setFilterIds(filterArray);
            }
        }
    }

    /**
     * A negative index on either side leaves the renderer unchanged. Otherwise each side is built
     * like setFilter's array and passed to the renderer together with per.
     */
    public void setFilters(int left, int right, double per) {
        if (left < 0 || right < 0) {
            return;
        } else {
            int[] leftarr = null;
            if (!RecorderCore2.getInstance().isBeautifyEnabled() || RecorderCore2.getInstance().externalProcessing) {
                leftarr = new int[]{left};
            } else {
                leftarr = new int[]{left, 65538};
            }
            int[] rightarr = null;
            if (!RecorderCore2.getInstance().isBeautifyEnabled() || RecorderCore2.getInstance().externalProcessing) {
                rightarr = new int[]{right};
            } else {
                rightarr = new int[]{right, 65538};
            }
            if (renderer != null) {
                renderer.setFilterParams(leftarr, rightarr, per);
            }

        }

    }

    /**
     * Each side gets id 256 (left) or 257 (right) only when its path is non-empty and the file
     * exists, otherwise 0. The paths themselves are passed to the renderer either way.
     */
    public void setFilterFiles(String left, String right, double per) {

        int[] leftarr = null;
        int leftvalue = 0;
        if (!TextUtils.isEmpty(left)
                && FileUtils.isExist(left)) {
            leftvalue = 256;
        }
        if (!RecorderCore2.getInstance().isBeautifyEnabled() || RecorderCore2.getInstance().externalProcessing) {
            leftarr = new int[]{leftvalue};
        } else {
            leftarr = new int[]{leftvalue, 65538};
        }
        int[] rightarr = null;
        int rightvalue = 0;
        if (!TextUtils.isEmpty(right)
                && FileUtils.isExist(right)) {
            rightvalue = 257;
        }
        if (!RecorderCore2.getInstance().isBeautifyEnabled() || RecorderCore2.getInstance().externalProcessing) {
            rightarr = new int[]{rightvalue};
        } else {
            rightarr = new int[]{rightvalue, 65538};
        }
        if (renderer != null) {
            renderer.setFilterLookups(left, leftarr, right, rightarr, per);
        }
    }


    /**
     * Releases and nulls the renderer, so later methods that check renderer for null do nothing
     * until a new renderer exists. Also drops the mode list and the preview buffer.
     */
    @Override
    public void onPauseView() {
        super.onPauseView();

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (supportedModes != null) {
            supportedModes.clear();
            supportedModes = null;
        }
        previewBuffer = null;
    }

    public void updateOrientation() {
        if (camera != null) {
            cameraOrientation = getCameraOrientation();
            camera.setDisplayOrientation(cameraOrientation);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture mSurfaceTexture) {
        // isPreviewing works as a busy flag. restartPreview and switchCamera set it, and the
        // first frame after that clears it and tells the renderer the camera changed. While it is
        // set, both of those methods return early.
        if (isPreviewing) {
            renderer.setPaused(true);
            isPreviewing = false;
        }
        // Every frame, including the one that clears the busy flag, requests a render, which leads
        // to onFrameRendered on the GL thread.
        glSurfaceView.requestRender();
    }

    @Override
    public boolean isBeautifyEnabled() {
        return RecorderCore2.getInstance().isBeautifyEnabled();
    }

    /**
     * Passes the renderer's texture id to the GL surface view.
     */
    public void onTextureCreated(GL2Renderer renderer, int textureId) {
        glSurfaceView.setTextureId(textureId);
    }

    @Override
    public VideoConfig2 getRenderConfig() {
        return getCameraParams();
    }

    /**
     * Stores the value in restarting, which isMaskEnabled returns.
     */
    @Override
    public void setPreviewActive(boolean ok) {
        this.restarting = ok;
    }


    @Override
    public boolean isMaskEnabled() {
        return restarting;
    }

    /**
     * Sets up the recorder for texture input with the configured hardware setting and the
     * renderer's EGL context, then starts the camera 100 ms later. If releaseAudio clears
     * recordingActive before then, PreviewStarter returns without opening the camera.
     */
    @Override
    public void onTextureCreated(GL2Renderer renderer, SurfaceTexture texture, EGLContext context, int textureId) {
        recordingActive = true;
        recorder.setColorSpace(Recorder.COLOR_SPACE_TEXTURES);
        recorder.setEnableHW(RecorderCore2.getInstance().getRecordConfig().isEnableHW());
        recorder.initTransmit(context);
        previewStarter = new PreviewStarter(texture);
        postDelayed(previewStarter, 100);
    }

    /**
     * Besides cancelling the retry and any unstarted PreviewStarter, this posts
     * RestartPreviewTask, which only releases the OSD.
     */
    private void cancelPendingTasks() {
        cancelRetryPreview();
        if (previewStarter != null) {
            removeCallbacks(previewStarter);
            previewStarter = null;
        }
        mainHandler.post(new RestartPreviewTask());
    }

    /**
     * recordingActive is cleared first so that a PreviewStarter that has not run yet bails out.
     * Pending tasks are then cancelled before the camera and recorder are released.
     */
    @Override
    public void releaseAudio() {
        recordingActive = false;
        cancelPendingTasks();
        releaseCamera();
        recorder.release();
    }

    /**
     * Only for front-camera mirrored recording. It creates the ImageSaver and, 300 ms later,
     * raises captureRequested so that the next rendered frame is saved.
     */
    @Override
    public void releaseResources() {
        if (isRecordFrontCamera() && isMirror()) {
            imageSaver = new ImageSaver(new PictureSaveCallback(), getOutputPath());
            postDelayed(new EnableCaptureTask(), 300);
        }

    }

    //in gl thread ,deal with pic.
    @Override
    public void onFrameRendered(final GL2Renderer renderer, EGLContext context, SurfaceTexture mSurfaceTexture, FaceState state) {

        // A SurfaceTexture timestamp of 0 is replaced by System.nanoTime so the recorder always
        // gets a non-zero time.
        if (recorder.isInitialized() && recorder.isRecording()) {
            recorder.onFrame(mSurfaceTexture.getTimestamp() == 0 ? System.nanoTime() : mSurfaceTexture.getTimestamp(), state);
        }
        // The flag is cleared before capturing, so one request yields one capture. The mirror
        // flag, texture and frame buffer are read from the renderer field, not from the parameter.
        if (captureRequested) {
            captureRequested = false;
            if (camera != null) {
                captureMirror = this.renderer.mirror;
                if (imageSaver != null) {
                    imageSaver.capture(context, this.renderer.getTextureId(), this.renderer.frameBufferId, recordSettings.captureFormat, recordSettings.quality, state);
                }

            }
        }
    }


    /**
     * Does nothing while a restart or switch is still waiting for its first frame, or while the
     * recorder is recording or stopping. It sets the busy and paused flags, stops the preview,
     * reconfigures, and schedules ResumePreviewTask 500 ms later. On an exception both flags are
     * cleared so a later call can try again.
     */
    @Override
    public void restartPreview() {
        if (isPreviewing) return;
        if (!recorder.isRecording() && !recorder.isStopping()) {
            resumePending = true;
            try {
                if (camera != null) {
                    isPreviewing = true;
                    previewPaused = true;

                    camera.stopPreview();
                    stopFaceDetection();
                    previewActive = false;
                    configureRecorder();
                    updatePreview();

                    mainHandler.removeCallbacks(resumePreviewTask);
                    mainHandler.postDelayed(resumePreviewTask, 500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                isPreviewing = false;
                previewPaused = false;
            }
        }
    }

    /**
     * This releases the current camera and opens the next id. It returns true
     * only when the new camera was opened and its preview started.
     */
    @Override
    public boolean switchCamera() {
        if (isPreviewing) {
            return false;
        }
        isPreviewing = true;
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            previewActive = false;
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
            LogUtil.i(TAG, "switchCamera released ..");
        }
        // Cycles through the cameras; with two cameras, ids go 0, 1, 0.
        cameraId = (cameraId + 1) % getCameraCount();
        try {
            // Opens by id where that API exists, otherwise opens the default camera.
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

                recorder.setRotation(getDisplayRotation());

                applyCameraParameters();

                if (zoomHandler != null) {
                    zoomHandler.initializeZoom();
                }
                renderer.setFacingFront(getCameraParams().isFront());
                cameraOrientation = getCameraOrientation();
                camera.setDisplayOrientation(cameraOrientation);
                try {
                    allocateBuffer();
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(this);
                    camera.setPreviewTexture(renderer.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The renderer is paused before the preview starts; isPreviewing stays set on
                // success until the first frame arrives.
                renderer.setPaused(true);
                camera.startPreview();
                LogUtil.i(TAG, "switchCamera startPreview ed ..");

                previewActive = true;
                focusCenter();

                // Face detection starts again one second after the preview.
                faceHandler.postDelayed(faceStarter, 1000);
                // Both paths return true; zoom is reset only when audioStarted is set.
                if (audioStarted) {
                    resetZoom();
                    return true;
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isPreviewing = false;
        return false;
    }

    /**
     * Reapplies the renderer's current filter id, adding or dropping 65538 according to the
     * current beautify and external-processing state.
     */
    public void refreshFilter(boolean restart) {
        if (renderer != null) {
            int[] filterArray = null;
            if (!RecorderCore2.getInstance().isBeautifyEnabled() || RecorderCore2.getInstance().externalProcessing) {
                filterArray = new int[]{renderer.getFilterId()};
            } else {
                filterArray = new int[]{renderer.getFilterId(), 65538};
            }
            renderer.setFilterIds(filterArray);
        }
    }

    /**
     * After the base class handles the message, it is reported as handled only when what is 1.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);

        return msg.what == 1;
    }

    /**
     * Acts only when external processing is on and a preview callback is registered. Outside that
     * mode the buffer is not handed back, so the camera delivers no more frames here once it has
     * used it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera == null) {
            return;
        }
        if (RecorderCore2.getInstance().externalProcessing && RecorderCore2.getInstance().getPreviewCallBack() != null) {//同步回调
            VideoConfig2 params = getCameraParams();
            //The buffer size is not equal to width*height*1.5
            if (data != null && data.length == previewBuffer.length) {
                RecorderCore2.getInstance().getPreviewCallBack().onPreviewFrame(data, params.getPreviewWidth(), params.getPreviewHeight());
            } else {
                RecorderCore2.getInstance().getPreviewCallBack().onPreviewFrame(null, 0, 0);
            }
            // Returns the buffer to the camera so the next frame can be written into it.
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }


    public void resumeRenderer() {
        if (renderer != null) {
            renderer.onCameraReadyRequest();
        }
    }

    @Override
    public RecorderCore2.PreviewSize getFilterRegion() {
        return getPreviewMode();
    }

    public void onRenderStopped() {
    }

    @Override
    public void onFrameSkipped() {
    }

    /**
     * Compares strings by their integer values, descending when constructed with true. A
     * non-numeric entry makes parseInt throw.
     */
    static class NumericOrderComparator implements Comparator<String> {
        private boolean reverse;

        NumericOrderComparator(boolean isReverseOrder) {
            this.reverse = isReverseOrder;
        }

        @Override
        public int compare(final String arg0, final String arg1) {
            if (reverse) {
                return Integer.parseInt(arg1) - Integer.parseInt(arg0);
            }
            return Integer.parseInt(arg0) - Integer.parseInt(arg1);
        }
    }

    /**
     * Posted by onRendererReady; it resumes recording in the base class.
     */
    class RetryPreviewTask implements Runnable {

        @Override
        public void run() {
            resumeRecord();
        }
    }

    /**
     * Resizes the renderer and then reapplies the display orientation; resetCamera posts it at 50
     * ms and onCameraReady cancels it.
     */
    class RefreshTask implements Runnable {

        @Override
        public void run() {
            CameraCoderTextureView.this.refreshRenderer();
            CameraCoderTextureView.this.updateOrientation();
        }
    }

    /**
     * Releases the OSD; cancelPendingTasks posts it.
     */
    class RestartPreviewTask implements Runnable {

        @Override
        public void run() {
            releaseOsd();
        }
    }

    /**
     * Registers a fresh buffer with the camera and restarts the preview. The paused and active
     * flags are updated even when the camera is null, so frames are no longer reported as dropped.
     */
    class ResumePreviewTask implements Runnable {

        @Override
        public void run() {
            allocateBuffer();
            if (camera != null) {
                camera.addCallbackBuffer(previewBuffer);
                camera.setPreviewCallbackWithBuffer(CameraCoderTextureView.this);
                camera.startPreview();
            }
            previewPaused = false;
            previewActive = true;
        }
    }

    /**
     * Posted 300 ms after releaseResources, so the capture happens on a frame rendered after that
     * delay.
     */
    class EnableCaptureTask implements Runnable {

        @Override
        public void run() {
            captureRequested = true;
        }
    }

    /**
     * Applies orientation and mirroring to the captured bitmap and saves it. It then optionally
     * broadcasts the result and resets quality for the next capture.
     */
    class PictureSaveCallback implements ImageSaver.SaveCallback {

        @Override
        public void onSaved(Bitmap bitmap) {
            int status = -1;
            String path = null;
            if (bitmap != null) {
                Bitmap newBitmap = BitmapUtils2.transform(bitmap, isFrontCamera(), cameraOrientation, captureMirror, recordSettings.mirror);
                // The original is recycled only when the transform returned a different bitmap, so
                // the saved bitmap is never recycled here.
                if (bitmap != newBitmap) {
                    bitmap.recycle();
                }

                status = 1;
                BitmapUtils2.save(newBitmap,
                        imageSaver.getOutputFormat(),
                        imageSaver.getPath(), recordSettings);
                path = imageSaver.getPath();
            }
            // The result is broadcast once per request, status 1 with the path on success or -1
            // with a null path; notifyResult is then cleared.
            if (recordSettings.notifyResult) {
                getContext().sendBroadcast(
                        ActionIntents.createCaptureResult(status, path));
                recordSettings.notifyResult = false;
            }
            // Quality returns to 80 after every save, whatever the capture used.
            recordSettings.quality = 80;
        }
    }

    /**
     * Runs on this view's queue. It opens the camera, routes its preview into the renderer's
     * SurfaceTexture, and starts preview and face detection.
     */
    class PreviewStarter implements Runnable {
        SurfaceTexture surfaceTexture;

        public PreviewStarter(SurfaceTexture surface) {
            this.surfaceTexture = surface;
        }

        @Override
        public void run() {

            // releaseAudio clears recordingActive, so a start that arrives after teardown only
            // clears its own field.
            if (!recordingActive) {
                previewStarter = null;
                return;
            }
            openCamera();
            if (camera != null) {
                surfaceTexture.setOnFrameAvailableListener(CameraCoderTextureView.this);
                try {
                    allocateBuffer();
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(CameraCoderTextureView.this);
                    camera.setPreviewTexture(surfaceTexture);
                    cameraOrientation = getCameraOrientation();
                    camera.setDisplayOrientation(cameraOrientation);
                    camera.startPreview();
                    previewActive = true;
                    faceHandler.post(faceStarter);
                    RecorderCore2.getInstance().notifyPrepared(1, "打开预览成功");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.e(RecorderCore2.getInstance().tag, "onSetCameraTexture->-2-msg:->"
                            + ex.getMessage() + "------viewPrepared:" + recordingActive);

                    if (recordingActive) {
                        RecorderCore2.getInstance().sendErrorBroadcast(getContext(), 0, new RecorderStateException(
                                -2, ex.getMessage()));
                    }
                    // The error broadcast is sent only while recording is still active, but the
                    // view is paused either way, which also releases the renderer.
                    onPauseView();
                }
            }
            previewStarter = null;
        }
    }

    /** Nothing to prepare: the preview starts on the renderer's texture in PreviewStarter. */
    @Override
    public void prepareOutput() {
    }

    /**
     * Uses the same texture color space that onTextureCreated sets.
     */
    @Override
    public void prepareRecorder() {
        recorder.setColorSpace(Recorder.COLOR_SPACE_TEXTURES);
    }

    /** Beautify is a second filter; the filter array is set again with or without it. */
    @Override
    public void setBeautifyEnabled(boolean beautifyEnabled) {
        refreshFilter(false);
    }

    /**
     * Returns whether a renderer exists; without one the filter ids are not applied.
     */
    @Override
    public boolean setFilterIndex(int index) {
        setFilter(String.valueOf(index));
        return renderer != null;
    }

    @Override
    public void startRecorder() {
        recorder.setPreviewEnabled(true);
    }

    /**
     * Stopping performs the full teardown in releaseAudio: camera, pending tasks and recorder.
     */
    @Override
    public void stopRecorder() {
        releaseAudio();
    }

    @Override
    public void onStateChanged(GL2Renderer renderer, int state) {
    }

    /** Reports a snapshot the app saved itself. */
    public void notifySnapshot(String path) {
        getContext().sendBroadcast(ActionIntents.createCaptureResult(1, path));
    }
}
