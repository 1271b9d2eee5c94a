/*
 * Holds an audio encoding setup in one seven-int array, and each getter and setter reads or writes
 * a fixed slot of it. The no-argument constructor fills in defaults. The array constructor copies
 * a caller's values. getConfiguration hands out the array itself, so writes to it change this
 * object. isValid checks exactly the three slots that setInvalidConfig zeroes.
 */
package com.rd.xpk.editor.modal;

import java.util.Locale;

public class AudioEncodeConfig
{
    /**
     * Slot layout: 0 input sample rate, 1 channel count, 2 quality, 3 mode, 4 bitrate, 5 bits per
     * sample, 6 frame size per buffer.
     */
    private int configuration[];

    public AudioEncodeConfig()
    {
        configuration = new int[7];
        setDefaultConfiguration();
    }

    public AudioEncodeConfig(int configuration[])
    {
        this.configuration = new int[7];
        // Copies only configuration.length entries. A shorter array leaves the remaining slots at
        // 0, a longer one than 7 throws ArrayIndexOutOfBoundsException, and null throws
        // NullPointerException.
        System.arraycopy(configuration, 0, this.configuration, 0, configuration.length);
    }

    public boolean equals(AudioEncodeConfig other)
    {
        // Compares only sample rate, channel count and frame size. Bitrate, quality, mode and bit
        // depth may differ and still count as equal.
        return getInSamplerate() == other.getInSamplerate() && getNumChannels() == other.getNumChannels() && getFrameSizePerBuffer() == other.getFrameSizePerBuffer();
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
        // Returns the backing array, not a copy.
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
        // All three values must be positive, so a config built from a short array, or one passed
        // through setInvalidConfig, reports false.
        return getNumChannels() > 0 && getInSamplerate() > 0 && getBitrate() > 0;
    }

    public void setBitPerSample(int bitPerSample)
    {
        configuration[5] = bitPerSample;
    }

    public void setBitrate(int bitrate)
    {
        configuration[4] = bitrate;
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

    public void setFrameSizePerBuffer(int frameSizePerBuffer)
    {
        configuration[6] = frameSizePerBuffer;
    }

    public void setInSamplerate(int inSamplerate)
    {
        configuration[0] = inSamplerate;
    }

    public void setInvalidConfig()
    {
        configuration[1] = 0;
        configuration[0] = 0;
        configuration[4] = 0;
    }

    public void setMode(int mode)
    {
        configuration[3] = mode;
    }

    public void setNumChannels(int numChannels)
    {
        // Non-positive counts are silently ignored, so only setInvalidConfig or the array
        // constructor can put 0 here.
        if (numChannels > 0)
            configuration[1] = numChannels;
    }

    public void setQuality(int quality)
    {
        configuration[2] = quality;
    }

    @Override
    public String toString()
    {
        // Uses the default locale, so digit characters can vary by device.
        return String.format(Locale.getDefault(), "bitrate:%d,sample rate:%d,channels:%d", new Object[] {
            Integer.valueOf(getBitrate()), Integer.valueOf(getInSamplerate()), Integer.valueOf(getNumChannels())
        });
    }
}
