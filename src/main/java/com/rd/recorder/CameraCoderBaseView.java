/*
 * Wraps an Android Camera in a FrameLayout and drives preview sizing, camera parameters, face
 * detection, an on-screen-display overlay and microphone capture for a Recorder. openCamera opens
 * the device, and configureRecorder sizes the preview and passes the video, audio and rotation
 * settings to the recorder; subclasses then prepare the output. startRecord checks the request,
 * stores the stream info and, once recordingActive is set, starts the subclass recorder and an
 * AudioRecordThread. Start and audio-failure events go as messages to RecordMessageHandler, which
 * calls recorder.startRecord or tears capture down. Fields such as camera, videoConfig,
 * startPending and audioRecordThread are shared by these paths and by the UI callbacks.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.ICameraZoomHandler;
import com.rd.recorder.api.RecorderStateException;
import com.rd.recorder.config.AudioConfig2;
import com.rd.recorder.config.VideoConfig2;
import com.rd.recorder.util.DebugLog;
import com.rd.recorder.util.FileNameUtil;
import com.rd.recorder.util.CameraHelper;

import java.io.IOException;
import java.util.List;

/**
 * 对camera的封装
 */
abstract class CameraCoderBaseView extends FrameLayout implements Handler.Callback {
    /**
     * Cached video configuration. getCameraParams fills it lazily from the record config, and
     * openCamera, onPauseView and clearCameraParams null it so the next read fetches it again.
     * configurePreviewSize writes the chosen size and facing into it.
     */
    public VideoConfig2 videoConfig;
    /**
     * Runnable that calls startFaceDetection; releaseCamera removes any pending post of it from
     * faceHandler.
     */
    Runnable faceStarter;
    /**
     * Final and assigned once in the constructor, with faceCallbackHandler as the handler it is
     * given.
     */
    protected final Recorder recorder;
    /**
     * Facing id passed to Camera.open and Camera.getCameraInfo. The constructor chooses it and
     * setCameraIndex changes it.
     */
    protected int cameraId;
    /**
     * RecordMessageHandler that receives startMessage and errorMessage; it is bound to the looper
     * of the thread that built the view.
     */
    public Handler messageHandler;
    /**
     * Created each time face detection starts and posted by FaceHandler with the latest faces;
     * onPauseView removes it and sets it to null.
     */
    public FaceDetectTask faceDetectTask;
    protected Camera camera;
    /**
     * Device rotation in degrees, added to the camera orientation in getDisplayRotation.
     * setRotation changes it only while not recording.
     */
    protected int rotation = 0;
    protected String outputPath = "";
    protected boolean enabled = true;
    /**
     * Set in the constructor from the subclass type. It selects the default preview size and how
     * OsdUpdateTask sizes the overlay.
     */
    public boolean isTextureView = true;
    protected Runnable osdRefreshTask = new OsdRefreshTask();
    /**
     * Gate for starting work. While it is false, startRecord only marks startPending,
     * startAudioRecord does nothing, and OsdUpdateTask stops rescheduling itself.
     */
    protected boolean recordingActive = false;
    protected OSDBuilder osdBuilder;
    protected boolean isPreviewing;
    /** The camera preview is running. */
    protected boolean previewActive;
    /**
     * Fallback preview width and height: 1280x720 for the texture view and 640x480 otherwise. Only
     * the first low-preview attempt uses it, and only when 640x360 is not offered.
     */
    private int[] previewSize = null;
    protected boolean faceStarted;
    /**
     * Set true after recorder.startRecord succeeds in RecordMessageHandler; cleared by stopRecord.
     */
    protected boolean audioStarted;
    /**
     * Latest face-box drawing, produced by FaceDetectTask on faceHandler's thread.
     */
    protected Bitmap faceBitmap = null;
    protected RecordSettings recordSettings;
    protected int cameraOrientation;
    protected Runnable previewRefreshTask = new PreviewRefreshTask();
    /**
     * releaseCamera calls stopPreview only while this is true.
     */
    protected boolean previewRunning = false;
    protected FaceHandler faceHandler;
    protected ICameraZoomHandler zoomHandler;
    View osdView;
    public AudioRecordThread audioRecordThread;
    /**
     * Message code for RecordMessageHandler to call recorder.startRecord.
     */
    private final int startMessage = 100;
    private DeviceOrientationListener orientationListener;
    /**
     * Blocks a second startFaceDetection on the same camera. stopFaceDetection and releaseCamera
     * clear it.
     */
    private boolean faceDetecting = false;

    /**
     * Remembered flash choice, so applyCameraParameters can apply it again after the camera
     * reopens.
     */
    private boolean torchOn;
    /**
     * Lets a shake trigger focusCenter while recording; autoFocusSupported covers the case when
     * not recording.
     */
    public boolean autoFocusOnRecording;
    private boolean audioMuted = false;
    private Handler faceCallbackHandler;
    /**
     * Remembered color effect, applied whenever the camera lists it as supported. The default is
     * "none".
     */
    private String colorEffect = "none";
    /**
     * True when osdBuilder came from createOsd and releaseOsd must clean it up. False means the
     * shared builder is in use and must be left alive.
     */
    private boolean osdOwned = true;
    public boolean autoFocusSupported;
    /**
     * Whether the shake detector is registered at all; true when either autofocus flag is set.
     */
    private boolean autoFocusActive;
    private boolean osdEnabled;
    /**
     * Last index passed to setCameraIndex, stored even when no switch happens.
     */
    int cameraIndex;
    /**
     * Set when startRecord accepts a request and cleared only when recorder.startRecord succeeds.
     * While it is set, resumeRecord tries the audio start again.
     */
    public boolean startPending;
    /**
     * Message code for RecordMessageHandler to stop capture and report an audio failure.
     */
    private final int errorMessage = 101;
    /**
     * Last display rotation seen by DeviceOrientationListener, compared on each sensor event to
     * detect a change.
     */
    public int lastRotation = 0;
    private final FaceListener faceListener;
    private OsdUpdateTask osdUpdateTask;
    /**
     * Shake listener registered while the window is visible; it focuses the centre of the view.
     */
    private ShakeDetector.OnShakeListener audioStateCallback = new AudioStateCallback();

