/*
 * Holds the app's recording settings with their defaults, read through getters. Only getters are
 * declared here, and each one returns its field unchanged.
 */
package com.rd.recorder.api;

/**
 * The app's recording settings: video size, frame rate, bitrate and key-frame interval, audio
 * parameters, hardware encoding, camera facing and mirroring, beautify and auto focus.
 */
public class RecorderConfig {
    /**
     * The default video is 1280 by 720, which is landscape, unlike the previewer's portrait
     * default.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int frameRate = 24;
    /**
     * 1500 * 1000 gives a default video bitrate of 1,500,000.
     */
    private int bitrate = 1500 * 1000;
    private int keyFrameTime = 1;
    /**
     * The default audio is 44100 Hz, one channel, at a bitrate of 128000.
     */
    private int audioSampleRate = 44100;
    private int audioChannels = 1;
    private int audioBitrate = 128000;
    /**
     * By default hardware encoding and the mirrored front camera are on, while beautify and both
     * auto-focus modes are off.
     */
    private boolean enableHW = true;
    private boolean enableFront = true;
    private boolean enableFrontMirror = true;
    private boolean enableBeautify = false;
    private boolean enableAutoFocus = false;
    private boolean enableAutoFocusRecording = false;

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * getVideoFrameRate and getVideoBitrate return the fields named frameRate and bitrate.
     */
    public int getVideoFrameRate() {
        return frameRate;
    }

    public int getVideoBitrate() {
        return bitrate;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }
}
