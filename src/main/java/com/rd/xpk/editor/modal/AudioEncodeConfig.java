package com.rd.xpk.editor.modal;

import java.util.Locale;

/**
 * Slot layout: 0 sample rate, 1 channels, 2 quality, 3 mode, 4 bitrate, 5 bits per sample, 6 frame
 * size per buffer.
 */
public class AudioEncodeConfig
{
    private int configuration[];

    public AudioEncodeConfig()
    {
        configuration = new int[7];
        setDefaultConfiguration();
    }

    public AudioEncodeConfig(int ai[])
    {
        configuration = new int[7];
        // No defaults are applied. A shorter array leaves the remaining slots 0; more than 7
        // entries throws.
        System.arraycopy(ai, 0, configuration, 0, ai.length);
    }

    /**
     * Overload rather than an Object.equals override. It compares only sample rate, channels and
     * frame size.
     */
    public boolean equals(AudioEncodeConfig audioencodeconfig)
    {
        return getInSamplerate() == audioencodeconfig.getInSamplerate() && getNumChannels() == audioencodeconfig.getNumChannels() && getFrameSizePerBuffer() == audioencodeconfig.getFrameSizePerBuffer();
    }

    public int getBitPerSample()
    {
        return configuration[5];
    }

    public int getBitrate()
    {
        return configuration[4];
    }

    public int[] getConfiguration()
    {
        // Returns the live array, so writes to it change this config.
        return configuration;
    }

    public int getFrameSizePerBuffer()
    {
        return configuration[6];
    }

    public int getInSamplerate()
    {
        return configuration[0];
    }

    public int getMode()
    {
        return configuration[3];
    }

    public int getNumChannels()
    {
        return configuration[1];
    }

    public int getQuality()
    {
        return configuration[2];
    }

    public boolean isValid()
    {
        return getNumChannels() > 0 && getInSamplerate() > 0 && getBitrate() > 0;
    }

    public void setBitPerSample(int i)
    {
        configuration[5] = i;
    }

    public void setBitrate(int i)
    {
        configuration[4] = i;
    }

    public void setDefaultConfiguration()
    {
        setInSamplerate(44100);
        // 0x20000 is 131072.
        setBitrate(0x20000);
        setQuality(100);
        setNumChannels(2);
        setBitPerSample(16);
        setMode(0);
        setFrameSizePerBuffer(192);
    }

    public void setFrameSizePerBuffer(int i)
    {
        configuration[6] = i;
    }

    public void setInSamplerate(int i)
    {
        configuration[0] = i;
    }

    public void setInvalidConfig()
    {
        configuration[1] = 0;
        configuration[0] = 0;
        configuration[4] = 0;
    }

    public void setMode(int i)
    {
        configuration[3] = i;
    }

    public void setNumChannels(int i)
    {
        // Non-positive values are ignored; only setInvalidConfig zeroes the channel count.
        if (i > 0)
            configuration[1] = i;
    }

    public void setQuality(int i)
    {
        configuration[2] = i;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.getDefault(), "bitrate:%d,sample rate:%d,channels:%d", new Object[] {
            Integer.valueOf(getBitrate()), Integer.valueOf(getInSamplerate()), Integer.valueOf(getNumChannels())
        });
    }
}