    /**
     * Builds the defaults, the handlers and the recorder, then picks the camera facing.
     * faceCallbackHandler is created before the recorder because the recorder receives it, and
     * faceHandler is created before FaceListener for the same reason.
     */
    public CameraCoderBaseView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        cameraOrientation = 90;
        this.bringToFront();
        cameraIndex = 0;
        faceStarted = false;
        // Must be set before the previewSize choice further down, which branches on it.
        isTextureView = this instanceof CameraCoderTextureView;
        recordSettings = new RecordSettings();
        // Created only when the core enables it; otherwise the field stays null and every later
        // use checks for null.
        if (RecorderCore2.getInstance().orientationListenerEnabled) {
            orientationListener = new DeviceOrientationListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
        }
        autoFocusSupported = RecorderCore2.getInstance().getRecordConfig().isEnableAutoFocus();
        autoFocusOnRecording = RecorderCore2.getInstance().getRecordConfig().isEnableAutoFocusRecording();
        // For example, with both autofocus options off, this is false and the shake detector is
        // never registered or unregistered by this view.
        autoFocusActive = autoFocusSupported || autoFocusOnRecording;
        startPending = false;
        faceHandler = new FaceHandler();
        faceDetectTask = null;
        faceBitmap = null;
        faceStarted = false;
        if (isTextureView) {
            previewSize = new int[]{1280, 720};
        } else {
            previewSize = new int[]{640, 480};
        }
        messageHandler = new RecordMessageHandler();
        faceStarter = new FaceDetectionStarter();
        faceCallbackHandler = new Handler(this);
        recorder = new Recorder(context, 0, faceCallbackHandler);
        faceListener = new FaceListener(faceHandler);
        //设置摄像头优先级
        if (getCameraCount() <= 1) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            if (RecorderCore2.getInstance().getRecordConfig().isEnableFront()) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
    }

    /**
     * 判断是否旋转
     */
    public boolean isDisplayRotated() {

        // Example: rotation 0 and camera orientation 90 give 90, so true; rotation 90 and
        // orientation 90 give 180, so false.
        return getDisplayRotation() % 180 != 0;

    }

    /**
     * 方向变化
     */
    public void onOrientationChange() {
        // Forwards the change to the OSD builder; nothing happens before setupOsd has run.
        if (osdBuilder != null) {
            osdBuilder.onOriChange(osdView);
        }
    }

    /**
     * 重新设置osd
     */
    public void refreshOsd() {
        // Lays the overlay out again for the current rotation, then refreshes OsdUpdateTask's
        // cached sizes so the next drawn frame uses them.
        if (osdBuilder != null) {
            osdBuilder.refreshOSD(osdView, isDisplayRotated());
        }
        if (osdUpdateTask != null) {
            osdUpdateTask.updateParams();
        }
    }

    /**
     * Releases the FaceRenderer; stopFaceDetection calls it on every stop.
     */
    public void stopOsdHelper() {
        FaceRenderer.release();
    }

    public void setZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
    }

    /**
     * 是否正在录制
     */
    public boolean isRecording() {

        if (recorder == null) {
            return false;
        }

        return recorder.isRecording();
    }

    public abstract boolean switchCamera();

    public abstract RecorderCore2.PreviewSize getPreviewMode();


    /**
     * While an audio thread exists, its running flag decides the result; otherwise the result is
     * whether the recorder is still starting.
     */
    public boolean isRecordActive() {
        if (audioRecordThread != null) {
            return audioRecordThread.isRunning();
        }
        if (recorder == null) {
            return false;
        }
        return recorder.isStarting();
    }

    public boolean isPaused() {
        if (recorder == null) {
            return false;
        }
        return recorder.isPaused();
    }

    /**
     * Lazy fetch. Writes made through videoConfig go to whatever object the record config
     * returned.
     */
    public VideoConfig2 getCameraParams() {
        if (videoConfig == null) {
            videoConfig = RecorderCore2.getInstance().getRecordConfig().getVideoConfig();
        }
        return videoConfig;
    }


    public void clearCameraParams() {
        videoConfig = null;
    }

    /**
     * 获取摄像头个数
     */
    public int getCameraCount() {

        // When CoreUtils.hasFroyo is false the count is taken as 1, and openCamera uses the
        // no-argument Camera.open.
        if (CoreUtils.hasFroyo()) {

            return Camera.getNumberOfCameras();
        } else {

            return 1;
        }
    }

    /**
     * 打开摄像头
     */
    public void openCamera() {
        // The order matters. videoConfig is cleared so it is fetched again, the camera is opened,
        // configureRecorder reads its parameters, subclass output is prepared, and zoom is bound
        // last. On any exception a half-opened camera is released and nulled, and error -2 is
        // broadcast with the exception message.
        try {
            videoConfig = null;
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            configureRecorder();
            prepareOutput();
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            RecorderCore2.getInstance().sendErrorBroadcast(this.getContext(), 0, new RecorderStateException(-2, e.getMessage()));
        }
    }

    public abstract void prepareRecorder();

    public abstract boolean isCameraReady();

    /**
     * Sets the preview size, then the camera parameters, then finishes the video config and hands
     * the video config, the hardware-encoder flag, the audio config and the display rotation to
     * the recorder.
     */
    public void configureRecorder() {

        configurePreviewSize();

        applyCameraParameters();

        // Both names refer to the same cached object returned by getCameraParams, so the
        // setVideoSize, setFront and setModes calls pass it its own current values.
        VideoConfig2 TempParams = getCameraParams();
        VideoConfig2 videoParam = getCameraParams();

        videoParam.setVideoSize(TempParams.getWidth(), TempParams.getHeight(), false);
        videoParam.setFront(TempParams.isFront());

        // Caps the frame rate at 30: a config of 60 becomes 30, and 25 stays 25.
        videoParam.setFrameRate(Math.min(30, videoParam.getFrameRate()));
        videoParam.setModes(TempParams.getDisplayMode(), videoParam.getOsdMode());

        recorder.setVideoConfig(videoParam);
        recorder.setEnableHW(RecorderCore2.getInstance().getRecordConfig().isEnableHW());
        recorder.setAudioConfig(RecorderCore2.getInstance().getRecordConfig().getAudioConfig());
        recorder.setRotation(getDisplayRotation());
    }

    /**
     * 配置预览尺寸
     */
    public void configurePreviewSize() {
        // Ensures videoConfig is non-null before setSize is called on it below.
        getCameraParams();
        int width = previewSize[0];
        int height = previewSize[1];
        // First attempt. With low preview or low beautify on, 640x360 is used if the camera lists
        // it, otherwise the fixed previewSize. With both off, CameraHelper.choosePreviewSize picks
        // from the supported list. The size is stored in videoConfig as well as in the camera
        // parameters.
        try {
            Camera.Parameters parameters = camera.getParameters();

            parameters.setRecordingHint(RecorderCore2.getInstance().getRecordConfig().isEnableRecordingHint());

            //从內置选择预览画面尺寸
            if (RecorderCore2.getInstance().getRecordConfig().isEnableLowPreview() || RecorderCore2.getInstance().isLowBeautifyEnabled()) {
                Camera.Size optSize = findPreviewSize(camera, parameters.getSupportedPreviewSizes());
                if (optSize != null) {
                    parameters.setPreviewSize(optSize.width, optSize.height);
                    videoConfig.setSize(optSize.width, optSize.height);
                } else {
                    parameters.setPreviewSize(width, height);
                    videoConfig.setSize(width, height);
                }
            } else {
                Camera.Size size = null;
                size = CameraHelper.choosePreviewSize(size, parameters.getSupportedPreviewSizes());
                videoConfig.setSize(size.width, size.height);
                parameters.setPreviewSize(videoConfig.getWidth(), videoConfig.getHeight());
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            // Second attempt after any failure. The low-preview fallback now uses
            // choosePreviewSize instead of the fixed previewSize. For example, a texture view
            // without 640x360 first tries 1280x720; if that is rejected, a supported size is
            // picked here. An exception in this block reaches openCamera's catch.
            e.printStackTrace();
            DebugLog.log(this.toString() + "preparePreview-Exception" + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(RecorderCore2.getInstance().getRecordConfig().isEnableRecordingHint());
            //从內置选择预览画面尺寸
            if (RecorderCore2.getInstance().getRecordConfig().isEnableLowPreview() || RecorderCore2.getInstance().isLowBeautifyEnabled()) {
                Camera.Size optSize = findPreviewSize(camera, parameters.getSupportedPreviewSizes());
                if (optSize != null) {
                    parameters.setPreviewSize(optSize.width, optSize.height);
                    videoConfig.setSize(optSize.width, optSize.height);
                } else {
                    Camera.Size size = null;
                    size = CameraHelper.choosePreviewSize(size, parameters.getSupportedPreviewSizes());
                    parameters.setPreviewSize(size.width, size.height);
                    videoConfig.setSize(size.width, size.height);
                }
            } else {
                Camera.Size size = null;
                size = CameraHelper.choosePreviewSize(size, parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(size.width, size.height);
                videoConfig.setSize(size.width, size.height);
            }
            camera.setParameters(parameters);
        }
        // Records the facing in videoConfig. Without the camera-info API the camera is taken as
        // back-facing.
        if (CoreUtils.hasFroyo() == false) {

            videoConfig.setFront(false);

        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            videoConfig.setFront((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
        }
        // Runs after the size is stored, so beautify setup and the preview padding see the new
        // videoConfig size.
        this.setBeautifyEnabled(RecorderCore2.getInstance().getRecordConfig().isEnableBeautify());
        RecorderCore2.getInstance().updatePreviewPadding();
    }

    /**
     * Returns the first listed size that is exactly 640x360, or null when none is, including for
     * an empty list.
     */
    static Camera.Size findPreviewSize(Camera camera, List<Camera.Size> sizeList) {

        Camera.Size result = null;
        int size = sizeList.size();
        for (int i = 0; i < size; i++) {
            Camera.Size ize = sizeList.get(i);
            if (ize.width == 640) {
                if (ize.height == 360) {
                    result = ize;
                    break;
                }
            }
        }

        return result;
    }

    public abstract void setBeautifyEnabled(boolean beautifyEnabled);


    /**
     * For a camera orientation of 90 or 270 the width and height are swapped. For example, a
     * 1280x720 config at orientation 90 initialises the renderer with 720x1280.
     */
    public void updateFaceRenderer() {
        VideoConfig2 encodeSize = getCameraParams();

        if (getCameraOrientation() % 180 != 0) {

            FaceRenderer.init(getContext(), cameraId, getDisplayRotation(), encodeSize.getHeight(), encodeSize.getWidth());
        } else {

            FaceRenderer.init(getContext(), cameraId, getDisplayRotation(), encodeSize.getWidth(), encodeSize.getHeight());
        }
    }


    /**
     * 启动人脸识别
     */
    public boolean startFaceDetection() {

        // Works only with an open camera. The renderer is refreshed on every call, even when
        // detection is already running. The listener is attached before startFaceDetection, and
        // any exception resets both flags. The result is faceStarted as it stands after the
        // attempt.
        try {
            if (camera != null) {
                updateFaceRenderer();//更新人脸框参数
                if (!faceDetecting) {
                    try {
                        camera.setFaceDetectionListener(faceListener);
                        camera.startFaceDetection();
                        faceDetecting = true;
                        faceStarted = true;
                        // A fresh task is created on each start; FaceHandler posts faces only
                        // while a task exists.
                        faceDetectTask = new FaceDetectTask();

                    } catch (Exception e) {
                        e.printStackTrace();

                        faceDetecting = false;
                        faceStarted = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            faceDetecting = false;
            faceStarted = false;
        }

        return faceStarted;
    }

    abstract public void onFaceDetected();


    /**
     * Calls the camera's stop only when both flags show detection was started. An exception from
     * it is ignored so the listener is still detached. faceDetecting is always cleared, the
     * subclass preview faces are stopped and the renderer is released. The result is always true.
     */
    public boolean stopFaceDetection() {
        if (camera != null && faceDetecting && faceStarted) {
            try {
                camera.stopFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setFaceDetectionListener(null);
        }
        faceDetecting = false;
        stopPreviewFace();
        stopOsdHelper();

        return true;
    }

    /**
     * 停止人脸识别
     */
    public abstract void stopPreviewFace();


    /**
     * 录制状态
     */
    public int pauseRecording() {

        // This pauses the recording and returns the result of pauseRecord. It
        // returns -2 when not recording and -3 when already paused.
        if (recorder == null) {
            // -1 without a recorder; this check comes before the recording and pause checks.
            return -1;
        } else {
            if (recorder.isRecording() == false) {
                return -2;
            }
            if (recorder.isPaused()) {
                return -3;
            }
            return recorder.pauseRecord();
        }
    }

    /**
     * Returns -1 without a recorder, -2 when not recording, and -3 when recording but not paused;
     * otherwise it returns the recorder's resumeRecord result.
     */
    public int resumeRecording() {
        if (recorder == null) {
            return -1;
        } else {
            if (recorder.isRecording() == false) {
                return -2;
            }
            if (recorder.isPaused()) {
                return recorder.resumeRecord();
            }
            return -3;
        }
    }

    public abstract void releaseAudio();

    /**
     * 开始录制
     *
     * @param type    插件类型
     * @param outfile 视频输出路径
     * @param vttfile 字幕输出路径
     * @throws RecorderStateException
     */
    public void startRecord(int type, String outfile, String vttfile, double cutVideoDuration) throws RecorderStateException {

        // The type is stored before the checks, so it stays set even if one of them throws;
        // isLiveMode reads it.
        recorder.setRecordType(type);

        // Starting or already recording fails with -4. For type 1, a target that is empty or lacks
        // the "rtmp" prefix fails with -9, and no network fails with -6.
        if (recorder.isStarting()) {

            throw new RecorderStateException(-4, "录制准备中..");
        }
        if (recorder.isRecording()) {
            throw new RecorderStateException(-4, "录制进行中..");
        }
        //如果使用直播,判断地址是否合法
        if (type == 1) {
            if (TextUtils.isEmpty(outfile) || !outfile.startsWith("rtmp")) {
                //直播路径无效
                throw new RecorderStateException(-9, "直播地址无效!");
            }
        }

        if (audioStarted == false) {
            if (isCameraReady() == false) {
                audioStarted = false;
            }
        }
        //如果使用直播,判断是否有网络
        if (type == 1) {

            if (CoreUtils.checkNetworkInfo(getContext()) == 0) {

                throw new RecorderStateException(-6, "无网络连接!");

            }
        }

        // The stream info and rotation are set before anything starts, so the recorder sees them
        // when the start message runs.
        recorder.setStreamInfo(outfile, vttfile, cutVideoDuration);
        recorder.setRotation(getDisplayRotation());

        // Marks the request as accepted. If recordingActive is false nothing starts now, and
        // resumeRecord later tries the audio start again while this stays set.
        startPending = true;
        if (recordingActive) {
            startRecorder();
            startAudioRecord();//启动音频

        }
    }

    /**
     * Retries the audio start when a start is still pending; a failure is only printed. The OSD is
     * rebuilt either way.
     */
    public void resumeRecord() {
        if (startPending) {
            try {
                startAudioRecord();
            } catch (RecorderStateException e) {
                e.printStackTrace();
            }
        }
        setupOsd();
    }

    public abstract void startRecorder();

    /**
     * 启动音频采集
     *
     * @throws RecorderStateException if an exception occurs.
     */
    private void startAudioRecord() throws RecorderStateException {
        // Acts only while recordingActive is set. It clears the recorder's deferred start and
        // marks audio as capturing. With an audio config and no existing thread, it creates,
        // initialises and starts a thread, then queues startMessage so recorder.startRecord runs
        // on the handler. Otherwise it only queues startMessage.
        if (recordingActive) {
            if (recorder != null) {
                recorder.setDeferStart(false);
                recorder.setAudioCapturing(true);
            }
            if (RecorderCore2.getInstance().getRecordConfig().getAudioConfig() != null && audioRecordThread == null) {
                try {

                    if (recorder != null) {
                        recorder.setAudioCapturing(true);
                    }
                    audioRecordThread = new AudioRecordThread();
                    audioRecordThread.init(RecorderCore2.getInstance().getRecordConfig().getAudioConfig());
                    audioRecordThread.startCapture();
                    // Removing first keeps at most one start message queued.
                    messageHandler.removeMessages(startMessage);
                    messageHandler.obtainMessage(startMessage).sendToTarget();
                } catch (Exception e) {
                    // On failure the recorder is asked to stop, the thread reference is dropped
                    // and capturing is cleared before error -3 is thrown with the cause.
                    recorder.requestStop(true);
                    audioRecordThread = null;
                    if (recorder != null) {
                        recorder.setAudioCapturing(false);
                    }
                    throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
                }
            } else {
                messageHandler.removeMessages(startMessage);
                messageHandler.obtainMessage(startMessage).sendToTarget();
            }
        }
    }

    public boolean isFrontCamera() {
        videoConfig = getCameraParams();
        return videoConfig.isFront();
    }

    /**
     * Ignored while recording or when the value is unchanged; otherwise the OSD is laid out for
     * the new angle.
     */
    public void setRotation(int value) {
        if (!recorder.isRecording() && rotation != value) {
            rotation = value;

            if (osdBuilder != null) {
                osdBuilder.layoutOSD(rotation, osdView);
            }
        }
    }

    public abstract void releaseResources();

    /**
     * Example: rotation 270 and camera orientation 90 give 360 % 360 = 0.
     */
    public int getDisplayRotation() {

        return (rotation + getCameraOrientation()) % 360;
    }

    public abstract List<String> getSupportedModes();

    /**
     * Audio capture is stopped first; stopCapture blocks until the capture loop exits. The
     * deferred start is set even when not recording, in which case the result is false. Otherwise
     * the result is requestStop's result.
     */
    public boolean stopRecord() {
        if (audioRecordThread != null) {
            audioRecordThread.stopCapture();
            audioRecordThread = null;
        }

        recorder.setDeferStart(true);
        if (!recorder.isRecording()) {
            return false;
        }
        if (camera != null) {
            camera.addCallbackBuffer(null);
        }
        audioStarted = false;

        return recorder.requestStop(true);
    }

    /**
     * Returns true even without a zoom handler; false only when setZoomState throws.
     */
    public boolean resetZoom() {
        try {
            if (zoomHandler != null) {
                zoomHandler.setZoomState(0);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns 0 without a camera or parameters; the same holds for the other exposure getters.
     */
    public int getMinExposureCompensation() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getMinExposureCompensation();
            }
        }
        return 0;
    }

    public int getExposureCompensation() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * Stores the value in the record config, so applyCameraParameters applies it again after the
     * camera reopens.
     */
    public boolean setExposureCompensation(int progress) {
        if (camera != null) {
            RecorderCore2.getInstance().getRecordConfig().setExposureCompensation(progress);
            CameraHelper.setExposure(camera, progress);
        }
        return false;
    }

    public int getMaxExposureCompensation() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * 设置相机参数
     */
    public boolean applyCameraParameters() {
        // Needs an open camera; otherwise it logs and returns false.
        if (camera == null) {
            LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
            return false;
        }
        try {
            // All settings go into one Parameters object and are applied by a single setParameters
            // call. If anything throws, the method logs, returns false and the camera keeps its
            // earlier parameters.
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("max-num-detected-faces-hw", 2);
            CameraHelper.setFpsRange(parameters, 30000);

            parameters.setRecordingHint(RecorderCore2.getInstance().getRecordConfig().isEnableRecordingHint());

            List<String> focusModes = parameters.getSupportedFocusModes();
            // Prefers auto focus, then continuous video; if neither is listed the focus mode is
            // left as it was.
            if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, focusModes)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            //支持自动曝光
            if (isFrontCamera()) {
                String values = parameters.get("auto-exposure-values");
                if (values != null) {
                    int spot = values.indexOf("spot-metering");
                    if (spot >= 0) {
                        parameters.set("auto-exposure", "spot-metering");
                    }
                }
            }
            // Restores the zoom handler's current level, so a reopened camera keeps its zoom.
            if (parameters.isZoomSupported() && zoomHandler != null) {
                int value = zoomHandler.getZoomValue();
                parameters.setZoom(value);
            }

            if (CameraHelper.isSupported(colorEffect, parameters.getSupportedColorEffects())) {
                parameters.setColorEffect(colorEffect);
            }

            if (CameraHelper.isSupported(Camera.Parameters.FLASH_MODE_TORCH, parameters.getSupportedFlashModes())) {
                parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
            }
            parameters.set("max-num-detected-faces-hw", 2);
            if (RecorderCore2.getInstance().getRecordConfig().isToggleVideoStabilization()) {
                if (parameters.isVideoStabilizationSupported()) {
                    parameters.setVideoStabilization(true);
                }
            }
            camera.setParameters(parameters);
            // Exposure is applied after setParameters, through CameraHelper on the camera itself.
            CameraHelper.setExposure(camera, RecorderCore2.getInstance().getRecordConfig().getExposureCompensation());
            return true;
        } catch (Exception e) {
            DebugLog.log("setCameraParameters->" + e.getMessage() + "..");
            return false;
        }

    }

    /**
     * The choice is stored even without a camera, so the next applyCameraParameters uses it. If
     * the flash has no torch mode, only the stored flag changes. The result is always true.
     */
    public boolean setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();

                if (CameraHelper.isSupported(Camera.Parameters.FLASH_MODE_TORCH, parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(this.torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }

        }
        return true;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Stored for later reopens. setParameters runs even when the effect is not listed, with the
     * parameters left unchanged in that case.
     */
    public void setColorEffect(String colorEffect) {
        this.colorEffect = colorEffect;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (CameraHelper.isSupported(this.colorEffect, parameters.getSupportedColorEffects())) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:" + this.colorEffect);
                    parameters.setColorEffect(this.colorEffect);
                }
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void focusCenter() {
        focusAt(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Points on or outside the edges snap to the centre. For example, (0, 300) on a 1080x1920 view
     * becomes (540, 960). The float overload is posted to run on the UI thread.
     */
    public void focusAt(int x, int y) {
        if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }
        final int focusX = x;
        final int focusY = y;
        post(new Runnable() {
            @Override
            public void run() {
                focusAt((float) focusX, (float) focusY);
            }
        });
    }

    /**
     * Triggers a one-shot autofocus only for a non-front camera whose focus mode is
     * FOCUS_MODE_AUTO. Exceptions inside the try are ignored.
     */
    public void focusAt(float x, float y) {
        if (camera != null) {

            if (!videoConfig.isFront()) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {

                        camera.autoFocus(new EmptyAutoFocusCallback());
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores the user's choice; setAudioMuteInternal below changes the recorder alone, so
     * isAudioMuted keeps reporting the stored choice.
     */
    public void setAudioMuted(boolean closeAudio) {
        this.audioMuted = closeAudio;
        recorder.setAudioMute(audioMuted);
    }

    public void setAudioMuteInternal(boolean value) {
        recorder.setAudioMute(value);
    }

    /**
     * Teardown order: audio capture, the recorder's pause, the subclass recorder, the pending face
     * task, child views, the cached config, the OSD, the shake listener, then the orientation
     * listener. The orientation listener is nulled here and not recreated, so this view gets no
     * further orientation events.
     */
    public void onPauseView() {

        if (audioRecordThread != null) {
            audioRecordThread.stopCapture();
            audioRecordThread = null;
        }

        if (recorder != null) {
            recorder.onPause();
        }

        stopRecorder();

        if (faceDetectTask != null && faceHandler != null) {
            faceHandler.removeCallbacks(faceDetectTask);
            faceDetectTask = null;
        }
        this.removeAllViews();

        videoConfig = null;

        releaseOsd();

        ShakeDetector.getInstance(getContext()).setListener(null);
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        LogUtil.i("onPause", this.toString());
    }

    public abstract void stopRecorder();

    /**
     * true builds the OSD through setupOsd; false releases it.
     */
    public void setOsdEnabled(boolean value) {
        this.osdEnabled = value;
        if (this.osdEnabled) {
            setupOsd();
        } else {
            releaseOsd();
        }
    }

    /**
     * 初始化osd
     */
    public void setupOsd() {
        // A builder from createOsd is owned and cleaned up on release. Otherwise the shared
        // builder is used, and release leaves it and its view alive.
        releaseOsd();
        // The earlier builder's view and task are removed before a new builder is chosen.
        osdBuilder = RecorderCore2.getInstance().createOsd(getContext());
        if (osdBuilder != null) {

            osdOwned = true;
        } else {
            osdOwned = false;
            osdBuilder = RecorderCore2.getInstance().getOsdBuilder();
        }
        // Attaches the view, then posts a fresh OsdUpdateTask, which reschedules itself every 100
        // ms while recordingActive is set.
        if (osdBuilder != null) {
            osdBuilder.setLegacy(isTextureView);
            osdView = osdBuilder.attachOSD(this, isDisplayRotated(), rotation);
            osdUpdateTask = new OsdUpdateTask();
            osdBuilder.postRunnable(osdUpdateTask);
        }

    }

    /**
     * Hides the view and cancels the update task on every call. Only an owned builder is cleaned
     * up and dropped. osdOwned resets to true for the next setup, and the recorder is given a null
     * bitmap with -1 bounds to clear its overlay.
     */
    public void releaseOsd() {
        if (osdBuilder != null) {
            osdBuilder.hideOSD(osdView, this, osdUpdateTask);

            if (osdOwned) {
                osdView = null;
                osdBuilder.cleanUp();
                osdBuilder = null;
            }

        }
        osdOwned = true;
        if (recorder != null) {
            recorder.updateOSD(null, -1, -1, -1, -1);
        }
    }

    public abstract void prepareOutput() throws IOException;

    /**
     * Cancels a pending face start, stops face detection, detaches the preview callbacks, stops
     * the preview only when previewRunning is set, then releases and nulls the camera.
     */
    public void releaseCamera() {
        if (faceHandler != null) {
            faceHandler.removeCallbacks(faceStarter);
        }

        if (camera != null) {
            this.stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewRunning) {
                camera.stopPreview();
                previewRunning = false;
            }
            camera.release();
            camera = null;
        }
        faceDetecting = false;
    }

    /**
     * Callback of faceCallbackHandler. Message 1 stops the audio thread once the recorder is no
     * longer recording and is consumed. Other codes return false so the Handler handles them
     * itself.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case audioRecorderMessage:
                if (!recorder.isRecording()) {
                    if (audioRecordThread != null) {
                        audioRecordThread.stopCapture();
                        audioRecordThread = null;
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Recomputed on each call from the context and cameraId, so it follows a camera switch.
     */
    public int getCameraOrientation() {

        return CameraHelper.getCameraOrientation(getContext(), cameraId);
    }

    /**
     * Shares the view lock with takeScreenshot.
     */
    public String getOutputPath() {
        synchronized (this) {
            return recordSettings.outputPath;
        }
    }

    /**
     * A null or empty path is replaced by a new generated "jpg" path.
     */
    public void setOutputPath(String outputPath) {
        if (TextUtils.isEmpty(outputPath)) {
            recordSettings.outputPath = FileNameUtil.newFilePath("jpg");

        } else {
            recordSettings.outputPath = outputPath;

        }
    }

    /**
     * rotation is copied from the view's current rotation, not passed in.
     */
    public void setRecordSettings(int mode, int frameRate, int quality, boolean autoRotate) {
        this.recordSettings.rotation = rotation;
        this.recordSettings.mode = mode;
        this.recordSettings.frameRate = frameRate;
        this.recordSettings.quality = quality;
        this.recordSettings.autoRotate = autoRotate;
    }

    public boolean isMirror() {

        return recordSettings.mirror;
    }

    public void setMirror(boolean mirror) {
        this.recordSettings.mirror = mirror;
    }

    public boolean isRecordFrontCamera() {
        return recordSettings.frontCamera;
    }

    public void setRecordFrontCamera(boolean recordFrontCamera) {
        this.recordSettings.frontCamera = recordFrontCamera;
    }

    public boolean isRecordSettingsReady() {
        return recordSettings.isReady();
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void enableMixAudio(boolean bEnable) {
        if (recorder != null) {
            recorder.enableMixAudio(bEnable);
        }
    }

    public void setMixAudioVolume(int nMixVolume) {
        if (recorder != null) {
            recorder.setMixAudioVolume(nMixVolume);
        }
    }

    /**
     * The recorder receives the filter's ordinal; a null filter is ignored.
     */
    public void setAudioFilter(AudioFilter af) {
        if (recorder != null && af != null) {
            recorder.setAudioFilter(af.ordinal());
        }
    }

    /**
     * true when the recorder returns a level result of 0 or more; false without a recorder.
     */
    public boolean setNoiseSuppression(int noiseVolume) {
        if (recorder != null) {
            int ret = recorder.setAudioNsLevel(noiseVolume);
            if (ret >= 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void bindPlayers() {
        RdMediaPlayer[] rdMediaPlayers = RecorderCore2.getInstance().getMediaPlayerArray();
        if (rdMediaPlayers != null && recorder != null) {
            recorder.onBind(rdMediaPlayers);
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoFocusActive) {
            ShakeDetector.getInstance(getContext()).stopListening();
            ShakeDetector.getInstance(getContext()).setListener(null);
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            if (orientationListener != null) {
                orientationListener.enable();
            }

            //注册抖动监听
            if (autoFocusActive) {
                ShakeDetector.getInstance(getContext()).setListener(audioStateCallback);
                ShakeDetector.getInstance(getContext()).startListening();

            }
        } else {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            if (autoFocusActive) {
                ShakeDetector.getInstance(getContext()).setListener(null);
                ShakeDetector.getInstance(getContext()).stopListening();
            }
        }
    }

    /**
     * Code handled in handleMessage for faceCallbackHandler.
     */
    private static final int audioRecorderMessage = 1;


    /**
     * 人脸识别框跟随
     */
    private class FaceDetectTask implements Runnable {
        /**
         * Latest faces from FaceHandler; run draws them into faceBitmap.
         */
        private Camera.Face[] faces;

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        @Override
        public void run() {
            faceBitmap = FaceRenderer.drawFaces(faces);
        }
    }

    /**
     * 延时刷新osd位置,用以录制
     */
    private class OsdUpdateTask implements Runnable {

        /**
         * Geometry cached by updateParams and read by run on each tick.
         */
        private boolean rotated = true;
        private int displayMode = 1;
        private RectF osdRect = new RectF();
        private int[] osdLocation = new int[2];
        private int osdMode = 1;
        private int osdHeight = 0;
        private Rect osdBounds = new Rect();
        private int osdWidth = 0;
        private VideoConfig2 params;

        /**
         * Reads the parameters at construction so values exist before the first run;
         * getCameraParams fetches the config if it is null.
         */
        public OsdUpdateTask() {
            updateParams();//初始化参数
        }

        /**
         * The texture view sizes the overlay from the encode size and swaps it when the display is
         * not rotated; for example, 1280x720 with rotated false gives 720 wide and 1280 high. The
         * other view uses its own size in both branches.
         */
        public void updateParams() {

            params = getCameraParams();
            rotated = isDisplayRotated();
            displayMode = params.getDisplayMode();
            osdMode = params.getOsdMode();

            if (isTextureView) {
                if (rotated) {
                    osdWidth = params.getWidth();
                    osdHeight = params.getHeight();
                } else {
                    osdWidth = params.getHeight();
                    osdHeight = params.getWidth();
                }
            } else {
                if (rotated) {
                    osdWidth = getWidth();
                    osdHeight = getHeight();
                } else {
                    osdWidth = getWidth();
                    osdHeight = getHeight();
                }
            }

        }

        /**
         * Runs only while the builder and videoConfig exist and recordingActive is set, holding
         * the recorder's lock. A bitmap is drawn and sent only while recording and not paused, and
         * a null bitmap is skipped. The 100 ms repost stops once recordingActive is false, after
         * which setupOsd must post a new task.
         */
        public void run() {
            if (osdBuilder != null && videoConfig != null) {
                synchronized (recorder) {
                    if (recordingActive) {
                        osdBuilder.refresh(osdView);
                        if (recorder.isRecording() && !recorder.isPaused()) {
                            updateParams();
                            osdBounds.set(0, 0, osdWidth, osdHeight);
                            Bitmap bmp = osdBuilder.drawOSD(osdView, osdWidth, osdHeight,
                                    params.getWidth(), params.getHeight(), rotated, displayMode, osdMode, osdRect);
                            if (bmp != null) {
                                recorder.updateOSD(bmp, osdRect.left, osdRect.top, osdRect.right, osdRect.bottom);
                            }
                        }
                        osdBuilder.postDelayedOn(osdView, this, 100L);
                    }
                }
            }

        }
    }

    /**
     * osd的自动刷新
     */
    class OsdRefreshTask implements Runnable {

        /**
         * Refreshes the OSD layout and the face renderer dimensions together.
         */
        @Override
        public void run() {
            refreshOsd();
            updateFaceRenderer();
        }
    }

    /**
     * Capture and record options. ready is read and written under the object's own lock.
     */
    protected static class RecordSettings {

        public int frameRate = 0;
        private boolean ready = false;
        /**
         * Picture quality; takeScreenshot overwrites it.
         */
        public int quality = 80;
        public int mode = 0;
        public int rotation = 0;
        public boolean autoRotate = false;
        public String outputPath;
        public boolean mirror;

        public boolean frontCamera;
        public int scaleWidth;
        public int scaleHeight;
        public boolean notifyResult;
        public Bitmap.CompressFormat captureFormat = Bitmap.CompressFormat.JPEG;


        public void setReady(boolean ready) {
            synchronized (this) {
                this.ready = ready;
            }
        }

        public boolean isReady() {
            synchronized (this) {
                return ready;
            }
        }

    }

    /**
     * 人脸识别消息处理
     */
    class FaceHandler extends Handler {
        /**
         * Message 501 carries a Camera.Face array. Any pending post is removed before reposting,
         * so only the latest faces are drawn. Messages arriving while no task exists are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 501:
                    Camera.Face[] faces = ((Camera.Face[]) msg.obj);
                    if (faceDetectTask != null) {
                        faceDetectTask.setFaces(faces);
                        removeCallbacks(faceDetectTask);
                        post(faceDetectTask);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 音频录制线程
     */
    protected class AudioRecordThread extends Thread {
        /**
         * getMinBufferSize's count is used as the number of shorts allocated and read each pass.
         */
        private int bufferSize = 0;
        private int sampleRate = 44100;//采样率
        private final String threadName = "AudioRecordThread";//线程名称
        long startTime = 0;
        private AudioRecord audioRecord = null;
        long lastEncodeTime = 0;
        private Boolean running = false;
        long elapsedTime = 0;
        long frameCount = 0;
        /** The peak of the last buffer read, 0 to 100. */
        volatile int level = 0;

        protected AudioRecordThread() {
            super();
        }

        private void setRunning(Boolean running) {
            synchronized (this.running) {
                this.running = running;
            }
        }

        public boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        /**
         * Uses 8-bit PCM when the config has 8 bits per sample and 16-bit otherwise, in mono from
         * the CAMCORDER source.
         */
        public void init(AudioConfig2 config) {
            int encoding = (config.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT
                    : AudioFormat.ENCODING_PCM_16BIT);
            bufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO, encoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    config.getSampleRate(), AudioFormat.CHANNEL_IN_MONO,
                    encoding, bufferSize);
            sampleRate = config.getSampleRate();
        }

        /**
         * A failed startRecording is only printed; the running flag is still set and the thread
         * started. A Thread can start only once, so each capture needs a new AudioRecordThread, as
         * startAudioRecord creates.
         */
        public void startCapture() {

            try {
                audioRecord.startRecording();
                startTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }

            setRunning(true);
            start();
        }

        public void stopCapture() {
            if (isRunning()) {
                // Running is cleared while holding the lock the thread needs to notify, so its
                // notify on leaving the loop comes after the wait has begun.
                synchronized (audioRecord) {
                    if (isRunning()) {
                        setRunning(false);
                        try {
                            audioRecord.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // After the wait, audio is marked not ready and the AudioRecord is stopped, released
            // and dropped.
            recorder.setAudioReady(false);
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }

        @Override
        public void run() {
            // Number of early frames to skip; the read-timing check below can raise it to 5.
            int indexBegin = 3;
            short[] buffer = new short[bufferSize];
            // Wakes a stopCapture that began waiting before the loop started.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
            recorder.setAudioReady(false);
            int bytesRead = 0;
            frameCount = 0;
            boolean indexStart = true;
            while (isRunning()) {
                try {
                    long readBegin;
                    long readEnd;
                    if (frameCount == 0) {
                        readBegin = System.currentTimeMillis();
                        bytesRead = audioRecord.read(buffer, 0, bufferSize);
                        readEnd = System.currentTimeMillis();
                        //当前时间对应的样本数量
                        elapsedTime = (int) (System.currentTimeMillis() - startTime) * sampleRate / 1000;
                    } else {
                        readBegin = System.currentTimeMillis();
                        bytesRead = audioRecord.read(buffer, 0, bufferSize);
                        readEnd = System.currentTimeMillis();
                    }

                    level = peakLevel(buffer, bytesRead);
                    // A read that returns in under half the buffer's play time means buffered
                    // data. For example, 2048 samples at 44100 Hz last 1000 * 2048 / 44100 = 46
                    // ms, so a read under 23 ms raises indexBegin to 5.
                    if ((readEnd - readBegin) < (1000 * bytesRead / sampleRate / 2)) {
                        indexBegin = 5;
                    }
                    // A non-positive read ends the loop. Because frameCount grows only while
                    // recording, a failure before any counted frame also sends errorMessage.
                    if (bytesRead <= 0) {

                        LogUtil.e(threadName, frameCount + "Read PCM data failed! result = " + Integer.toString(bytesRead));
                        setRunning(false);
                        recorder.setAudioReady(false);
                        if (frameCount == 0) {
                            messageHandler.removeMessages(errorMessage);
                            messageHandler.obtainMessage(errorMessage).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recorder.setAudioReady(false);
                    DebugLog.log(this.toString() + ".exception.audio.Read PCM data failed! result = " + Integer.toString(bytesRead));
                    messageHandler.removeMessages(errorMessage);
                    messageHandler.obtainMessage(errorMessage).sendToTarget();
                }
                // Counted frames: frame 0 posts the start event, frames 1 to indexBegin-2 are
                // dropped, frame indexBegin-1 marks audio ready and is not encoded, and each later
                // frame is encoded. With indexBegin 3: frame 1 is dropped, frame 2 marks ready,
                // and frame 3 onward is encoded.
                if (recorder.isRecording()) {
                    if (frameCount == 0) {
                        RecorderCore2.getInstance().postRecordEvent(2, 1, "开始录制");
                    } else {


                        if (frameCount == indexBegin - 1) {
                            if (indexStart) {
                                recorder.setAudioReady(true);
                                indexStart = false;
                            }
                        } else if (frameCount >= indexBegin) {

                            if (indexStart) {
                                recorder.setAudioReady(true);
                                indexStart = false;
                            }

                            recorder.audioEncodeAndTransmit(buffer, bytesRead);
                        }
                    }
                    frameCount++;
                }
            }
            // Releases stopCapture's wait once the loop has ended.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
        }
    }

    /**
     * 抖动时自动对焦
     */
    class AudioStateCallback implements ShakeDetector.OnShakeListener {
        @Override
        public void onShake() {
            // Recording state is read from the core; autoFocusOnRecording applies while recording
            // and autoFocusSupported applies otherwise.
            if (RecorderCore2.getInstance().isRecording()) {
                if (autoFocusOnRecording) {
                    RecorderCore2.getInstance().focusCenter();//自动对焦
                }
            } else {
                if (autoFocusSupported) {
                    RecorderCore2.getInstance().focusCenter();//自动对焦
                }
            }
        }
    }

    /**
     * The focus result is ignored.
     */
    class EmptyAutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

        }
    }

    /**
     * 录制消息处理:开始录制或音频采集失败
     */
    class RecordMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // startPending is cleared and audioStarted set only when the start succeeds. On
            // failure the error goes to handleError and startPending stays true.
            if (what == startMessage) {
                try {
                    recorder.startRecord();
                    startPending = false;
                    audioStarted = true;
                } catch (RecorderStateException e) {
                    e.printStackTrace();
                    Log.e("CameraCoderBaseView", "startRecord", e);
                    RecorderCore2.getInstance().handleError(e);
                }
            } else if (what == errorMessage) {
                // Stops in this order: defer start, clear capturing, request stop, stop the audio
                // thread, then report error -3. stopCapture runs on this handler's thread.
                recorder.setDeferStart(true);
                recorder.setAudioCapturing(false);
                recorder.requestStop(true);
                if (audioRecordThread != null) {
                    audioRecordThread.stopCapture();
                }
                audioRecordThread = null;
                RecorderCore2.getInstance().handleError(new RecorderStateException(-3, "Audio recorder start failed!"));
            }
        }
    }

    /**
     * 启动人脸识别
     */
    class FaceDetectionStarter implements Runnable {
        @Override
        public void run() {
            // Posted through faceStarter; releaseCamera cancels it.
            startFaceDetection();
        }
    }

    /**
     * 刷新预览边距
     */
    class PreviewRefreshTask implements Runnable {

        public void run() {
            // Asks the core to recompute the preview padding.
            RecorderCore2.getInstance().updatePreviewPadding();
        }

    }

    /**
     * 方向监听器
     */
    private class DeviceOrientationListener extends OrientationEventListener {
        /**
         * Previous rounded orientation, passed back to roundOrientation; it starts at -1.
         */
        int orientation = -1;
        private int displayRotation = 0;
        private int rawOrientation;

        public DeviceOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Updates orientation and displayRotation as side effects; callers read displayRotation.
         */
        private int computeRotation() {
            orientation = CameraHelper.roundOrientation(rawOrientation, orientation);
            displayRotation = CameraHelper.getDisplayRotation(getContext().getApplicationContext());

            return (orientation + displayRotation) % 360;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Skips -1, the unknown orientation reported when the device lies flat.
            if (orientation != -1) {
                rawOrientation = orientation;
                computeRotation();
                // A changed display rotation refreshes the live view only while not recording, and
                // is stored either way. An unchanged rotation toggles face drawing by how close
                // the device is to upright.
                if (lastRotation != displayRotation) {
                    if (!isRecording()) {
                        LogUtil.i("change", orientation + "---tdisplayRotation--" + lastRotation);
                        RecorderCore2.getInstance().refreshLive();
                    }
                    lastRotation = displayRotation;

                } else {
                    int t = orientation + lastRotation;

                    // At rotation 0, upright means the raw angle is within 30 of zero. Otherwise t
                    // = orientation + lastRotation - 360 must be within 35. For example,
                    // lastRotation 90 and orientation 280 give t 10, which is upright.
                    if (lastRotation == 0) {
                        // Example at rotation 0: 340 enables face drawing and 200 disables it.
                        if (orientation < 30 | orientation > 325) {
                            FaceRenderer.setEnabled(true);
                        } else {
                            FaceRenderer.setEnabled(false);
                        }
                    } else {
                        t = t - 360;
                        if (Math.abs(t) > 35) {
                            FaceRenderer.setEnabled(false);
                        } else {
                            FaceRenderer.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forwards to the no-argument hook that subclasses can override.
        super.onSizeChanged(w, h, oldw, oldh);
        onSizeChanged();
    }

    /** The view's size changed. */
    public void onSizeChanged() {
    }

    /** Stops the preview, applies the camera configuration again and resumes it. */
    public abstract void restartPreview();

    /** Selects a filter by its id; false when this view has no filters. */
    public abstract boolean setFilterIndex(int index);

    /** Opens the camera with the index (ids cycle through the device's cameras). */
    public void setCameraIndex(int index) {
        // Example: with 3 cameras and cameraId 0, index 2 gives (2 - 1 + 3) % 3 = 1 before
        // switchCamera is called. An index equal to cameraId, out of range, or on a single-camera
        // device changes only cameraIndex.
        cameraIndex = index;
        int count = getCameraCount();
        if (count > 1 && index != cameraId && index >= 0 && index < count) {
            cameraId = (index - 1 + count) % count;
            switchCamera();
        }
    }

    /** Whether the recorder is set for a live stream (type 1) rather than a file. */
    public boolean isLiveMode() {
        return recorder.getRecordType() == 1;
    }

    public boolean isRecordingLive() {
        return isLiveMode() && recorder.isRecording();
    }

    /** The microphone level of a recording, 0 to 100. */
    public int getRecordValue() {
        // Reads the field once, so a thread cleared concurrently still yields a level or 0.
        AudioRecordThread thread = audioRecordThread;
        return thread != null ? thread.level : 0;
    }

    /** The microphone level of a live stream, 0 to 100. */
    public int getLiveValue() {
        return getRecordValue();
    }

    /**
     * Asks for the next frame as a picture of the size (0 keeps the frame's size) and JPEG
     * quality, saved at the output path; the result is broadcast.
     */
    public void takeScreenshot(int width, int height, int quality, boolean releaseImmediately) {
        // Stores the request fields under the same lock getOutputPath takes.
        synchronized (this) {
            recordSettings.scaleWidth = width;
            recordSettings.scaleHeight = height;
            recordSettings.quality = quality;
            recordSettings.notifyResult = true;
        }
    }

    /** Sets the camera's zoom, clamped to its range; false without a camera that zooms. */
    public boolean setZoom(int value) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return false;
        }
        // Example: with a maximum of 60, 80 becomes 60 and -5 becomes 0.
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), value)));
        camera.setParameters(parameters);
        return true;
    }

    /**
     * Scans no more than count and the buffer length; a zero or negative count gives 0. Example: a
     * peak of 16384 gives 16384 * 100 / 32768 = 50, and -32768 gives 100.
     */
    static int peakLevel(short[] buffer, int count) {
        int peak = 0;
        for (int i = 0; i < count && i < buffer.length; i++) {
            peak = Math.max(peak, Math.abs((int) buffer[i]));
        }
        return peak * 100 / 32768;
    }
}
