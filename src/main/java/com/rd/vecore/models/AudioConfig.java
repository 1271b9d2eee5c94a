package com.rd.vecore.models;

import com.rd.xpk.editor.modal.AudioEncodeConfig;

/**
 * Audio output settings; the calls forward to the one AudioEncodeConfig this object owns.
 */
public class AudioConfig {
    private final AudioEncodeConfig audioEncodeConfig = new AudioEncodeConfig();

    /**
     * 设置音频编码参数
     *
     * @param channels   声道数
     * @param sampleRate 采样率
     * @param bitrate    码率
     */
    public AudioConfig setAudioEncodingParameters(int channels, int sampleRate, int bitrate) {
        audioEncodeConfig.setNumChannels(channels);
        audioEncodeConfig.setInSamplerate(sampleRate);
        audioEncodeConfig.setBitrate(bitrate);
        return this;
    }

    /**
     * 获取音频编码信息
     */
    public AudioEncodeConfig getAudioConfiguration() {
        return audioEncodeConfig;
    }
}
