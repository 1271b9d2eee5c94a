/*
 * Singleton front end that drives a camera-based live streamer and local recorder: it picks a
 * camera view, hosts it in the caller's layout, and forwards preview, beauty, filter, OSD, audio
 * and asset settings to it. Recording starts and stops either through that view or through a
 * custom frame source, chosen by recordMode. Recording targets are sorted by form: local paths go
 * straight to the recorder, and rtmp/rtsp URLs are pushed after an RdAuth check. Any other string
 * is treated as a user id; its push address is requested through RdAuth and comes back by
 * broadcast to pushReceiver. Recorder events arrive as app broadcasts at RecorderCallbackReceiver,
 * which passes them to the IRecorderCallBack and decides whether to retry, report a reconnect or
 * stop the live session. Fields such as rtmpUrl, liveId, pushMode, reconnecting and liveStarted
 * are shared between these callbacks and main-looper runnables, so init must run before recording,
 * prepare before camera control, and exit clears it all.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.ICameraZoomHandler;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderStateException;
import com.rd.recorder.config.AudioConfig2;
import com.rd.recorder.config.VideoConfig2;
import com.rd.recorder.util.DebugLog;
import com.rd.recorder.util.FileNameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderCore2 {
    public Context appContext;
    public IRecorderCallBack callBack;
    /**
     * Log tag used by the auth and receiver log lines.
     */
    public String tag = "RecorderCore";
    /**
     * True while a live push is being started or retried; startLive sets it, and sendResult and
     * stopLive clear it. ReconnectRunnable keeps rescheduling itself while this is set.
     */
    public boolean reconnecting;
    public Runnable reconnectRunnable = new ReconnectRunnable();
    /**
     * Set when the push was started from an rtmp/rtsp URL or a resolved push address.
     * onLiveRecordBegin reads it to tell a first successful start from a reconnect, then clears
     * it.
     */
    boolean pushMode = false;
    /**
     * Server-side id of the current live session, used for session reports and snapshot uploads;
     * it is empty or null when no session is known.
     */
    public String liveId;
    private String rtmpUrl;
    private String appKey;
    private String appSecret;
    private String channel;
    String chatRoomId;
    private int smoothLevel;
    private int ruddyLevel;
    private boolean mixAudioEnabled = false;
    /**
     * Mix volume on a 0–100 scale; it only changes while mixing is enabled.
     */
    private int mixAudioVolume = 50;
    private OSDBuilder osdBuilder;
    private AudioFilter audioFilter;
    /**
     * Selected filter index; -1 until setFilterIndex is called.
     */
    private int filterIndex = -1;
    /**
     * Asset registry keyed by generated id, in insertion order; assetHashes maps each path's
     * hashCode back to its id so repeated adds return the same id.
     */
    private LinkedHashMap<String, String> assetPaths = new LinkedHashMap<>();
    private SparseArray<String> assetHashes = new SparseArray<>();
    boolean mirror = true;
    /**
     * Read only by getBitrate, where it is clamped to 1–30 and scaled to bits per second.
     */
    private int frameRate = 5;
    private CameraCoderBaseView cameraView;
    private RelativeLayout parentLayout;
    private IRecorderPreivewCallBack previewCallBack;
    private IRecorderTextureCallBack textureCallBack;
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static RecorderCore2 instance;
    private String saveDir = null;

    public IAnchor anchor;
    private Class<?> osdClass;
    private CustomSource customSource;
    /**
     * Set from outside through setOsdAttached and reset by exit.
     */
    boolean osdAttached = false;
    private float opacity = 0.5f;
    private boolean receiverRegistered = false;
    /**
     * Registered players; mediaPlayerArray is an array copy of this list that is rebuilt on each
     * add or remove.
     */
    private ArrayList<RdMediaPlayer> mediaPlayers = null;
    private RdMediaPlayer[] mediaPlayerArray = null;

    /**
     * Returns the shared config, recreating it if it was set to null, so callers never get null
     * here.
     */
    public RecordConfig getRecordConfig() {
        if (recordConfig == null) {
            recordConfig = new RecordConfig();
        }
        return recordConfig;
    }

    public RecordConfig recordConfig = new RecordConfig();
    /**
     * Chooses the camera view for this API level and stores it in cameraView. Below Jelly Bean MR2
     * it uses CameraCoderView. It uses a texture view with no runtime check when the app targets
     * below M or the device runs below M. Otherwise it needs storage, camera and audio
     * permissions. If one is missing, no view is built, cameraView keeps its previous value, and
     * callBack gets -101 with a message naming each missing permission.
     */
    private CameraCoderBaseView selectRecorder(Context context) {
        if (!CoreUtils.hasJELLY_BEAN_MR2()) {
            cameraView = new CameraCoderView(context);
            return cameraView;
        }
        if (CoreUtils.getTargetSdk(context) < Build.VERSION_CODES.M || !CoreUtils.hasM()) {
            cameraView = new CameraCoderTextureView(context, saveDir);
            return cameraView;
        }

        StringBuffer stringBuilder = new StringBuffer();
        stringBuilder.append("未获得");
        // Tracks whether any permission was missing yet, so that a separator goes between the
        // names but not before the first one.
        boolean no = false;
        if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            no = true;
            stringBuilder.append("存储");
        }
        if (context.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            if (no) {
                stringBuilder.append("、");
            }
            no = true;
            stringBuilder.append("相机");
        }
        if (context.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            if (no) {
                stringBuilder.append("、");
            }
            no = true;
            stringBuilder.append("录音");
        }
        // callBack must already be set for the failure to be reported, which prepare does before
        // calling this method.
        if (!no) {
            cameraView = new CameraCoderTextureView(context, saveDir);
        } else if (callBack != null) {
            stringBuilder.append("权限，前往系统设置打开权限");
            callBack.onPermissionFailed(-101, stringBuilder.toString());
        }
        return cameraView;
    }

    /**
     * Binds the recorder to a layout: it clears the layout, builds and adds a full-size camera
     * view, and registers the event receiver. It switches recordMode to camera mode, after which
     * getCustomSource refuses with -202. A null layout is logged and ignored, and leaves the
     * earlier state in place.
     */
    public void prepare(RelativeLayout relativeLayout, IRecorderCallBack callBack) {
        if (relativeLayout == null) {
            Log.e("onPrepare", "rlParent is null");
            return;
        }
        this.callBack = callBack;
        parentLayout = relativeLayout;
        // Old children, including any earlier camera view, are removed so only the new view is
        // hosted.
        parentLayout.removeAllViews();
        selectRecorder(relativeLayout.getContext());
        if (cameraView != null) {
            parentLayout.addView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (mediaPlayers == null) {
            mediaPlayers = new ArrayList<>();
        }

        // The receiver is registered only when a callback was given, and on the application
        // context so it can outlive the layout's activity context. receiverRegistered lets
        // unregisterReceiver2 unregister it exactly once.
        ensureReceiver();
        if (this.callBack != null) {
            receiverRegistered = true;
            registerAppReceiver(parentLayout.getContext().getApplicationContext(), recorderReceiver, new IntentFilter("com.rd.recorder.RECORDER_MESSAGE"));
        }
        recordMode = 0;
    }

    /**
     * Pauses and drops the camera view and unregisters the receiver, but keeps recordMode,
     * configuration and the layout reference. prepare can bind again later.
     */
    public void detach() {
        if (cameraView != null) {
            cameraView.onPauseView();
            cameraView = null;
        }
        if (parentLayout != null) {
            parentLayout.removeAllViews();
            // Runs only when a layout was bound, because unregisterReceiver2 needs that layout's
            // context.
            unregisterReceiver2();
        }
    }

    /**
     * Restarts the preview unless the view is recording to a known push URL. With a view that is
     * not recording, or with rtmpUrl empty, the preview is always restarted.
     */
    public void refreshLive() {
        if (cameraView == null) {
            return;
        }
        if (!cameraView.isRecording() || TextUtils.isEmpty(rtmpUrl)) {
            cameraView.restartPreview();
        }
    }

    /**
     * Plain width and height pair with value equality, used to report the preview scale sent to
     * the live service.
     */
    public static class PreviewSize {
        public int width;
        public int height;


        public PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof PreviewSize)) {
                return false;
            }
            PreviewSize ps = (PreviewSize) object;
            return width == ps.width && height == ps.height;

        }

        @Override
        public int hashCode() {
            // Mixes width and height with a fixed multiplier; for 1280x720 it gives 1280*32713+720
            // = 41873360. Equal sizes always give equal hashes, matching equals.
            return width * 32713 + height;
        }

    }

    /**
     * Receiver that turns recorder broadcasts into callback calls. ensureReceiver creates it and
     * exit drops it.
     */
    public ActionIntents recorderReceiver = null;

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app reach it. Older versions use the plain registration. Both the recorder receiver and
     * pushReceiver go through here.
     */
    private Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    private void ensureReceiver() {
        if (recorderReceiver == null) {
            recorderReceiver = new RecorderCallbackReceiver();
        }
    }

    /**
     * Applies only to the legacy CameraCoderView. It sets negative padding on the layout so the
     * camera frame keeps its aspect ratio and fills the layout, cropping the longer side evenly.
     * For a 90° orientation the frame's width and height are swapped first. Example: a layout of
     * 1080x1920 and a 640x480 frame at 90° give w=480, h=640; s1=1.33 is not above s2=1.78, so
     * realW=1920/640*480=1440 and left=right=-(1440-1080)/2=-180.
     */
    private void adjustPreviewPadding() {
        if (cameraView != null && cameraView instanceof CameraCoderView && parentLayout != null) {
            int parentWidth = parentLayout.getWidth();
            int parentHeight = parentLayout.getHeight();
            VideoConfig2 cameraParams = cameraView.getCameraParams();
            int w = cameraParams.getWidth();
            int h = cameraParams.getHeight();
            int orientation = cameraView.getCameraOrientation();
            // Orientations of 90 or 270 degrees mean the sensor frame is rotated against the
            // screen.
            if (orientation % 180 != 0) {
                w = cameraParams.getHeight();
                h = cameraParams.getWidth();
            }
            float s1 = (float) (((double) h) / w);
            float s2 = (float) (((double) parentHeight) / parentWidth);
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            // A taller frame than the layout overflows vertically, so top and bottom get the
            // padding; otherwise left and right do.
            if (s1 > s2) {
                int realH = (int) ((((double) parentWidth) / w) * (double) h);
                int dtH = realH - parentHeight;
                dtH = -(dtH / 2);
                top = dtH;
                bottom = dtH;
            } else {
                int realW = (int) ((float) (((double) parentHeight) / h) * w);
                int dtW = realW - parentWidth;
                dtW = -(dtW / 2);
                left = dtW;
                right = dtW;
            }
            parentLayout.setPadding(left, top, right, bottom);
        }
    }

    public void setCameraIndex(int cameraIndex) {
        if (cameraView != null) {
            cameraView.setCameraIndex(cameraIndex);
        }
    }

    /**
     * Returns what the view's switchCamera call returns, or false when no view is attached.
     */
    public boolean isFrontSupported() {
        if (cameraView != null) {
            return cameraView.switchCamera();
        }
        return false;
    }

    public void updatePreviewPadding() {
        adjustPreviewPadding();
    }

    /**
     * Does nothing unless the view is a CameraCoderTextureView. In that case the flag is stored in
     * the config as well as sent to the view, so isBeautifyEnabled can read it back.
     */
    public void setBeautifyEnabled(boolean enable) {
        if (cameraView == null || !(cameraView instanceof CameraCoderTextureView)) {
            return;
        }
        getRecordConfig().setEnableBeautify(enable);
        ((CameraCoderTextureView) cameraView).setBeautifyEnabled(enable);
    }

    public boolean isBeautifyEnabled() {
        return getRecordConfig().isEnableBeautify();
    }

    public boolean isHardware() {
        return isHardwareMode();
    }

    public void setZoomHandler(ICameraZoomHandler zoomHandler) {
        if (cameraView != null) {
            cameraView.setZoomHandler(zoomHandler);
        }
    }


    /**
     * Answers with the view's isFrontCamera result, or false without a view.
     */
    public boolean isAutoExposureSupported() {
        if (cameraView != null) {
            return cameraView.isFrontCamera();
        }
        return false;
    }

    public boolean isTorchOn() {
        if (cameraView != null) {
            return cameraView.isTorchOn();
        }
        return false;
    }

    public boolean setFlash(boolean pFlashOn) {
        if (cameraView != null) {
            return cameraView.setTorchOn(pFlashOn);
        } else {
            return false;
        }
    }

    /**
     * Returns null, not an empty list, when no view is attached.
     */
    public List<String> getSupportedModes() {
        if (cameraView == null) {
            return null;
        }
        return cameraView.getSupportedModes();
    }

    public void setSnapshotPath(String savePath) {
        if (cameraView != null) {
            cameraView.setOutputPath(savePath);
        }
    }

    /**
     * Casts to CameraCoderTextureView without checking the type, so a legacy view here raises
     * ClassCastException.
     */
    public void notifySnapshot(String paht) {
        if (cameraView != null) {
            ((CameraCoderTextureView) cameraView).notifySnapshot(paht);
        }
    }

    /**
     * Blends two filters by ratio; ignored unless the view is a texture view.
     */
    public void setFilters(int leftFilterId, int rightFilterId, double ratio) {
        if (cameraView == null || !(cameraView instanceof CameraCoderTextureView)) {
            return;
        }
        ((CameraCoderTextureView) cameraView).setFilters(leftFilterId, rightFilterId, ratio);
    }

    public void setFilterFiles(String leftPath, String rightPath, double ratio) {
        if (cameraView == null || !(cameraView instanceof CameraCoderTextureView)) {
            return;
        }
        ((CameraCoderTextureView) cameraView).setFilterFiles(leftPath, rightPath, ratio);
    }

    /**
     * One-time setup needed before recording: it stores the application context, reads CPU info,
     * loads the native libraries on Jelly Bean and later, and initialises the licence and the file
     * root. It returns false only when appKey is empty, and even then the root dir and image
     * reader are still set.
     */
    public boolean init(Context appContext, String appKey, String appSecret, String rootPath, String channel) {
        this.appContext = appContext.getApplicationContext();
        this.channel = channel;
        CoreUtils.init(this.appContext);
        CpuInfoReader.readCpuAllInfo();
        if (CoreUtils.hasJellyBean()) {
            loadLibraries();
        }
        boolean result = initAuth(appKey, appSecret);
        FileNameUtil.setRootDir(rootPath);
        if (CoreUtils.hasKitKat()) {
            ExImageReader.native_init();
        }
        return result;
    }

    /**
     * Stores the key and secret and initialises RdAuth, then LiveUtils if okhttp3 is on the
     * classpath. A non-empty secret longer than 32 characters is cut to its first 32. RdAuth.init
     * receives the argument as passed, while LiveUtils.initApp receives the stored copy.
     */
    private boolean initAuth(String appKey, String appSecret) {
        if (TextUtils.isEmpty(appKey)) {
            Log.e(tag, "AppKey invalid");
            return false;
        }
        this.appKey = appKey;
        this.appSecret = appSecret;

        if (!TextUtils.isEmpty(appSecret)) {
            if (appSecret.length() > 32) {
                this.appSecret = appSecret.substring(0, 32);
            } else {
                this.appSecret = appSecret;
            }
        }
        RdAuth.init(this.appContext, appKey, appSecret, channel);
        try {
            // Probes for okhttp3 by name. If the class is absent, the exception is swallowed and
            // LiveUtils is not initialised.
            Class.forName("okhttp3.OkHttpClient");
            LiveUtils.initApp(this.appContext, this.appKey, this.appSecret);
        } catch (Exception e) {

        }
        return true;
    }

    // -1: idle, 0: camera preview, 2: custom source
    private int recordMode = -1;


    /**
     * Selects OSD creation by reflection and drops any builder, so the two sources never both stay
     * set. With a view attached, OSD is enabled exactly when the class is non-null.
     */
    public void setOsdClass(Class<?> osdClass) {
        this.osdBuilder = null;
        this.osdClass = osdClass;
        if (cameraView == null) {
            return;
        }
        if (this.osdClass == null && osdBuilder == null) {
            cameraView.setOsdEnabled(false);
        } else {
            cameraView.setOsdEnabled(true);
        }
    }

    /**
     * Selects a shared OSD builder and drops any class; with a view attached, OSD is enabled
     * exactly when the builder is non-null.
     */
    public void setOsdBuilder(OSDBuilder osdBuilder) {
        this.osdClass = null;
        this.osdBuilder = osdBuilder;
        if (cameraView == null) {
            return;
        }
        if (this.osdBuilder != null) {
            cameraView.setOsdEnabled(true);
        } else {
            cameraView.setOsdEnabled(false);
        }
    }

    /**
     * True when an OSD source is set and a camera view exists; hasOsd ignores the view.
     */
    public boolean isOsdReady() {
        if (osdClass != null && cameraView != null) {
            return true;
        }
        if (osdBuilder != null && cameraView != null) {
            return true;
        }
        return false;
    }

    public boolean hasOsd() {
        return osdClass != null || osdBuilder != null;
    }

    /**
     * A class source yields a new instance per call through its (Context) constructor, and the
     * class must be an OSDBuilder. Any reflection or cast failure is printed and gives null. A
     * builder source returns the same object on every call.
     */
    public OSDBuilder createOsd(Context context) {
        if (osdClass != null) {
            try {
                return (OSDBuilder) osdClass.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        if (osdBuilder != null) {
            return osdBuilder;
        }
        return null;
    }

    public OSDBuilder getOsdBuilder() {
        if (osdBuilder != null) {
            return osdBuilder;
        } else {
            return null;
        }
    }

    /**
     * Merges a public RecorderConfig into the shared config and sets up video encoding from it. A
     * null argument is ignored. Sizes, rates and audio parameters are read from a separate
     * RecordConfig filled from the same input. The front camera, beauty, mirror and focus flags
     * are copied straight from the argument.
     */
    public void setRecordConfig(RecorderConfig recorderConfig) {
        if (recorderConfig == null) {
            return;
        }
        RecordConfig requested = new RecordConfig();
        getRecordConfig().applyConfig(recorderConfig);
        requested.applyConfig(recorderConfig);
        VideoConfig2 videoConfig = requested.getVideoConfig();
        configureVideo(videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight(), videoConfig.getFrameRate(),
                videoConfig.getBitrate(), recorderConfig.isEnableHW(), recorderConfig.getKeyFrameTime());

        getRecordConfig().setEnableFront(recorderConfig.isEnableFront());
        getRecordConfig().setEnableBeautify(recorderConfig.isEnableBeautify());
        getRecordConfig().setEnableFrontMirror(recorderConfig.isEnableFrontMirror());
        getRecordConfig().setEnableAutoFocus(recorderConfig.isEnableAutoFocus());
        getRecordConfig().setEnableAutoFocusRecording(recorderConfig.isEnableAutoFocusRecording());
        AudioConfig2 audioConfig = requested.getAudioConfig();
        getRecordConfig().setAudioEncodingParameters(audioConfig.getSampleRate(), audioConfig.getChannelCount(), audioConfig.getAudioBitrate());
    }

    /**
     * Builds a new VideoConfig, replaces the shared one with it, and decides on hardware encoding.
     * The frame rate is capped at 30, so 60 becomes 30. From Jelly Bean MR2 on, the encode size is
     * 640x480 for a square preview. Otherwise it is 1280x720 on KitKat and later, or 640x480
     * before that, and the preview keeps the requested size. Older devices use 640x480 for both.
     */
    private void configureVideo(int width, int height, int frameRate, int bitrate, boolean enableHW, int keyFrameTime) {
        VideoConfig2 videoConfig = new VideoConfig2();
        videoConfig.setFrameRate(Math.min(30, frameRate));
        videoConfig.setBitrate(bitrate);
        videoConfig.setKeyFrameTime(keyFrameTime);
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (height == width) {
                videoConfig.setSize(640, 480);
            } else {
                if (CoreUtils.hasKitKat()) {
                    videoConfig.setSize(1280, 720);
                } else {
                    videoConfig.setSize(640, 480);
                }
            }
            videoConfig.setPreviewSize(width, height);
        } else {
            videoConfig.setSize(640, 480);
            videoConfig.setPreviewSize(videoConfig.getWidth(), videoConfig.getHeight());
        }
        recordConfig.setVideoConfig(videoConfig);

        // A key-frame time of 0 with no device support for all-key-frame output forces software
        // encoding. Otherwise hardware encoding needs both Jelly Bean MR2 and the caller's flag.
        if (recordConfig.getKeyFrameTime() == 0 && !DeviceSupportUtils.checkSupportAllKeyFrame()) {
            recordConfig.setEnableHW(false);
        } else {
            recordConfig.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() && enableHW);
        }

        // The preview is restarted only for a texture view that is not recording, so a running
        // session is not interrupted by the new settings.
        if (cameraView != null && !isRecording() && !isRecordingLive()) {
            if (cameraView instanceof CameraCoderTextureView) {
                cameraView.restartPreview();
            }
        }
    }

    /**
     * Remembers the URL for reconnect and refreshLive, then starts the recorder in push mode.
     */
    private void startRtmp(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
        startRecordUrl(rtmpUrl);
    }

    /**
     * Returns the view's record value only when liveStarted is set and a non-live-mode view is
     * recording; otherwise it returns -1.
     */
    public int getLiveNowValue() {
        if (!liveStarted) {
            return -1;
        }
        if (cameraView == null) {
            return -1;
        }
        if (!cameraView.isRecording()) {
            return -1;
        }
        if (cameraView.isLiveMode()) {
            return -1;
        }
        return cameraView.getRecordValue();
    }

    /**
     * Returns the view's live value only when liveStarted is clear and a live-mode view is
     * recording; otherwise it returns -1.
     */
    public int getAudioVolume() {
        if (liveStarted) {
            return -1;
        }
        if (cameraView == null) {
            return -1;
        }
        if (!cameraView.isRecording()) {
            return -1;
        }
        if (cameraView.isLiveMode()) {
            return cameraView.getLiveValue();
        }
        return -1;
    }

    /**
     * Set only by startLocal and cleared by resetState. Reconnect and the status delay treat it as
     * a local-recording session.
     */
    boolean liveStarted = false;


    private int brightenLevel = 0;

    /**
     * Clears all per-session live state; every startRecord begins with it, so nothing from an
     * earlier session carries over.
     */
    private void resetState() {
        liveStarted = false;
        needScreenShot = false;
        liveId = null;
        rtmpUrl = null;
        firstReconnect = true;
        reconnecting = false;
        pushMode = false;
        chatRoomId = null;
    }

    /**
     * Starts a session chosen by the form of url. A path starting with "/" or ending in ".mp4"
     * records locally. "rtmp:" or "rtsp:" pushes directly once either licence check returns 0.
     * Anything else is sent as a uid to obtain a push address. An empty url is logged and ignored
     * after the state reset.
     */
    public void startRecord(String url, String shareTitle, String shareDesc, String outputPath, double duration) {
        LiveUtils.initDeviceinfo(appContext);
        resetState();
        if (TextUtils.isEmpty(url)) {
            Log.e(tag, "StartRecord,invalid url");
            return;
        }
        if (url.startsWith("/") || url.endsWith(".mp4")) {
            startLocal(url, outputPath, duration);
        } else if (url.startsWith("rtmp:") || url.startsWith("rtsp:")) {
            // The expired message depends only on the base check's result of 1; any other failing
            // value gives the not-enabled message.
            int result = RdAuth.enableLiveBase();
            if (result == 0 || RdAuth.enableLiveYun() == 0) {
                pushMode = true;
                startRtmp(url);
            } else {
                if (callBack != null) {
                    if (result == 1) {
                        callBack.onRecordFailed(-1, "Url直播功能已过期,请联系我们");
                    } else {
                        callBack.onRecordFailed(-1, "Url直播功能未开通,请联系我们");
                    }
                }
            }
        } else {
            int result = RdAuth.enableLiveYun();
            if (result == 0) {
                // Request body for the push address: title and content (content falls back to
                // title), the bitrate in kbps, the preview scale as "width/height", the uid and
                // device info. For example, 1500000 bps is sent as 1500.
                JSONObject jsonObject = new JSONObject();
                try {
                    if (TextUtils.isEmpty(shareTitle)) {
                        shareTitle = "未知";
                    }
                    VideoConfig2 videoConfig = getRecordConfig().getVideoConfig();
                    jsonObject.put("title", shareTitle);
                    jsonObject.put("content", TextUtils.isEmpty(shareDesc) ? shareTitle : shareDesc);
                    jsonObject.put("encode", "1");
                    jsonObject.put("bitrate", videoConfig.getBitrate() / 1000);
                    // The live view's preview mode wins; without a view, the configured preview
                    // size is used.
                    PreviewSize previewSize = cameraView != null ? cameraView.getPreviewMode()
                            : new PreviewSize(videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight());
                    jsonObject.put("scale", previewSize.width + "/" + previewSize.height);
                    jsonObject.put("uid", url);
                    jsonObject.put("os", "2");
                    jsonObject.put("device", LiveUtils.getDeviceInfo());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // pushReceiver must be registered before the request, because the push address
                // comes back only as a broadcast. A registration failure is printed and the
                // request is still sent.
                try {
                    registerAppReceiver(appContext, pushReceiver, new IntentFilter(pushAction));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RdAuth.getUidRtmp(jsonObject.toString());
            } else {
                if (callBack != null) {
                    if (result == 1) {
                        callBack.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");
                    } else {
                        callBack.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
                    }
                }
            }
        }
    }

    private final String pushAction = "thisrdjnirtmp推流地址";

    /**
     * Receives the push-address reply, passes it to handlePushInfo, and then unregisters itself.
     * Each uid request therefore relies on startRecord registering it again.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(pushAction)) {
                String result = intent.getStringExtra("pushrtmpdata");
                handlePushInfo(result);
                context.unregisterReceiver(pushReceiver);
            }
        }
    };


    public void handlePushInfo(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("code") == 200) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    String liveid = dataObj.getString("liveid");
                    String rtmp = dataObj.getString("rtmpurl");
                    // pushMode is set before starting so that onLiveRecordBegin treats the coming
                    // start as a first start, not a reconnect.
                    pushMode = true;
                    if (!TextUtils.isEmpty(rtmp) && rtmp.startsWith("rtmp:///live/")) {
                        chatRoomId = "";
                        onStartLiveError("获取推流地址失败,未绑定域名请联系管理员");
                    } else {
                        chatRoomId = dataObj.getString("chatroomid");
                        startLive(rtmp, liveid, screenShotOnLive, null);
                    }
                } else {
                    startLive(null, null, false, jsonObject.optString("message", ""));
                }
            } catch (JSONException e) {
                startLive(null, null, false, e.getMessage());
            }
        }
    }

    public boolean needScreenShot = false;
    private final String rtmpKey = "rtmpstr";
    private final String liveIdKey = "liveidstr";

    /**
     * Restarts the push to the stored URL after a drop. Each call cancels any earlier force-exit
     * timer and posts a new one for 15 seconds, which stops recording if it has not resumed by
     * then. Only the first attempt of a session broadcasts the "preparing to reconnect" message
     * and reports the reconnection. Without a stored URL, or while liveStarted is set, it reports
     * -22 instead.
     */
    public void reconnect() {
        handler.removeCallbacks(forceExitRunnable);
        // Clearing pushMode makes a later successful start report as a reconnect success (status
        // 3), not as onRecordBegin.
        pushMode = false;
        if (!reconnecting) {
            reconnecting = true;
        }
        if (!liveStarted && !TextUtils.isEmpty(rtmpUrl)) {
            needScreenShot = false;
            handler.postDelayed(forceExitRunnable, 15000);
            if (firstReconnect) {
                firstReconnect = false;
                if (callBack != null && appContext != null) {
                    appContext.sendBroadcast(ActionIntents.messageIntent("准备重连!"));
                }
                if (!TextUtils.isEmpty(liveId)) {
                    LiveUtils.setReconnection(liveId);
                }
            }
            startLive(rtmpUrl, liveId, false, null);
        } else {
            if (callBack != null && appContext != null) {
                sendResult(-22, "重连失败!");
            }
        }
    }

    /**
     * Begins pushing to url, or reports failure -24 when url is empty, using msg or a default
     * text. On success it records the screenshot wish and live id, schedules the first session
     * report 10 seconds later, starts the push, and marks reconnecting.
     */
    private void startLive(String url, String liveId, boolean isScreenShot, String msg) {
        rtmpUrl = url;
        if (TextUtils.isEmpty(rtmpUrl)) {
            this.liveId = "";
            if (callBack != null && appContext != null) {
                sendResult(-24, (TextUtils.isEmpty(msg) ? "推流地址异常！" : msg));
            }
            return;
        }
        needScreenShot = isScreenShot;
        this.liveId = liveId;
        scheduleReconnect();
        startRtmp(rtmpUrl);
        reconnecting = true;
    }

    /**
     * Clears the URL and live id and reports -27 with msg; nothing is pushed.
     */
    private void onStartLiveError(String msg) {
        rtmpUrl = "";
        DebugLog.log("startLiveByJniHostError--->" + liveId + "---" + msg + "--->" + rtmpUrl);
        liveId = "";
        if (callBack != null && appContext != null) {
            sendResult(-27, msg);
        }
    }

    /**
     * Ends the reconnect state and broadcasts a result intent with "result" and "result_info"
     * extras. The receiver then turns it into a callback. Nothing is sent when there is no
     * callback or context.
     */
    private void sendResult(int result, String info) {
        reconnecting = false;
        if (callBack != null && appContext != null) {
            Intent intent = ActionIntents.resultIntent(0, 1);
            intent.putExtra("result", result);
            intent.putExtra("result_info", info);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Whether a screenshot is taken and uploaded when a uid-based push begins.
     */
    boolean screenShotOnLive = true;

    public boolean isLiveMode() {
        if (cameraView != null) {
            return cameraView.isLiveMode();
        }
        return false;
    }

    /**
     * Marks a local session: liveStarted on, no live id, and firstReconnect off so reconnect
     * messages are not sent. It then records to the file in mode 2.
     */
    private void startLocal(String url, String outputPath, double duration) {
        liveStarted = true;
        liveId = null;
        pushMode = false;
        firstReconnect = false;
        startRecordInternal(2, url, outputPath, duration);
    }

    /**
     * Push mode with no output file; the duration passed is 1.
     */
    private void startRecordUrl(String url) {
        startRecordInternal(1, url, "", 1);
    }

    // mode 1 pushes a live stream, mode 2 records to a local file
    private void startRecordInternal(int mode, String videoPath, String outputPath, double duration) {
        // Camera mode goes through the view, with a null output path replaced by "". A
        // RecorderStateException is reported through sendResult, and other exceptions are only
        // logged. Custom-source mode goes through handleError. With recordMode -1 nothing happens.
        if (recordMode == 0 && cameraView != null) {
            if (outputPath == null) {
                outputPath = "";
            }
            try {
                cameraView.startRecord(mode, videoPath, outputPath, duration);
            } catch (RecorderStateException e) {
                if (callBack != null) {
                    sendResult(e.getResult(), e.getMessage());
                }
                DebugLog.log(e);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else if (recordMode == 2) {
            if (customSource != null) {
                try {
                    customSource.startRecord(mode, videoPath, outputPath, duration);
                } catch (RecorderStateException e) {
                    e.printStackTrace();
                    handleError(e);
                }
            }
        }
    }

    /**
     * Reports the exception's result code and message through the result broadcast when a callback
     * exists; null is ignored.
     */
    public void handleError(RecorderStateException e) {
        if (e != null) {
            if (callBack != null) {
                sendResult(e.getResult(), e.getMessage());
            }
            DebugLog.log(e);
        }
    }


    public void setAudioMuted(boolean muted) {
        if (cameraView != null) {
            cameraView.setAudioMuted(muted);
        }
    }


    public boolean isAudioMuted() {
        if (cameraView != null) {
            return cameraView.isAudioMuted();
        }
        return false;
    }

    /**
     * In camera mode it always ends or pauses the live session first, depending on liveStop, then
     * stops the view if it is recording. If it was not recording and outError is set, the callback
     * gets -7 directly. In custom-source mode only the source is stopped. It returns whether a
     * stop call reported success, and false otherwise.
     */
    public boolean stopRecord(boolean liveStop, boolean outError) {
        boolean ret = false;
        if (recordMode == 0 && cameraView != null) {
            stopLive(liveStop);
            if (isRecording() || isRecordingLive()) {
                ret = cameraView.stopRecord();
            } else {
                if (outError) {
                    if (callBack != null) {
                        callBack.onRecordFailed(-7, "直播连接超时!");
                    }
                }
            }
        } else if (recordMode == 2) {
            if (customSource != null) {
                ret = customSource.stopRecord();
            }
        }
        return ret;
    }

    /**
     * The broadcast text gives the retry delay in whole seconds; for example 15500 ms shows as 15.
     * The session is then ended.
     */
    public void onReconnectTimeout() {
        broadcastMessage("reconnect timeout," + ReconnectState.getDelayMs() / 1000 + "second!");
        stopLive(true);
    }

    /**
     * Makes only the first reconnect of a session send the notice and reconnection report; reset
     * to true by resetState and by a -10 live error.
     */
    public boolean firstReconnect = true;
    public RecorderCore2() {

    }

    private final String sharedPrefName = "livingConfig";
    /**
     * Main-looper handler used for the reconnect and force-exit timers and for notifyPrepared.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The first session report comes 10 seconds after a push starts; ReconnectRunnable then
     * repeats it.
     */
    private void scheduleReconnect() {
        handler.postDelayed(reconnectRunnable, 10000);
    }


    /**
     * Uploads a live snapshot only while a live id exists. A missing file is skipped. An empty
     * file is deleted and not uploaded.
     */
    public void uploadSnapshot(String path) {
        if (TextUtils.isEmpty(liveId)) {
            return;
        }
        boolean needUpload = true;
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.length() == 0) {
            file.delete();
            needUpload = false;
        }
        if (needUpload) {
            uploadFile(path);
        }
    }

    /**
     * Cancels the session reporter and clears the reconnect flags. With stop, it reports the
     * session ended, clears the saved live config and forgets the id, URL and chat room. Without
     * stop, it reports the session as paused and keeps them for a later reconnect.
     */
    public void stopLive(boolean stop) {
        handler.removeCallbacks(reconnectRunnable);
        reconnecting = false;
        firstReconnect = false;
        if (stop) {
            LiveUtils.setLiveEnd(liveId);
            saveLiveConfig(appContext, "", "");
            liveId = "";
            rtmpUrl = "";
            chatRoomId = null;
        } else {
            LiveUtils.setLivePausing(liveId);
        }
    }

    /**
     * Sends a text message broadcast that the receiver shows to the callback; it needs both a
     * callback and a context.
     */
    public void broadcastMessage(String info) {
        if (callBack != null && appContext != null) {
            appContext.sendBroadcast(ActionIntents.textIntent(info));
        }
    }

    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
        LogUtil.enableDebug(this.debug);
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Called by init only on Jelly Bean and later; a missing library throws UnsatisfiedLinkError
     * out of init.
     */
    private void loadLibraries() {
        System.loadLibrary("RdBase");
        System.loadLibrary("RdVECore");
        System.loadLibrary("LiveRecorder");
    }

    /**
     * Asks the active source: the camera view in mode 0, or the custom source in mode 2. Any other
     * mode, or a missing source, gives false.
     */
    public boolean isRecording() {
        if (recordMode == 0 && cameraView != null) {
            return cameraView.isRecording();
        }
        if (recordMode == 2) {
            if (customSource != null) {
                return customSource.isRecordingSource();
            }
        }
        return false;
    }

    public boolean isRecordingLive() {
        if (cameraView != null) {
            return cameraView.isRecordingLive();
        }
        return false;
    }

    /**
     * Derives a bitrate from frameRate, clamped to 1–30 and multiplied by 1,000,000; the default
     * of 5 gives 5000000.
     */
    public int getBitrate() {
        return Math.min(30, Math.max(frameRate, 1)) * 1000 * 1000;
    }
    boolean pending = false;
    public void focusCenter() {
        if (cameraView != null) {
            cameraView.focusCenter();
        }
    }
    /**
     * receiverRegistered is cleared before unregistering, so a failure is printed once and the
     * call never repeats for the same registration.
     */
    public void unregisterReceiver2() {
        if (parentLayout != null && receiverRegistered) {
            try {
                receiverRegistered = false;
                parentLayout.getContext().getApplicationContext().unregisterReceiver(recorderReceiver);
                LogUtil.i(tag, "unRegisterReceiver");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tears down the whole recorder. The receiver is unregistered before callBack is cleared,
     * because unregisterReceiver2 needs the layout that is dropped later. The custom source is
     * released and the view paused. The live session is ended and the OSD, players, assets' view
     * state, face rects and save dir are reset. Any exception along the way is printed, and the
     * rest of the teardown after it is skipped.
     */
    public void exit() {
        try {
            recordMode = -1;
            osdAttached = false;
            previewCallBack = null;
            previewCallBack = null;
            brightenLevel = 0;
            smoothLevel = 0;
            ruddyLevel = 0;
            opacity = 0.5f;
            unregisterReceiver2();
            callBack = null;
            receiverRegistered = false;
            if (customSource != null) {
                customSource.release();
                customSource = null;
            }
            if (cameraView != null) {
                cameraView.onPauseView();
                cameraView = null;
            }
            // Runs after callBack is null, so ending the live session here triggers no callback.
            stopLive(true);
            osdClass = null;
            osdBuilder = null;
            FaceRenderer.release();
            FaceRenderer.release();
            if (parentLayout != null) {
                parentLayout.removeAllViews();
                parentLayout = null;
            }
            resetPreviewRect();
            if (mediaPlayers != null) {
                mediaPlayers.clear();
                mediaPlayers = null;
            }
            if (mediaPlayerArray != null) {
                mediaPlayerArray = null;
            }
            recorderReceiver = null;
            LogUtil.i(tag, "onExit_over");
            if (faceRects != null) {
                faceRects = null;
            }
            pending = false;
            saveDir = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the runtime to collect garbage and run finalizers once the references above are
        // dropped.
        System.gc();
        System.runFinalization();
    }

    /**
     * Takes a still only when a view exists and isRecordSettingsReady is false. A RemoteException
     * from the capture is broadcast as error -20.
     */
    public void takeScreenShot(boolean mirror, String outputPath, int width, int height, int quality) {
        if (cameraView != null && !cameraView.isRecordSettingsReady()) {
            try {
                doTakeScreenShot(mirror, outputPath, width, height, quality, true);
            } catch (RemoteException e) {
                appContext.sendBroadcast(ActionIntents.errorIntent(-20, "截图失败"));
            }
        }
    }

    /**
     * Configures the view for one capture with mirror, output path and front-camera flag, takes
     * it, and releases the view's capture resources. This is done while holding the view's lock so
     * that two captures do not interleave their settings. If a capture is already under way, it
     * throws a RecorderStateException.
     */
    private void doTakeScreenShot(boolean mirror, String outputPath, int width, int height, int quality, boolean releaseImmediately) throws RemoteException {
        if (cameraView == null) {
            return;
        }
        if (cameraView.isRecordSettingsReady()) {
            throw new RecorderStateException("正在截图中...");
        }
        synchronized (cameraView) {
            cameraView.setMirror(mirror);
            cameraView.setOutputPath(outputPath);
            cameraView.setRecordFrontCamera(true);
            cameraView.takeScreenshot(width, height, quality, releaseImmediately);
            if (mirror) {
                cameraView.focusCenter();
            }
            cameraView.releaseResources();
        }
    }

    /**
     * Posted by reconnect for 15 seconds later and removed by most receiver events, so it fires
     * only when nothing is heard after a reconnect.
     */
    public Runnable forceExitRunnable = new ForceExitRunnable();

    class ForceExitRunnable implements Runnable {
        @Override
        public void run() {
            // Gives up only if recording has not resumed: it ends the session, and stopRecord with
            // outError reports -7 when nothing is recording.
            if (!isRecording()) {
                reconnecting = false;
                DebugLog.log(toString() + "onForcedExitRunnable--" + reconnecting + isRecording());
                stopRecord(true, true);
            }
        }
    }

    // Reports the ongoing live session again every minute while streaming or reconnecting.
    class ReconnectRunnable implements Runnable {
        /**
         * Runs first 10 seconds after startLive and then every 60 seconds. It stops rescheduling
         * once neither reconnecting nor recording holds. The removeCallbacks before posting keeps
         * only one pending copy.
         */
        @Override
        public void run() {
            if (!reconnecting && !isRecording()) {
                handler.removeCallbacks(this);
                return;
            }
            if (!liveStarted && !TextUtils.isEmpty(liveId)) {
                LiveUtils.setReconnection(liveId);
            }
            handler.removeCallbacks(this);
            handler.postDelayed(reconnectRunnable, 60000);
        }
    }

    /**
     * Error -2 becomes a failure broadcast carrying only the message. Other codes go into an
     * action broadcast with the source type, result code and message. A null exception is ignored.
     */
    public void sendErrorBroadcast(Context context, int recorderSourceType, RecorderStateException e) {
        if (e == null) {
            return;
        }
        if (e.getResult() == -2) {
            context.sendBroadcast(ActionIntents.failureIntent(e.getMessage()));
        } else {
            Intent intent = ActionIntents.actionIntent();
            intent.putExtra("recorderSourceType", recorderSourceType);
            intent.putExtra("result", e.getResult());
            intent.putExtra("result_info", e.getMessage());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Posts the callback to the main looper. callBack is checked again when the task runs, because
     * exit may clear it in the meantime.
     */
    public void notifyPrepared(int code, String message) {
        if (callBack != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        callBack.onPrepared(code, message);
                    }
                }
            });
        }
    }


    /**
     * Writes the live id and URL under the same keys as liveIdKey and rtmpKey, using the given
     * context or else appContext. commit writes synchronously. With no context at all, nothing is
     * saved.
     */
    private void saveLiveConfig(Context context, String liveId, String url) {
        SharedPreferences sp = null;
        if (context != null) {
            sp = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        } else if (appContext != null) {
            sp = appContext.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        }
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("liveidstr", liveId);
            editor.putString("rtmpstr", url);
            editor.commit();
        }
    }


    /**
     * Two-step upload: it first fetches an upload path with the live id, with the reply delivered
     * on the main looper. It then posts the file from the thread pool and deletes the local copy
     * when the post returns a non-empty answer. A non-200 reply or bad JSON leaves the file in
     * place.
     */
    public void uploadFile(final String savePath) {
        LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(final String response) {
                try {
                    JSONObject postJson = new JSONObject(response);
                    if (postJson.getInt("code") == 200) {
                        JSONObject resultJson = postJson.getJSONObject("data");
                        final String path = resultJson.getString("path");
                        ThreadPoolUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                // liveId is read from the field when the worker runs, not when the
                                // upload began.
                                String ret = LiveUtils.postFile(path, savePath, liveId);
                                if (!TextUtils.isEmpty(ret)) {
                                    new File(savePath).delete();
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, liveId);
    }

    /**
     * Needs an attached camera view, because it posts through it; the receiver is checked when the
     * task runs.
     */
    public void postRecordStatus(final int videoSecond, final int liveSeconds) {
        cameraView.post(new Runnable() {
            @Override
            public void run() {
                if (recorderReceiver != null) {
                    recorderReceiver.onRecordStatus(appContext, videoSecond, liveSeconds);
                }
            }
        });
    }

    /**
     * Turns recorder broadcasts into IRecorderCallBack calls and carries the retry and session
     * decisions. startTime marks when the current live push began and feeds the delay reported
     * with each status.
     */
    class RecorderCallbackReceiver extends ActionIntents {
        private long startTime = 0;

        @Override
        public void onScreenShot(Context context, final int code, final String path) {
            // A screenshot requested for a live start is used once for the session upload and not
            // passed to the app; other screenshots go to callbacks that implement
            // IRecorderCallBackShot.
            if (needScreenShot) {
                needScreenShot = false;
                uploadSnapshot(path);
            } else {
                if (callBack != null && callBack instanceof IRecorderCallBackShot) {
                    ((IRecorderCallBackShot) callBack).onScreenShot(code, path);
                }
            }
        }

        @Override
        public void onIdle(Context context) {
        }


        @Override
        public void onLocalRecordFailed(Context context, final int result, final String msg) {
            DebugLog.log(toString() + "onLocalRecordFailed->" + result + ",.,," + msg);
            // Resetting lastStatusTime lets the status sequence of the next session start again at
            // its first second.
            lastStatusTime = 0;
            if (callBack != null) {
                callBack.onRecordFailed(result, msg);
            }
        }


        @Override
        public void onIdle() {
        }

        @Override
        public void onRecordEnd(Context context, final int result, final String info) {
            if (callBack != null) {
                callBack.onRecordEnd(result, info);
            }
        }

        @Override
        public void onRecordBegin(Context context, final int result, final String info) {
            lastStatusTime = 0;
            if (callBack != null) {
                callBack.onRecordBegin(result, info);
            }
        }

        /**
         * Handles a live push failure. With network state 0, the state this code pairs with its
         * "network disconnected" text, the session is ended and the failure reported. With a
         * network and code -10, the reconnect counters are reset and a retry is decided, on a
         * worker thread when an anchor is set. Any other code ends the session and reports it.
         */
        @Override
        public void onLiveError(Context context, final int result, String msg) {
            handler.removeCallbacks(forceExitRunnable);
            startTime = 0;
            lastStatusTime = 0;
            int state = CoreUtils.checkNetworkInfo(context.getApplicationContext());
            if (result == -10 && state == 0) {
                msg = "网络断开,直播已中断!";
            }
            if (state == 0) {
                stopLive(true);
                if (callBack != null) {
                    callBack.onRecordFailed(result, msg);
                }
            } else {
                if (result == -10) {
                    firstReconnect = true;
                    ReconnectState.reset();
                    if (anchor != null) {
                        ThreadPoolUtils.execute(new RepushRunnable(result, msg));
                    } else {
                        // Without an anchor, a retry state of -1 means the retries are used up, so
                        // the session ends; other states leave the retry in progress.
                        if (ReconnectState.getRetryState() == -1) {
                            stopLive(true);
                            if (callBack != null) {
                                callBack.onRecordFailed(result, msg);
                            }
                        }
                    }
                } else {
                    stopLive(true);
                    if (callBack != null) {
                        callBack.onRecordFailed(result, msg);
                    }
                }

            }
        }

        @Override
        public void onLiveRecordEnd(Context context, final int result, final String info) {
            handler.removeCallbacks(forceExitRunnable);
            DebugLog.log(toString() + "onLiveRecordEnd" + result + ",.,," + info);
            if (callBack != null) {
                callBack.onRecordEnd(result, info);
            }
        }

        /**
         * Handles the result of a live push start. result below 1 is a failure: with no network, a
         * network message goes to onRecordBegin. Code -8 outside push mode triggers a retry, and
         * anything else ends the session. A success is reported as onRecordBegin for a first push,
         * and as status 3 "reconnect succeeded" for a reconnect.
         */
        @Override
        public void onLiveRecordBegin(Context context, final int result, String info) {
            handler.removeCallbacks(forceExitRunnable);
            startTime = System.currentTimeMillis();
            lastStatusTime = 0;
            // For a uid push the first frame is captured with height and width swapped, at quality
            // 60, and uploaded later by onScreenShot.
            if (needScreenShot) {
                String file = FileNameUtil.newFilePath("jpg");
                VideoConfig2 videoConfig = recordConfig.getVideoConfig();
                takeScreenShot(true, file, videoConfig.getHeight(), videoConfig.getWidth(), 60);
            }
            if (result < 1) {
                // postRecordEvent passes a null context, so the application context stands in for
                // the network check.
                int state = CoreUtils.checkNetworkInfo(context != null ? context.getApplicationContext() : appContext);
                if (state == 0) {
                    info = "网络断开,直播已中断!";
                }
                if (result == -10) {
                    if (state == 0) {
                        info = "网络断开,无法直播!";
                    }
                } else if (result == -8) {
                    if (state == 0) {
                        info = "网络已断开,无法直播!";
                    }
                }
                if (state == 0) {
                    DebugLog.log(toString() + "onLiveRecordBegin" + result + ",.,," + info + "-UNCONNECTED");
                    if (callBack != null) {
                        callBack.onRecordBegin(result, info);
                    }
                } else {
                    if (!pushMode && result == -8) {
                        if (anchor == null) {
                            ReconnectState.getRetryState();
                        } else {
                            ThreadPoolUtils.execute(new NetworkCheckRunnable());
                        }
                    } else {
                        stopLive(true);
                    }
                }
            } else {
                if (pushMode) {
                    if (callBack != null) {
                        callBack.onRecordBegin(result, info);
                    }
                } else {
                    if (callBack != null && callBack instanceof ExtendedCallBack) {
                        ((ExtendedCallBack) callBack).onStatus(3, "重连成功!");
                    }
                }
            }
            // pushMode only marks the first start after a push request, so it is cleared once that
            // start is handled.
            if (pushMode) {
                pushMode = false;
            }
        }

        private long lastStatusTime = 0;

        /**
         * Forwards status only when second is larger than any seen since the last reset, so
         * repeats and out-of-order updates are dropped. When liveStarted is clear, it adds how far
         * the push lags wall time. For example, with 12500 ms since startTime and second 10, the
         * delay is 2500 ms; negative values become 0.
         */
        @Override
        public void onRecordStatus(Context context, int second, int strLen) {
            if (second > lastStatusTime) {
                lastStatusTime = second;
                int delay = 0;
                if (!liveStarted) {
                    delay = (int) (System.currentTimeMillis() - startTime - second * 1000L);
                    if (delay <= 0) {
                        delay = 0;
                    }
                }
                if (callBack != null) {
                    callBack.onGetRecordStatus(second, strLen, delay);
                }
            }
        }

        @Override
        public void onCamera(final int result, final String msg) {
            handler.removeCallbacks(forceExitRunnable);
            if (callBack != null) {
                callBack.onCamera(result, msg);
            }
        }

        /**
         * Any recorder error ends the live session before it is reported.
         */
        @Override
        public void onError(final int result, final String msg) {
            handler.removeCallbacks(forceExitRunnable);
            DebugLog.log(toString() + "onError->" + result + ",.,," + msg);
            stopLive(true);
            if (callBack != null) {
                callBack.onRecordFailed(result, msg);
            }
        }

        @Override
        public void onEvent(Context context, int result, String info) {

        }

        @Override
        public void onRecordEvent(int result, String info) {

            handler.removeCallbacks(forceExitRunnable);
            // Code -23 also ends the session; every event is passed on as a status to callbacks
            // implementing ExtendedCallBack.
            if (result == -23) {
                stopLive(true);
            }
            if (callBack != null && callBack instanceof ExtendedCallBack) {
                ((ExtendedCallBack) callBack).onStatus(result, info);
            }
        }

        /**
         * Runs off the main thread; asks the anchor whether a repush is allowed before advancing
         * the retry state. anchor must be non-null, which onLiveRecordBegin checks before posting
         * it.
         */
        class NetworkCheckRunnable implements Runnable {
            @Override
            public void run() {
                boolean repush = anchor.canRepush();
                if (repush) {
                    ReconnectState.getRetryState();
                }
            }
        }

        class RepushRunnable implements Runnable {
            private int code;
            private String message;

            public RepushRunnable(int code, String message) {
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                // Ends the session and reports the saved failure only when a repush is allowed and
                // the retries are used up.
                if (anchor.canRepush() && ReconnectState.getRetryState() == -1) {
                    stopLive(true);
                    if (callBack != null) {
                        callBack.onRecordFailed(code, message);
                    }
                }

            }
        }

    }

    public boolean isLowBeautifyEnabled() {
        return getRecordConfig().isEnableLowBeautify();
    }

    /**
     * Beauty levels are kept as integers 0–100 and returned as 0.0–1.0.
     */
    public float getBrightenLevel() {
        return brightenLevel / 100f;
    }

    public float getSmoothLevel() {
        return smoothLevel / 100f;
    }

    public void setSmoothLevel(float level) {
        // Clamps to 0–1 and truncates to a whole percent, so 0.5 stores 50 and 1.7 stores 100.
        smoothLevel = (int) (Math.min(1, Math.max(0.0f, level)) * 100);

    }

    public void setRuddyLevel(float level) {
        ruddyLevel = (int) (Math.min(1, Math.max(0.0f, level)) * 100);

    }

    public float getRuddyLevel() {
        return ruddyLevel / 100f;
    }

    public void setOpacity(float level) {
        opacity = Math.min(1, Math.max(0.0f, level));

    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Ignored unless hardware mode is active, so software rendering keeps its brighten level at 0
     * unless it was set while in hardware mode.
     */
    public void setBrightenLevel(float level) {
        if (!isHardware()) {
            return;
        }
        brightenLevel = (int) (Math.min(1, Math.max(0.0f, level)) * 100);
    }

    /**
     * Packs the three levels into one int, one per byte: smooth in bits 0–7, brighten in bits
     * 8–15, ruddy in bits 16–23. With 50, 20, 30 this gives 50 | 5120 | 1966080 = 1971250.
     */
    public int getBeautyPacked() {
        return smoothLevel | brightenLevel << 8 | ruddyLevel << 16;
    }

    /**
     * Without a view, the answer follows the API level at which selectRecorder would build a
     * texture view; with a view, only a texture view counts.
     */
    private boolean isHardwareMode() {
        if (cameraView == null) {
            return CoreUtils.hasJELLY_BEAN_MR2();
        }
        if (cameraView instanceof CameraCoderTextureView) {
            return true;
        }
        return false;
    }

    public void stopQuietly() {
        stopRecord(true, false);
    }

    public boolean supportsTexture() {
        if (cameraView != null && cameraView instanceof CameraCoderTextureView) {
            return true;
        }
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    /**
     * Adds a player once; a duplicate or null is ignored. The array copy is rebuilt only when the
     * list changed.
     */
    public void addMediaPlayer(RdMediaPlayer player) {
        if (player == null) {
            return;
        }
        if (mediaPlayers == null) {
            mediaPlayers = new ArrayList<>();
        }
        if (!mediaPlayers.contains(player)) {
            mediaPlayers.add(player);
            updateMediaPlayers();
        }
    }

    public void removeMediaPlayer(RdMediaPlayer player) {
        if (player == null) {
            return;
        }
        if (mediaPlayers == null) {
            return;
        }
        if (mediaPlayers.contains(player)) {
            mediaPlayers.remove(player);
            updateMediaPlayers();
        }
    }

    /**
     * Replaces mediaPlayerArray with a new copy of the list and asks the view to bind the players.
     * A texture view is also nudged through onFaceDetected. getMediaPlayerArray returns this copy
     * until the next change.
     */
    private void updateMediaPlayers() {
        mediaPlayerArray = new RdMediaPlayer[mediaPlayers.size()];
        mediaPlayers.toArray(mediaPlayerArray);
        if (cameraView != null) {
            cameraView.bindPlayers();
        }
        if (cameraView != null && cameraView instanceof CameraCoderTextureView) {
            cameraView.onFaceDetected();
        }
    }

    public RdMediaPlayer[] getMediaPlayerArray() {
        return mediaPlayerArray;
    }

    public void setMixAudioEnabled(boolean mixAudioEnabled) {
        this.mixAudioEnabled = mixAudioEnabled;
        if (cameraView != null) {
            cameraView.enableMixAudio(this.mixAudioEnabled);
        }
    }

    public boolean isMixAudioEnabled() {
        return mixAudioEnabled;
    }

    /**
     * This is ignored unless mixAudioEnabled is on. The value is clamped to the range 0–100 before it is
     * stored and passed on.
     */
    public void setMixAudioVolume(int volume) {
        if (mixAudioEnabled) {
            mixAudioVolume = Math.min(100, Math.max(0, volume));
            if (cameraView != null) {
                cameraView.setMixAudioVolume(mixAudioVolume);
            }
        }
    }

    public int getMixAudioVolume() {
        return mixAudioVolume;
    }

    public IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    public IRecorderPreivewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    public void setPreviewCallBack(IRecorderPreivewCallBack previewCallBack) {
        this.previewCallBack = previewCallBack;
    }

    public void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        this.textureCallBack = textureCallBack;
    }

    public void setOsdAttached(boolean osdAttached) {
        this.osdAttached = osdAttached;
    }

    public int encryptVideo(String path) {
        return Recorder.apiRDVideoEncypt(path);
    }

    public int isEncryptedVideo(String path) {
        return Recorder.apiIsRDEncyptVideo(path);
    }

    /**
     * Replays a begin event through the receiver on the view's thread: kind 2 acts as a local
     * record begin, kind 1 as a live begin, and other kinds do nothing. It needs both a callback
     * and a view.
     */
    public void postRecordEvent(final int kind, final int arg, final String message) {
        if (callBack != null && cameraView != null) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    if (recorderReceiver == null) {
                        return;
                    }
                    if (kind == 2) {
                        recorderReceiver.onRecordBegin(null, arg, message);
                    } else if (kind == 1) {
                        recorderReceiver.onLiveRecordBegin(null, arg, message);
                    }
                }
            });
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    RectF previewRect = null;
    float[] faceRects = null;
    float zoomLevel = 0f;

    private void resetPreviewRect() {
        previewRect = null;
        zoomLevel = 0f;
    }

    /**
     * A null rect, or one with zero or negative width or height, clears the crop. Otherwise
     * previewRect holds left and top, with the width and height in its right and bottom slots. A
     * texture view's renderer is resumed either way so the change takes effect.
     */
    public void setPreviewRect(RectF rect) {
        if (rect == null || rect.width() <= 0.0f || rect.height() <= 0.0f) {
            previewRect = null;

        } else {
            previewRect = new RectF();
            previewRect.set(rect.left, rect.top, rect.width(), rect.height());
        }
        if (cameraView != null && cameraView instanceof CameraCoderTextureView) {
            ((CameraCoderTextureView) cameraView).resumeRenderer();
        }
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getMinExposureCompensation() {
        if (cameraView != null) {
            return cameraView.getMinExposureCompensation();
        }
        return 0;
    }

    public int getMaxExposureCompensation() {
        if (cameraView != null) {
            return cameraView.getMaxExposureCompensation();
        }
        return 0;
    }

    public boolean setCameraZoom(int value) {
        if (cameraView != null) {
            return cameraView.setZoom(value);
        }
        return false;
    }

    public int getExposureCompensation() {
        if (cameraView != null) {
            return cameraView.getExposureCompensation();
        }
        return 0;
    }

    /**
     * Flattens the rects into four floats each (left, top, right, bottom) in list order. Null or
     * empty rects leave zeros in their slots, and a null list clears the array. It always returns
     * true.
     */
    public boolean setFaceRects(ArrayList<RectF> rects) {
        if (rects != null) {
            int rectCount = rects.size();

            faceRects = new float[rectCount * 4];

            for (int i = 0; i < rectCount; i++) {
                RectF faceRect = rects.get(i);
                if (faceRect != null && !faceRect.isEmpty()) {
                    faceRects[i * 4 + 0] = faceRect.left;
                    faceRects[i * 4 + 1] = faceRect.top;
                    faceRects[i * 4 + 2] = faceRect.right;
                    faceRects[i * 4 + 3] = faceRect.bottom;
                }
            }
        } else {
            faceRects = null;
        }
        return true;
    }


    public boolean setPending(boolean pending) {
        this.pending = pending;
        return true;
    }

    /**
     * Switches to custom-source mode. Camera mode refuses with -202 and null. The first switch
     * from idle reports prepared with 1; this is in a finally block, so it fires even if the
     * source fails to construct. An existing source is reused.
     */
    public IRecorderSourceCustom getCustomSource(Context context) {
        if (recordMode != -1 && recordMode != 2) {
            notifyPrepared(-202, null);
            return null;
        }
        boolean needNotify = recordMode == -1;
        recordMode = 2;
        IRecorderSourceCustom iRecorderSourceCustom = null;
        try {
            if (customSource == null) {
                customSource = new CustomSource(context);
            }
            iRecorderSourceCustom = customSource;
        } finally {
            if (needNotify) {
                notifyPrepared(1, null);
            }
        }
        return iRecorderSourceCustom;
    }

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static RecorderCore2 getInstance() {
        if (instance == null) {
            instance = new RecorderCore2();
        }
        return instance;
    }

    /**
     * Returns null below Jelly Bean MR2.
     */
    public ICameraPreviewer createCameraPreviewer() {
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            return new CameraPreviewer();
        }
        return null;
    }

    public AudioFilter getAudioFilter() {
        return audioFilter;
    }

    public void setAudioFilter(AudioFilter audioFilter) {
        this.audioFilter = audioFilter;
        if (cameraView != null) {
            cameraView.setAudioFilter(this.audioFilter);
        }
    }

    /**
     * The index is stored even without a view; the result is the view's answer, or false without
     * one.
     */
    public boolean setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
        if (cameraView != null) {
            return cameraView.setFilterIndex(this.filterIndex);
        }
        return false;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public Map<String, String> getAssetPaths() {
        return assetPaths;
    }

    public String addAsset(Context context, String assetPath) {
        String id;
        InputStream inputStream = null;
        try {
            if (TextUtils.isEmpty(assetPath)) {
                return null;
            }

            if (!TextUtils.isEmpty(assetHashes.get(assetPath.hashCode()))) {
                return assetHashes.get(assetPath.hashCode());
            }
            if (assetPath.startsWith("asset://") && context != null) {
                String assetName;
                if (assetPath.startsWith("asset:///")) {
                    assetName = assetPath.replace("asset:///", "");
                } else {
                    assetName = assetPath.replace("asset://", "");
                }
                inputStream = context.getAssets().open(assetName);
            } else {
                inputStream = new FileInputStream(assetPath);
            }

            if (inputStream.available() <= 0) {
                return null;
            }
            // Ids start at the current asset count plus 111, as a string, skipping any id still in
            // use, so the first asset gets "111" and the second "112".
            id = String.valueOf(assetPaths.size() + 111);
            // For example, with ids 111 and 112 and 111 then removed, the size is 1, so the
            // candidate is 112, which is taken, and the loop gives 113.
            while (assetPaths.containsKey(id)) {
                id = String.valueOf(Integer.parseInt(id) + 1);
            }

            assetPaths.put(id, assetPath);
            assetHashes.put(assetPath.hashCode(), id);

            return id;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Removes the id and its hash entry; false for an empty or unknown id.
     */
    public boolean removeAsset(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        if (assetPaths.containsKey(id)) {
            String path = assetPaths.get(id);
            assetPaths.remove(id);
            if (!TextUtils.isEmpty(path)) {
                assetHashes.remove(path.hashCode());
            }
            return true;
        }
        return false;
    }

    public boolean clearAssets() {
        assetPaths.clear();
        assetHashes.clear();
        return true;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    /** Whether the device orientation is followed by the camera view. */
    boolean orientationListenerEnabled = true;
    /** Frames go through the app's texture and preview callbacks instead of the filters. */
    boolean externalProcessing = false;
    /** The offset of the crop target handed to the renderer. */
    float targetOffset = 0f;

    /** Whether the camera preview is running. */
    public boolean isPreviewing() {
        return cameraView != null && cameraView.previewActive;
    }
}
