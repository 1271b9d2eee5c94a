/*
 * Holds the recorder's settings in one mutable object. applyConfig copies the app's RecorderConfig
 * into the video config, the audio config and the switches, and the setters change single values
 * afterwards. The video and audio configs are shared objects, so changes made through
 * getVideoConfig or getAudioConfig land in this config too. Later calls overwrite earlier ones, so
 * a setVideoSize after applyConfig replaces the size that applyConfig copied.
 */
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.config.AudioConfig2;
import com.rd.recorder.config.VideoConfig2;

/**
 * The recorder's working settings, taken from the app's RecorderConfig: the video and audio
 * configs and the camera, encoder and beautify switches.
 */
class RecordConfig {
    private VideoConfig2 videoConfig = new VideoConfig2();
    private AudioConfig2 audioConfig = new AudioConfig2();
    /**
     * These defaults stand until applyConfig or a setter changes them: hardware encoding on, key
     * frame time 1, and the front camera with mirroring on.
     */
    private boolean enableHW = true;
    private int keyFrameTime = 1;
    private boolean enableFront = true;
    private boolean enableFrontMirror = true;
    private boolean enableBeautify;
    private boolean enableLowBeautify;
    private boolean enableLowPreview;
    private boolean enableRecordingHint = true;
    private boolean toggleVideoStabilization;
    private boolean enableAutoFocus;
    private boolean enableAutoFocusRecording;
    private int exposureCompensation;
    private int beautifyLevel;
    /**
     * Starts as an empty string, and bufferTime as 0; this class has getters for both but no
     * setters.
     */
    private String sourceRTSPUrl = "";
    private int bufferTime = 0;

    void applyConfig(RecorderConfig config) {
        videoConfig.setPreviewSize(config.getVideoWidth(), config.getVideoHeight());
        videoConfig.setFrameRate(config.getVideoFrameRate());
        videoConfig.setBitrate(config.getVideoBitrate());
        // The key frame time goes both into the video config and into keyFrameTime below;
        // getKeyFrameTime reads the field, not the video config.
        videoConfig.setKeyFrameTime(config.getKeyFrameTime());
        audioConfig.setAudioEncodingParameters(config.getAudioSampleRate(), config.getAudioChannels(),
                config.getAudioBitrate());
        // Only these switches come from RecorderConfig. Exposure, beautify level, low beautify,
        // low preview, recording hint and stabilization keep their current values.
        enableHW = config.isEnableHW();
        keyFrameTime = config.getKeyFrameTime();
        enableFront = config.isEnableFront();
        enableFrontMirror = config.isEnableFrontMirror();
        enableBeautify = config.isEnableBeautify();
        enableAutoFocus = config.isEnableAutoFocus();
        enableAutoFocusRecording = config.isEnableAutoFocusRecording();
    }

    VideoConfig2 getVideoConfig() {
        return videoConfig;
    }

    void setVideoConfig(VideoConfig2 videoConfig) {
        // Replaces the object, so later applyConfig and setVideoSize calls write into the new
        // video config, not the old one.
        this.videoConfig = videoConfig;
    }

    /** CameraPreviewer's output size. */
    void setVideoSize(int width, int height) {
        // Writes into the current video config, overwriting the preview size that applyConfig took
        // from getVideoWidth and getVideoHeight.
        videoConfig.setPreviewSize(width, height);
    }

    AudioConfig2 getAudioConfig() {
        return audioConfig;
    }

    void setAudioEncodingParameters(int sampleRate, int channels, int bitrate) {
        audioConfig.setAudioEncodingParameters(sampleRate, channels, bitrate);
    }

    boolean isEnableHW() {
        return enableHW;
    }

    void setEnableHW(boolean enableHW) {
        this.enableHW = enableHW;
    }

    int getKeyFrameTime() {
        return keyFrameTime;
    }

    boolean isEnableFront() {
        return enableFront;
    }

    void setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
    }

    boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    void setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
    }

    boolean isEnableBeautify() {
        return enableBeautify;
    }

    void setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
    }

    boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    boolean isToggleVideoStabilization() {
        return toggleVideoStabilization;
    }

    boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    void setEnableAutoFocus(boolean enableAutoFocus) {
        this.enableAutoFocus = enableAutoFocus;
    }

    boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    void setEnableAutoFocusRecording(boolean enableAutoFocusRecording) {
        this.enableAutoFocusRecording = enableAutoFocusRecording;
    }

    int getExposureCompensation() {
        return exposureCompensation;
    }

    void setExposureCompensation(int exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
    }

    int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * Stores the level without checking its range; getBeautifyLevel returns it as given.
     */
    void setBeauitifyLevel(int level) {
        beautifyLevel = level;
    }

    String getSourceRTSPUrl() {
        return sourceRTSPUrl;
    }

    int getBufferTime() {
        return bufferTime;
    }
}
