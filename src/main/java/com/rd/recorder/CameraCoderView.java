/*
 * Shows the camera preview in a child SurfaceView and drives the legacy Camera API through fields
 * shared with the base view (camera, cameraId, recorder, recordSettings). When the surface is
 * created, a delayed task opens the camera. Opening sets up the preview size and the recorder, and
 * then prepareOutput attaches the surface, queues one reusable preview buffer and starts the
 * preview. While recording, each preview frame goes to the recorder. When a still capture is
 * requested, the frame is copied and a one-shot background thread turns it into a rotated, scaled
 * JPEG. When the surface is destroyed, pending tasks are cancelled and the camera is released.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

class CameraCoderView extends CameraCoderBaseView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final String tag = "CameraCoderView";
    /**
     * Posted from surfaceCreated and removed in surfaceDestroyed, so a camera open that is still
     * pending when the surface goes away never runs.
     */
    private Runnable startPreviewTask = new StartPreviewTask();
    /**
     * Holds the copy of the frame chosen for a still capture. The SaveFrameThread constructor
     * fills it and its run method reads it, and both lock on this view while doing so.
     */
    protected ByteBuffer frameBuffer;
    private android.view.SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * The one buffer handed to the camera for preview callbacks. It is sized in onSizeChanged and
     * queued again after every frame.
     */
    private byte[] previewBuffer;
    /**
     * Non-null from the first capture request until that thread finishes; run sets it back to null
     * so the next request builds a fresh thread.
     */
    public SaveFrameThread saveThread = null;

    public CameraCoderView(Context context) {
        super(context);
        recordingActive = true;
        // -1 is MATCH_PARENT for both dimensions, so the preview surface fills this view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, params);
        // Registering this view as the holder callback is what lets the surface lifecycle open and
        // release the camera.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void prepareOutput() throws IOException {
        surfaceHolder = surfaceView.getHolder();
        if (camera != null) {
            camera.setPreviewDisplay(surfaceHolder);
            // The buffer is queued before the preview starts. With setPreviewCallbackWithBuffer,
            // frames arrive only while a queued buffer is free.
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            cameraOrientation = getCameraOrientation();
            camera.setDisplayOrientation(cameraOrientation);
            camera.startPreview();
            previewActive = true;
            // switchCamera sets isPreviewing before it reopens the camera, and openCameraInternal
            // clears it only in its finally block, after this method has run. A camera switch
            // therefore does not announce preparation a second time.
            if (!isPreviewing) {
                RecorderCore2.getInstance().notifyPrepared(1, "打开预览成功");
            }
        }
    }

    public void updateDisplayOrientation() {
        if (camera != null) {
            cameraOrientation = getCameraOrientation();
            camera.setDisplayOrientation(cameraOrientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        postDelayed(osdRefreshTask, 50L);
    }

    @Override
    public void onSizeChanged() {
        super.onSizeChanged();
        VideoConfig2 params = getCameraParams();
        if (params != null) {
            // An NV21 frame needs 1.5 bytes per pixel: full-size luma plus a quarter-size chroma
            // pair. For 1280x720 that is 921600 * 1.5 = 1382400 bytes.
            previewBuffer = new byte[(int) (((double) (params.getHeight() * params.getWidth())) * 1.5d)];
            focusCenter();
        }
    }

    @Override
    public boolean switchCamera() {
        // Set before reopening so that prepareOutput skips the prepared notification.
        // openCameraInternal clears it on every path.
        isPreviewing = true;
        if (camera != null) {
            camera.stopPreview();
            previewActive = false;
            // Detaching the callback before release stops this view from being called with frames
            // from the old camera.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        previewActive = false;
        // Cycles through the camera ids: with two cameras, 0 becomes 1 and 1 becomes 0.
        cameraId = (cameraId + 1) % getCameraCount();
        return openCameraInternal();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            try {
                focusCenter();
            } catch (Exception e) {
                LogUtil.i(tag, e.getMessage());
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean isCameraReady() {
        // Applies the parameters again and re-arms the buffered callback. Any exception, including
        // one from a null camera, makes the result false.
        try {
            applyCameraParameters();
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(tag, "doStartVideoRecord error!");
            return false;
        }
    }

    private boolean openCameraInternal() {
        try {
            // Camera.open(int) exists only from API level 9, so older systems open the default
            // camera.
            if (Build.VERSION.SDK_INT > 8) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            if (camera != null) {
                // The preview size and the recorder's rotation and configuration are set before
                // prepareOutput starts the preview.
                configurePreviewSize();
                recorder.setRotation(getDisplayRotation());
                recorder.setVideoConfig(getCameraParams());
                prepareOutput();
                applyCameraParameters();
                if (zoomHandler != null) {
                    // The zoom handler is pointed at the newly opened camera before its zoom is
                    // initialised.
                    zoomHandler.setMainCamera(camera);
                    zoomHandler.initializeZoom();
                }
                invalidate();
                if (audioStarted) {
                    resetZoom();
                }
                focusCenter();
                return true;
            }
            isPreviewing = false;
            return false;
        } catch (Exception e) {
            isPreviewing = false;
            return false;
        } finally {
            isPreviewing = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.e("xxxxxxx" + toString(), "surfaceCreated");
        // Opening waits 100 ms and runs through this view's message queue on the UI thread.
        postDelayed(startPreviewTask, 100L);
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        // The base class sees every message, but only a message whose what is 1 counts as handled
        // here.
        return msg.what == 1;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        VideoConfig2 params = getCameraParams();
        LogUtil.e(toString(), "" + params.getWidth() + "*" + params.getHeight() + "surfaceChanged" + width + "*" + height + "---" + getWidth() + "*" + getHeight());
        // Fixes the surface buffer to this view's current size rather than to the size passed in.
        holder.setFixedSize(getWidth(), getHeight());
        setupOsd();
        refreshOsd();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        recordingActive = false;
        // Pending tasks are removed first, so neither an OSD refresh nor a delayed camera open
        // runs against a destroyed surface.
        removeCallbacks(osdRefreshTask);
        removeCallbacks(startPreviewTask);

        releaseCamera();
        if (!recorder.isRecording()) {
            stopRecord();
        }
        LogUtil.e("surfaceDestroyed" + toString(), "surfaceDestroyed222");
    }

    @Override
    public void releaseAudio() {
        recordingActive = false;
        releaseCamera();
        stopRecord();
        Log.e("forceDestoryView----", this.toString());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (this.camera != null) {
            // Frames reach the recorder only when saving is enabled, audio has started and
            // recording is on, all three at once.
            if (recorder.isSaveEnabled() && audioStarted && recorder.isRecording()) {
                feedFrame(data);
            }
            // A pending still-capture request takes this frame.
            if (isRecordFrontCamera()) {
                startSaveFrame(data);
            }
            // The same buffer must be queued again after every frame, or the camera has no free
            // buffer and callbacks stop. A capture has already copied the frame by this point, so
            // reusing the buffer does not disturb it.
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    private void feedFrame(byte[] data) {
         recorder.onPreviewFrame(data);
    }

    @Override
    public List<String> getSupportedModes() {
        // Returns null when the camera is null (the exception is caught) or when the parameters
        // list no colour effects.
        List<String> modes = null;
        try {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                modes = params.getSupportedColorEffects();
            }
            return modes;
        } catch (Exception e) {
            return modes;
        }
    }

    @Override
    public void onPauseView() {
        super.onPauseView();
        frameBuffer = null;
        surfaceHolder = null;
        surfaceView = null;
    }

    private void startSaveFrame(byte[] data) {
        if (saveThread == null) {
            saveThread = new SaveFrameThread(data);
        }

        // The thread starts only while no capture is running (the ready flag is clear) and only if
        // it was never started, because a Thread can be started just once.
        if (!recordSettings.isReady() && saveThread != null && saveThread.getState() == Thread.State.NEW) {
            saveThread.start();
        }
    }

    @Override
    public void stopRecorder() {
        releaseAudio();

    }

    @Override
    public void onFaceDetected() {

    }

    @Override
    public void stopPreviewFace() {

    }

    @Override
    public void releaseResources() {
        if (isRecordFrontCamera() && !isRecordSettingsReady() && saveThread != null) {
            saveThread.start();
        }
    }

    @Override
    public RecorderCore2.PreviewSize getPreviewMode() {
        VideoConfig2 params = getCameraParams();
        int ori = getCameraOrientation();
        // An orientation of 90 or 270 shows the preview sideways, so width and height are swapped.
        // A 1920x1080 preview at 90 reports 1080x1920.
        if (ori % 180 != 0) {
            return new RecorderCore2.PreviewSize(params.getPreviewHeight(), params.getPreviewWidth());
        }
        return new RecorderCore2.PreviewSize(params.getPreviewWidth(), params.getPreviewHeight());
    }

    public void onRecordStateChanged(boolean isRecording) {

    }

    @Override
    public void prepareRecorder() {
        Log.e("CameraCoderView", "setNewConfig------------------------>");
    }

    class StartPreviewTask implements Runnable {
        StartPreviewTask() {
        }

        @Override
        public void run() {
            recordingActive = true;
            openCamera();
            setAudioMuteInternal(isAudioMuted());
        }
    }

    private class SaveFrameThread extends Thread {
        public SaveFrameThread(byte[] data) {
            // This runs on the thread that builds the object and holds the view's lock, so
            // frameBuffer is filled before run can read it.
            synchronized (CameraCoderView.this) {
                if (frameBuffer == null) {
                    frameBuffer = ByteBuffer.allocate(data.length);
                }
                // An existing buffer is reused unless it is too small. rewind makes the copy start
                // at index 0, and any extra capacity left over from a larger frame is ignored
                // because YuvImage uses the preview dimensions.
                if (frameBuffer.capacity() < data.length) {
                    frameBuffer = ByteBuffer.allocate(data.length);
                }
                frameBuffer.rewind();
                frameBuffer.put(data);
            }
        }

        @Override
        public void run() {
            // This flag stops startSaveFrame from starting another capture. It is cleared below,
            // in the finally block, together with resetting saveThread, so the next request
            // builds a new thread.
            recordSettings.setReady(true);
            try {
                if (camera != null) {
                    Camera.Size csize = camera.getParameters().getPreviewSize();
                    // The lock keeps frameBuffer stable while it is encoded. If the save fails,
                    // result -1 is broadcast once, and only if a result was requested.
                    synchronized (CameraCoderView.this) {
                        if (!(csize == null || frameBuffer == null)) {
                            try {
                                saveFrame(csize);
                            } catch (Exception e) {
                                synchronized (CameraCoderView.this) {
                                    if (recordSettings.notifyResult) {
                                        getContext().sendBroadcast(ActionIntents.create(-1, null));
                                        recordSettings.notifyResult = false;
                                    }
                                }
                            }
                        }
                    }
                    synchronized (CameraCoderView.this) {
                        // Clears the capture request that onPreviewFrame checks.
                        setRecordFrontCamera(false);
                    }
                    System.gc();
                }
            } catch (Exception e2) {
            } finally {
                recordSettings.setReady(false);
                saveThread = null;
            }
        }

        private void saveFrame(Camera.Size csize) throws IOException, Exception {
            // Encodes the heap array behind frameBuffer at the camera's current preview size.
            YuvImage yuvimage = new YuvImage(frameBuffer.array(), ImageFormat.NV21, csize.width, csize.height, null);
            ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
            // The intermediate JPEG never uses a quality below 80. The final file uses the quality
            // as it is set.
            yuvimage.compressToJpeg(new Rect(0, 0, csize.width, csize.height), Math.max(80, recordSettings.quality), imageFile); // JPEG quality
            Bitmap src = BitmapFactory.decodeByteArray(imageFile.toByteArray(), 0, imageFile.size());
            imageFile.close();
            int w = src.getWidth();
            int h = src.getHeight();
            Matrix matrix = new Matrix();
            // For the front camera the image is flipped horizontally first, and the rotation is
            // applied after the flip.
            if (isFrontCamera()) {
                matrix.postScale(-1.0f, 1.0f);
            }
            if (cameraOrientation == 90) {
                matrix.postRotate(90.0f);
            } else {
                // Other orientations rotate by the remaining angle: 270 gives 90, 180 gives 180,
                // and 0 gives no rotation.
                int angle = (360 - cameraOrientation) % 360;
                if (angle != 0) {
                    matrix.postRotate((float) angle);
                }
            }
            Bitmap roz = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
            double lfScale = ((double) roz.getWidth()) / ((double) (roz.getHeight() + 0));
            double dstScale = ((double) recordSettings.scaleWidth) / ((double) (recordSettings.scaleHeight + 0));
            Bitmap bitmap = roz;
            // Scaling happens only when both target sides are positive, and the two ratios are
            // used only in that case. The result keeps the rotated image's aspect ratio and covers
            // the target. For example, a rotated 1080x1920 image (ratio 0.5625) with a 720x720
            // target (ratio 1) takes the last branch and becomes 720x1280.
            if (recordSettings.scaleHeight > 0 && recordSettings.scaleWidth > 0) {
                int sw;
                int sh;
                if (lfScale == dstScale) {
                    sw = recordSettings.scaleWidth;
                    sh = recordSettings.scaleHeight;
                } else if (lfScale > dstScale) {
                    sh = recordSettings.scaleHeight;
                    sw = (int) (((double) recordSettings.scaleHeight) * lfScale);
                } else {
                    sw = recordSettings.scaleWidth;
                    sh = (int) (((double) recordSettings.scaleWidth) / lfScale);
                }
                bitmap = BitmapUtils.getScaleBitmap(roz, sw, sh);
            }
            String pathString = getOutputPath();
            BitmapUtils.saveBitmapToFile(bitmap, recordSettings.quality, pathString);
            if (!roz.isRecycled()) {
                roz.recycle();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!src.isRecycled()) {
                src.recycle();
            }
            // After a successful save, the capture settings go back to no scaling and quality 80.
            // The saved path is broadcast once with result 1.
            synchronized (CameraCoderView.this) {
                recordSettings.scaleWidth = 0;
                recordSettings.scaleHeight = 0;
                recordSettings.quality = 80;
                if (recordSettings.notifyResult) {
                    getContext().sendBroadcast(ActionIntents.create(1, pathString));
                    recordSettings.notifyResult = false;
                }
            }
        }
    }

    /** Beautify needs the GL renderer, which this view has not. */
    @Override
    public void setBeautifyEnabled(boolean beautifyEnabled) {
    }

    @Override
    public void startRecorder() {
        recorder.setPreviewEnabled(true);
    }

    /** Opens the current camera again with the new configuration. */
    @Override
    public void restartPreview() {
        // Stepping back one id first lets switchCamera's forward step land on the same camera:
        // with two cameras, id 1 becomes 0 and then 1 again.
        cameraId = (cameraId - 1 + getCameraCount()) % getCameraCount();
        switchCamera();
    }

    /** The filters of this view are the camera's colour effects, chosen by index. */
    @Override
    public boolean setFilterIndex(int index) {
        List<String> modes = getSupportedModes();
        // An index out of range, or a camera with no colour effects, returns false without
        // touching the camera.
        if (modes == null || index < 0 || index >= modes.size()) {
            return false;
        }
        setColorEffect(modes.get(index));
        return true;
    }
}
