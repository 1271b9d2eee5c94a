/*
 * Drives one native recording or streaming session per instance, addressed by recorderId, and
 * reports outcomes through broadcasts and an optional callback Handler. Most settings reach the
 * native layer through applyFeature with an int command and an int array, and the rest through
 * dedicated native methods. Callers on any thread queue start, stop and frame messages onto a
 * private HandlerThread, where startStream, stopRecord and the video encode calls run one after
 * another. The recording, starting, previewEnabled and stopRequested flags are mostly guarded by
 * synchronized(this), while video encoding and onFrame share the public lock object. A typical
 * order is configure (type, color space, audio and video configs, stream info), then startRecord,
 * then feed frames and audio, then requestStop, and finally release.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.RecorderStateException;
import com.rd.recorder.config.AudioConfig2;
import com.rd.recorder.config.VideoConfig2;
import com.rd.recorder.util.DebugLog;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * Implements Handler.Callback so that handleMessage runs each queued message on the RecorderThread
 * looper created in the constructor.
 */
class Recorder implements Handler.Callback {

    /**
     * Maps a native error number (first column) to the code reported to the app (second column)
     * and a message; findErrorInfo scans it in order and returns the first row whose errorNo
     * matches.
     */
    private static final RecorderErrorInfo[] ERROR_TABLE = {
            new RecorderErrorInfo(2, -8, "打开文件或连接服务器失败！"),
            new RecorderErrorInfo(3, -10, "推送直播数据失败！"),
            new RecorderErrorInfo(4, -11, "打开视频编码器失败！"),
            new RecorderErrorInfo(5, -12, "打开音频编码器失败！"),
            new RecorderErrorInfo(6, -13, "打开视频解码器失败！"),
            new RecorderErrorInfo(7, -14, "打开音频编码器失败！"),
            new RecorderErrorInfo(8, -15, "视频编码失败！"),
            new RecorderErrorInfo(9, -16, "音频编码失败！"),
            new RecorderErrorInfo(10, -17, "视频解码失败！"),
            new RecorderErrorInfo(11, -18, "音频编码失败！"),
            new RecorderErrorInfo(14, -19, "无效参数！"),
            new RecorderErrorInfo(10056, -201, "ImageReader颜色格式不匹配!"),
    };

    /**
     * Held by handleMessageVideo around each native video encode and by onFrame while it queues a
     * frame.
     */
    public final Object lock = new Object();
    /**
     * 0表示未设置，1直播，2录制
     */
    private int recordType = 0;
    private int recorderId = 0;
    /**
     * handler posts to this thread's looper; release sets both to null, and handleMessage drops
     * any message that arrives after that.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private Handler callbackHandler;
    private boolean previewEnabled;
    private boolean recording;
    /**
     * True from the moment startRecord queues a start until startStream finishes on the worker
     * thread.
     */
    private boolean starting;
    /**
     * True from requestStop until stopRecord has run, so repeated stop requests queue only one
     * stop message.
     */
    private boolean stopRequested;
    private long m_nNativeHandle;
    private Context context;
    /**
     * Clamped by setStreamInfo to the range minSpeed to maxSpeed and written into the type 2 start
     * string.
     */
    private double speed = 1;
    private String streamName = null;
    /**
     * Either ImageFormat.NV21 for byte-array frames or COLOR_SPACE_TEXTURES; setColorSpace rejects
     * anything else, and startStream passes the value to the native start call.
     */
    private int colorSpace = ImageFormat.NV21;

    /** 纹理输入的颜色空间 */
    public static final int COLOR_SPACE_TEXTURES = -1;

    private String streamKey = "";
    private boolean paused = false;
    private final double minSpeed = 0.1;
    /**
     * When true, startStream skips the native start and the audio setup, then immediately queues a
     * stop.
     */
    private boolean deferStart = false;
    private final double maxSpeed = 10d;
    private final int defaultTimeout = 10000;
    private int countdown = defaultTimeout;

