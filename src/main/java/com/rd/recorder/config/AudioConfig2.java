package com.rd.recorder.config;

/**
 * Audio settings of the recorder: sample rate, channel count, bitrate and sample width.
 */
public class AudioConfig2 {
    private int sampleRate = 44100;
    private int channelCount = 1;
    private int audioBitrate = 128000;
    private int bitsPerSample = 16;

    public void setAudioEncodingParameters(int sampleRate, int channelCount, int audioBitrate) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioBitrate = audioBitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    /** The encoder's parameters: sample rate, channels, bitrate, bits per sample. */
    public int[] toParams() {
        return new int[]{sampleRate, channelCount, audioBitrate, bitsPerSample};
    }
}