    /**
     * Tells the native layer whether RecorderCore2 supports texture input (command 7 with 1 or 0)
     * before starting a dedicated looper thread named after the recorder id; the Handler uses this
     * object as its callback.
     */
    Recorder(Context context, int nRecorderId, Handler callbackHandler) {
        this.context = context;
        recorderId = nRecorderId;
        this.callbackHandler = callbackHandler;
        applyFeature(7, new int[]{RecorderCore2.getInstance().supportsTexture() ? 1 : 0});
        handlerThread = new HandlerThread("RecorderThread-" + nRecorderId);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * 设置录制格式
     */
    public void setRecordType(int type) {
        this.recordType = type;
    }

    /**
     * Sends command 8, drops pending frame messages and ends the worker thread. Clearing
     * callbackHandler turns notifyResult into a no-op from then on.
     */
    public void release() {
        applyFeature(8, null);
        if (handler != null) {
            handler.removeMessages(MSG_WHAT_PREVIEW_FRAME);
            handler.removeMessages(MSG_WHAT_VIDEO_FRAME_TIMESTAMP);
            handler = null;
        }
        if (handlerThread != null) {
            // quitSafely, available from API 18, still delivers messages already due, while quit
            // discards all pending ones.
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        callbackHandler = null;
    }

    public int getImageReaderFormat() {
        return DeviceSupportUtils.getImageReaderFormat();
    }

    public int getColorSpace() {
        return colorSpace;
    }

    public void setColorSpace(int val) {
        // -1 equals COLOR_SPACE_TEXTURES and is accepted only when SDK_INT is 18 or higher;
        // otherwise only NV21 passes. Example: -1 on API 17 throws InvalidParameterException.
        boolean textureColorSpace = (val == -1) && Build.VERSION.SDK_INT >= 18;
        if (val != ImageFormat.NV21 && !textureColorSpace) {
            throw new InvalidParameterException("颜色空间不支持");
        }
        this.colorSpace = val;
    }

    /**
     * Works only in texture color space when CoreUtils.hasJELLY_BEAN_MR2() holds. It passes the
     * EGL context handle to initializeTransmit and treats a non-negative result as success for
     * isInitialized; in any other case it returns false without touching transmitInitialized.
     */
    public boolean initTransmit(EGLContext eglContext) {
        if (getColorSpace() == COLOR_SPACE_TEXTURES
                && CoreUtils.hasJELLY_BEAN_MR2()) {
            // getNativeHandle returns a long; the older int-sized getHandle is used when
            // CoreUtils.hasL() is false.
            long value = CoreUtils.hasL() ? eglContext.getNativeHandle() : eglContext.getHandle();
            int errcode = this.initializeTransmit(value);
            transmitInitialized = errcode >= 0;
            return transmitInitialized;
        }
        return false;
    }

    private native int initializeTransmit(long value);

    public void setResolution(int nWidth, int nHeight) {
        applyFeature(11, new int[]{nWidth, nHeight});
    }

    /**
     * Both camera calls report success when the native command returns zero or more.
     */
    public boolean startCamera() {
        return applyFeature(12, null) >= 0;
    }

    public boolean releaseCamera() {
        return applyFeature(13, null) >= 0;
    }

    public void resetEncoder() {
        applyFeature(14, null);
    }

    private void setRecording(boolean flag) {
        synchronized (this) {
            recording = flag;
        }
    }

    public boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    public void setPreviewEnabled(boolean val) {
        synchronized (this) {
            previewEnabled = val;
        }
    }

    public boolean isPreviewEnabled() {
        synchronized (this) {
            return previewEnabled;
        }
    }

    public boolean isStarting() {
        synchronized (this) {
            return starting;
        }
    }

    public void setStarting(boolean val) {
        starting = val;
    }

    public void setDeferStart(boolean val) {
        this.deferStart = val;
    }

    /**
     * Converts a percentage into a factor, e.g. 50 becomes 0.5 and 100 becomes 1.0.
     */
    public void setMixAudioVolume(int val) {
        setMixAudioFactor(val / 100d);
    }

    private native void setMixAudioFactor(double val);

    /**
     * Sends the current RecorderCore2 bitrate; startStream calls this right after the native
     * start.
     */
    private int applyStreamConfig() {
        return applyFeature(9,
                new int[]{RecorderCore2.getInstance().getBitrate()});
    }

    public void setFeatureFlag(boolean useSoftDecoder) {
        applyFeature(6, new int[]{useSoftDecoder ? 1 : 0});
    }

    /**
     * A non-zero result from command 3 is only logged. The front-mirror flag from the record
     * config is sent even when videoConfig is null.
     */
    public void setVideoConfig(VideoConfig2 videoConfig) {
        if (videoConfig != null && applyFeature(3,
                videoConfig.toParams()) != 0) {
            LogUtil.e(Recorder.class.getSimpleName(), "配置了无效视频参数！");
        }
        applyFeature(10, new int[]{
                RecorderCore2.getInstance().getRecordConfig().isEnableFrontMirror() ? 1 : 0});

    }

    /**
     * As in setVideoConfig, a rejected config is logged, not thrown.
     */
    public void setAudioConfig(AudioConfig2 audioConfig2) {
        if (audioConfig2 != null && applyFeature(2,
                audioConfig2.toParams()) != 0) {
            LogUtil.e(Recorder.class.getSimpleName(), "配置了无效音频参数！");
        }
    }

    public void setFeatureValue(int val) {
        applyFeature(5, new int[]{val});

    }

    /**
     * Clamps speed: 20 becomes 10, 0.05 becomes 0.1, and 1.5 stays 1.5. The values are only stored
     * here and are read when startRecord builds its start string.
     */
    public void setStreamInfo(String rtmpUrl, String streamKey, double speed) {
        this.streamName = rtmpUrl;
        this.streamKey = streamKey;
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
    }

    /**
     * Builds a pipe-separated start string from recordType and queues it, replacing any start
     * message not yet handled; the real start happens later in startStream on the worker thread.
     * It throws code -4 while recording and -1 when recordType is neither 1 nor 2.
     */
    public void startRecord() throws RecorderStateException {
        synchronized (this) {
            if (isRecording()) {
                throw new RecorderStateException(-4, "录制进行中...");
            }
            synchronized (this) {
                //拼接推流地址
                if (recordType == 2) {
                    // Locale.US keeps a decimal point in %f. For recorderId 3 and speed 1 this
                    // gives "3|<source>|<name>|0|<key>|1.000000", with a literal 0 in the fourth
                    // field.
                    String url = String.format(Locale.US, "%d|%s|%s|0|%s|%f",
                            recorderId,
                            RecorderCore2.getInstance().getRecordConfig().getSourceRTSPUrl(), streamName, streamKey, speed);
                    starting = true;
                    handler.removeMessages(MSG_WHAT_START_RECORD);
                    handler.obtainMessage(MSG_WHAT_START_RECORD, url).sendToTarget();
                } else if (recordType == 1) {
                    // The type 1 form has four fields, the last being the buffer time from the
                    // record config turned into text.
                    String url = String.format(Locale.US, "%d|%s|%s|%s",
                            recorderId,
                            RecorderCore2.getInstance().getRecordConfig().getSourceRTSPUrl(),
                            streamName,
                            RecorderCore2.getInstance().getRecordConfig().getBufferTime() + "");
                    starting = true;
                    handler.removeMessages(MSG_WHAT_START_RECORD);
                    handler.obtainMessage(MSG_WHAT_START_RECORD, url).sendToTarget();
                } else {
                    starting = false;
                    DebugLog.log(this.toString() + "Start record  failed,wrong recording type");
                    throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");

                }
            }
        }
    }

    public native int setAudioFilter(int val);

    public native int setAudioNsLevel(int val);

    public native void enableMixAudio(boolean val);

    public native int setAudioDiscardTime(int val);

    private native void setCustomData(Bitmap watermarkBitmap,byte[] secretKey);
    /**
     * 开始
     */
    private void startStream(String streamUrls) {
        int nStartTransmitResult = 0;
        try {
            if (!deferStart) {
                nStartTransmitResult = startStreamTransmission(streamUrls, getColorSpace(), 0, RecorderCore2.getInstance().getMediaPlayerArray(), getImageReaderFormat());
                applyStreamConfig();

                AudioFilter audioFilter = RecorderCore2.getInstance().getAudioFilter();
                if (audioFilter != null) {
                    setAudioFilter(audioFilter.ordinal());
                }

                int noiseSuppressionLevel = RecorderCore2.getInstance().getFilterIndex();
                if (noiseSuppressionLevel > 0) {
                    setAudioNsLevel(noiseSuppressionLevel);
                }
                boolean enableMix = RecorderCore2.getInstance().isMixAudioEnabled();
                enableMixAudio(RecorderCore2.getInstance().isMixAudioEnabled());
                if (enableMix) {
                    setMixAudioVolume(RecorderCore2.getInstance().getMixAudioVolume());
                }


            }
        } catch (Exception e) {
            LogUtil.i(toString(), "onStartRecordException" + e.getMessage());
            DebugLog.log(this.toString() + "onStartRecord:Exception：ex-" + e.toString());
            e.printStackTrace();
            e.getMessage();
        }
        // A non-zero result goes through findErrorInfo; with no match, type 1 reports -8 and other
        // types report the raw code. Example: raw -393218 (errorLine 6, errorNo 2) gives -8 with
        // the table message, and raw -5 with type 1 gives -8 with an empty message. The code goes
        // both to the callback Handler and to a broadcast with "result" and "result_info".
        if (nStartTransmitResult != 0) {
            int nErrCode = nStartTransmitResult;
            String errStr = "";
            RecorderErrorInfo errorInfo = findErrorInfo(nStartTransmitResult);
            if (errorInfo != null) {
                errStr = errorInfo.message;
                nErrCode = errorInfo.appResult;
                DebugLog.log(this.toString() + "//11-onStartRecord:" + nErrCode + "-" + errStr);
            } else if (recordType == 1) {
                nErrCode = -8;
            }
            DebugLog.log(this.toString() + "onStartRecord:" + nErrCode);
            synchronized (this) {
                starting = false;
            }
            DebugLog.log(this.toString() + "onStartRecord:" + starting);
            notifyResult(nErrCode);
            context.sendBroadcast(ActionIntents.createIntent(recorderId, recordType).putExtra("result", nErrCode).putExtra("result_info", errStr));
        } else {
            // Zero means success; setting recording lets onPreviewFrame and onFrame start queueing
            // frames.
            setRecording(true);
        }
        synchronized (this) {
            starting = false;
        }

        // With deferStart nothing was started, yet recording is now true, so requestStop(false)
        // queues a stop whose stopRecord calls the native stop without sending the finish
        // broadcast.
        if (deferStart) {
            requestStop(false);
        }
    }

    /**
     * 发送结束录制消息
     */
    boolean requestStop(boolean accurat) {
        synchronized (this) {
            if (stopRequested)
                return false;
            stopRequested = true;
            if (handler != null) {
                handler.removeMessages(MSG_WHAT_OVERTIME_STOP);
                handler.removeMessages(MSG_WHAT_STOP_RECORD);
                handler.obtainMessage(MSG_WHAT_STOP_RECORD, !accurat ? 1 : 0, !accurat ? 1 : 0)
                        .sendToTarget();
            }

            return true;
        }
    }

    /**
     * Runs on the worker thread. When not recording it only clears stopRequested; otherwise it
     * drops queued frames, stops native transmission, clears recording and, unless overtimeStop is
     * set, broadcasts a finish intent.
     */
    protected void stopRecord(boolean overtimeStop) {
        synchronized (this) {
            if (!recording) {
                stopRequested = false;
                return;
            }
        }
        int nStopTransmitResult = 0;
        String kei = "";
        handler.removeMessages(MSG_WHAT_VIDEO_FRAME_TIMESTAMP);
        handler.removeMessages(MSG_WHAT_PREVIEW_FRAME);
        nStopTransmitResult = stopStreamTransmission(RecorderCore2.getInstance().getMediaPlayerArray());
        setRecording(false);
        if (!overtimeStop) {
            //结束直播或者结束录制

            int nErrCode = 4;
            if (nStopTransmitResult < 0) {
                RecorderErrorInfo pErrorInfo = findErrorInfo(nStopTransmitResult);
                if (pErrorInfo != null) {
                    kei = pErrorInfo.message;
                    nErrCode = pErrorInfo.appResult;
                } else {
                    nErrCode = -1;
                }
            } else if (nStopTransmitResult != 1) {
                nErrCode = 1;
            }
            Intent finishIntent = ActionIntents.createIntent(recorderId, recordType, nErrCode, kei);
            context.sendBroadcast(finishIntent);
        }

        starting = false;
        synchronized (this) {
            stopRequested = false;
        }

    }

    /**
     * Acts only while preview is enabled and recording. It hands the bytes to native, then keeps
     * at most one preview message queued, so a burst of frames collapses into a single pending
     * encode message.
     */
    public void onPreviewFrame(byte[] data) {
        synchronized (this) {
            if (previewEnabled && recording && handler != null) {
                setCameraPreviewData(data);
                handler.removeMessages(MSG_WHAT_PREVIEW_FRAME);
                handler.sendEmptyMessage(MSG_WHAT_PREVIEW_FRAME);

            }

        }
    }

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * Returns -1 unchanged unless recording; otherwise drops a pending preview message, marks
     * paused and returns the native pause result.
     */
    public int pauseRecord() {
        if (!isRecording())
            return -1;
        handler.removeMessages(MSG_WHAT_PREVIEW_FRAME);
        paused = true;
        return pauseStreamTransmission(RecorderCore2.getInstance().getMediaPlayerArray());
    }

    /**
     * Returns -1 unless paused, and clears the flag before the native resume.
     */
    public int resumeRecord() {
        if (!isPaused())
            return -1;
        paused = false;
        return continueStreamTransmission(RecorderCore2.getInstance().getMediaPlayerArray());
    }


    public static native int apiRDVideoEncypt(String filePath);

    public static native int apiIsRDEncyptVideo(String filePath);

    private native int applyFeature(int command, int[] values);

    public native int pauseStreamTransmission(RdMediaPlayer[] mPlayMusic);

    public native int continueStreamTransmission(RdMediaPlayer[] mPlayMusic);

    private native void setCameraPreviewData(byte[] data);

    public native int setAudioMute(boolean val);

    private static final int MSG_WHAT_START_RECORD = 5;
    private static final int MSG_WHAT_STOP_RECORD = 6;
    private static final int MSG_WHAT_PREVIEW_FRAME = 4;
    private static final int MSG_WHAT_VIDEO_FRAME_TIMESTAMP = 7;
    private static final int MSG_WHAT_OVERTIME_STOP = 9;

    /**
     * Skips the work if recording ended before the message ran. Timestamp messages take the
     * texture encode path, with or without FaceState data, and preview messages take the byte path
     * fed by onPreviewFrame. Every result computed here goes through handleEncodeResult.
     */
    private void handleMessageVideo(Message msg) {
        if (!isRecording()) {
            return;
        }
        int encodeResult = -2;
        synchronized (lock) {
            if (msg.what == MSG_WHAT_VIDEO_FRAME_TIMESTAMP) {
                // Rebuilds the 64-bit timestamp from two int halves; masking arg2 keeps a negative
                // low half from sign-extending over the high bits. Example: 0x180000000 arrives as
                // arg1 1 and arg2 -2147483648, and the mask restores 0x80000000.
                long timestamp = ((((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL));
                FaceState data = (FaceState) msg.obj;
                // Without FaceState, it passes null arrays, zero angle, counts and beauty value,
                // and no renderer.
                if (data == null) {
                    encodeResult = videoTextureEncodeAndTransmit(timestamp, RecorderCore2.getInstance().isPreviewing(), null, null, 0, null, 0, 0, 0,
                            null, RecorderCore2.getInstance().pending, RecorderCore2.getInstance().getOpacity());
                } else {
                    encodeResult = videoTextureEncodeAndTransmit(timestamp, RecorderCore2.getInstance().isPreviewing(), data.textureIds, data.previewTextureIds,
                            data.ratio, data.points, RecorderCore2.getInstance().getBeautyPacked(), data.frameIndex, data.lastPosition, data.renderer,
                            RecorderCore2.getInstance().pending, RecorderCore2.getInstance().getOpacity());
                }
            } else {
                encodeResult = videoEncodeAndTransmit();
            }

        }

        handleEncodeResult(encodeResult);

    }

    /**
     * 屏幕帧回调，通知视频编码-继而保存或推流
     */
    public void onFrame(long timeStamp, FaceState faceState) {
        synchronized (lock) {
            if (recording && handler != null) {
                //触发帧回调后，通知开始编码
                handler.removeMessages(MSG_WHAT_VIDEO_FRAME_TIMESTAMP);
                handler.obtainMessage(MSG_WHAT_VIDEO_FRAME_TIMESTAMP, (int) (timeStamp >> 32), (int) timeStamp, faceState).sendToTarget();
            }
        }
    }

    /**
     * A non-positive result is a failure and ends the recording, while a positive one posts
     * uploaded time and fps for types 1 and 2. On failure, a table match gives its appResult;
     * otherwise type 1 gives -10, type 2 gives -1 and any other type keeps the raw value, with 0
     * turned into -1. Example: 0 with type 0 matches no row and reports -1.
     */
    private void handleEncodeResult(int encodeResult) {
        int nErrCode = encodeResult;
        String errorInfo = "";
        if (encodeResult <= 0) {
            DebugLog.log("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + encodeResult);
            RecorderErrorInfo knownError = findErrorInfo(encodeResult);
            if (knownError != null) {
                errorInfo = knownError.message;
                nErrCode = knownError.appResult;
                DebugLog.log("handleVideoEncodeOrNotify->" + nErrCode + "---kei" + knownError.message);
            } else {
                if (recordType == 1) {
                    nErrCode = -10;
                    errorInfo = "推送直播数据失败！";
                } else if (recordType == 2) {
                    errorInfo = "本地录制失败！";
                    nErrCode = -1;
                }
                DebugLog.log("handleVideoEncodeOrNotify-live>" + nErrCode + "---kei" + errorInfo);
            }

            if (nErrCode == 0) {
                nErrCode = -1;
            }

            // overtimeStop true keeps stopRecord from broadcasting, so the only broadcast is the
            // one below, carrying the failure code.
            stopRecord(true);

            notifyResult(nErrCode);

            Intent finishIntent = ActionIntents.createIntent(recorderId, recordType);
            finishIntent.putExtra("result", nErrCode);
            finishIntent.putExtra("result_info", errorInfo);
            context.sendBroadcast(finishIntent);

        } else {
            if (recordType == 1 || recordType == 2) {
                RecorderCore2.getInstance().postRecordStatus(getRecordUploadedTime(), getRecordFps());
            }


        }
    }

    /**
     * 音频编码
     */
    public int encodeAudioBytes(byte[] pcmBytes) {
        return nativeAudioBytesEncodeAndTransmit(0, pcmBytes, 1f, 0, 0);
    }

    /**
     * 音频混音编码
     */
    public int encodeAudioBytes(int micGain, byte[] pcmBytes, float micVolume, int musicPcmOffset, int musicGain) {
        if (micGain > 0) {
            return nativeAudioBytesEncodeAndTransmit(micGain, pcmBytes, micVolume, musicPcmOffset, musicGain);
        }
        return -1;
    }

    private native int nativeAudioBytesEncodeAndTransmit(int micGain, byte[] pcmBytes, float micVolume, int musicPcmOffset, int musicGain);

    public native int audioEncodeAndTransmit(short[] nData, int nSize);

    private native int setCountdownTime(long value);

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (handler != null)
                switch (msg.what) {
                    case MSG_WHAT_START_RECORD:
                        startStream(String.valueOf(msg.obj));
                        break;
                    case MSG_WHAT_STOP_RECORD:
                        DebugLog.log("handleMessage->MSG_WHAT_STOP_RECORD6");
                        // arg1 comes from requestStop, where 1 means the stop skips the finish
                        // broadcast.
                        stopRecord(msg.arg1 == 1);
                        break;
                    case MSG_WHAT_PREVIEW_FRAME:
                    case MSG_WHAT_VIDEO_FRAME_TIMESTAMP:
                        handleMessageVideo(msg);
                        break;
                    // Each tick posts status through handleEncodeResult(1) and schedules the next
                    // one 20 ms later while recording; requestStop removes a pending tick.
                    case MSG_WHAT_OVERTIME_STOP:
                        DebugLog.log("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                        this.handleEncodeResult(1);
                        handler.removeMessages(MSG_WHAT_OVERTIME_STOP);
                        if (isRecording()) {
                            Message nextMsg = handler.obtainMessage(MSG_WHAT_OVERTIME_STOP);
                            handler.sendMessageDelayed(nextMsg, 20);
                        }
                        break;
                    default:
                        DebugLog.log(this.toString() + "handleMessage-default" + msg.what);
                        break;
                }

        } catch (Exception e) {
            DebugLog.log(this.toString() + "Check handler" + msg.what + ',' + e.getMessage());
        }
        return true;
    }

    private native int videoEncodeAndTransmit();

    private native int videoTextureEncodeAndTransmit(long nTimeStamp,
                                                     boolean onPreview,
                                                     int[] nTextureIDs,
                                                     int[] nPreviewTextureIDs,
                                                     double angle,
                                                     float[] points,
                                                     int nBeautyPacked,
                                                     int frameIndex,
                                                     int lastPosition,
                                                     GL2Renderer renderer,
                                                     boolean enableOsd,
                                                     float osdValue);

    private native int startStreamTransmission(String streamUrls, int nColorSpace, long user_data,
                                               RdMediaPlayer[] mPlayMusic, int rgba8888);

    public native void onBind(RdMediaPlayer[] mPlayMusic);

    private native int stopStreamTransmission(RdMediaPlayer[] mPlayMusic);

    public native int uninitializeTransmit();


    public native int updateOSD(Bitmap osdBitmap, float x, float y, float degrees, float scale);


    /**
     * Sends what 1 with recordType in arg1 and the code in arg2.
     */
    private void notifyResult(int nErrCode) {
        if (callbackHandler != null) {
            callbackHandler.obtainMessage(1, recordType, nErrCode)
                    .sendToTarget();
        }
    }

    private native int getRecordUploadedTime();

    private native int getRecordFps();

    /**
     * Native codes below -65535 pack a source line in the upper bits and an error number in the
     * low 16 bits of the negated value. For example, -327684 negates to 327684, giving errorLine 5
     * and errorNo 4, which maps to appResult -11. Any code from -65535 upward leaves errorNo at 0
     * and gives null. Another unmatched code yields an entry with an empty message and both codes
     * set to -errorNo.
     */
    public static RecorderErrorInfo findErrorInfo(int errorCode) {
        int errorNo = 0;
        int errorLine = 0;
        if (errorCode < (-65535)) {
            errorCode = -errorCode;
            errorLine = errorCode >> 16;
            errorNo = errorCode & 0x0000ffff;
        }

        for (int i = 0; i < ERROR_TABLE.length; i++) {

            if (ERROR_TABLE[i].errorNo == errorNo) {
                LogUtil.e(Recorder.class.getSimpleName(), String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, ERROR_TABLE[i].errorNo, ERROR_TABLE[i].appResult));

                return ERROR_TABLE[i];
            }
        }
        return errorNo == 0 ? null : new RecorderErrorInfo(-errorNo, -errorNo, "", errorLine);
    }


    /**
     * transmitInitialized is set only by initTransmit; audioCapturing and audioReady are set
     * through their setters and only combined in isSaveEnabled.
     */
    private boolean transmitInitialized;
    private boolean audioCapturing;
    private boolean audioReady;

    public int getRecordType() {
        return recordType;
    }

    /** Whether initTransmit set up texture input. */
    public boolean isInitialized() {
        return transmitInitialized;
    }

    /** A stop was asked for and has not run yet. */
    public boolean isStopping() {
        synchronized (this) {
            return stopRequested;
        }
    }

    /** The rotation of the recorded picture in degrees. */
    public void setRotation(int degrees) {
        applyFeature(4, new int[]{degrees});
    }

    /** Hardware (true) or software encoding. */
    public void setEnableHW(boolean enable) {
        applyFeature(1, new int[]{enable ? 1 : 0});
    }

    public void setAudioCapturing(boolean capturing) {
        audioCapturing = capturing;
    }

    public void setAudioReady(boolean ready) {
        audioReady = ready;
    }

    /** Video frames are saved once audio flows, or at once when no audio is captured. */
    public boolean isSaveEnabled() {
        return audioReady || !audioCapturing;
    }

    /** The view is paused: a running recording is stopped. */
    public void onPause() {
        // A recording that is still starting is stopped too; requestStop(true) makes stopRecord
        // send the finish broadcast.
        if (isRecording() || isStarting()) {
            requestStop(true);
        }
    }
}
