/*
 * Holds every video export setting in a single 25-slot int array, and all accessors share its
 * fixed index layout. getConfiguration hands out that same array, not a copy. An instance starts
 * either from setDefaultConfiguration or from a copied array, and quality profiles apply their own
 * values on top of the defaults. Slot 12 packs the hardware-encoder switch into bit 0 and the
 * encoder type into the higher bits. correctConfiguration caps size, bit rate and frame rate
 * against the fixed limits below.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Color;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.xpk.editor.utils.EditorUtils;

/**
 * 媒体编辑配置信息
 */
public class VideoEncodeConfig {
    public static final int CODER_TYPE_H264 = 0;
    public static final int CODER_TYPE_MPEG4_VISUAL = 1;
    public static final int CODER_TYPE_H265 = 2;
    //低品质
    public static final int PROFILE_LOW_QUALITY = 0;
    //中品质
    public static final int PROFILE_MEDIUM_QUALITY = 1;
    //高品质
    public static final int PROFILE_HIGH_QUALITY = 2;
    /**
     * 最大分辨率纬度
     */
    private final int maxDimension = 480;
    /**
     * 524,288, the bit-rate ceiling used by correctConfiguration.
     */
    private final int maxBitRate = 512 * 1024;
    private final int maxFrameRate = 30;
    /**
     * 编码参数信息数组,长度25个
     */
    private int[] values;

    public VideoEncodeConfig() {
        values = new int[25];
        setDefaultConfiguration();
    }

    /**
     * Copies src without applying defaults; a source longer than 25 makes System.arraycopy throw.
     */
    public VideoEncodeConfig(int[] src) {
        values = new int[25];
        System.arraycopy(src, 0, values, 0, src.length);
    }

    private void setBaseSize(int w, int h) {
        values[1] = w;
        values[2] = h;
    }

    public void calcMaxInputBufferSize(int defaultSize) {
        int wh = getVideoWidth() * getVideoHeight();
        // For 640x360 the buffer size is 230400 * 3 / 4 = 172800; a zero or negative area uses
        // defaultSize.
        if (wh > 0) {
            setVideoMaxInputBufferSize((wh * 3) / 4);
        } else {
            setVideoMaxInputBufferSize(defaultSize);
        }
    }


    public static VideoEncodeConfig getProfileConfig(int profile, boolean sixteenNine) {
        VideoEncodeConfig config = new VideoEncodeConfig();
        // The defaults are applied a second time here; an unknown profile keeps them as they are,
        // while known profiles override bit rate, frame rate and all three sizes.
        config.setDefaultConfiguration();
        if (profile == PROFILE_LOW_QUALITY) {
            config.setVideoEncodingBitRate(512 * 1024);
            config.setVideoFrameRate(24);
            config.setVideoSize(320, 240);
            config.setPreviewVideoSize(320, 240);
            config.setBaseSize(320, 240);
        } else if (profile == PROFILE_MEDIUM_QUALITY) {
            config.setVideoEncodingBitRate(512 * 1024);
            config.setVideoFrameRate(24);
            config.setVideoSize(480, sixteenNine ? 320 : 360);
            config.setPreviewVideoSize(480, sixteenNine ? 320 : 360);
            config.setBaseSize(480, sixteenNine ? 320 : 360);
        } else if (profile == PROFILE_HIGH_QUALITY) {
            config.setVideoEncodingBitRate(2048 * 1024);
            config.setVideoFrameRate(30);
            config.setVideoSize(640, 480);
            config.setPreviewVideoSize(640, 480);
            config.setBaseSize(640, 480);
        }
        return config;
    }


    public boolean HWDecoderEnabled() {
        return (values[13] == 1);
    }

    public boolean HWEncoderEnabled() {
        return ((values[12] & 0x01) == 1);
    }

    public void correctConfiguration() {
        // Preview size wins when positive; otherwise the video size is used.
        int w = values[7] > 0 ? values[7] : values[5];
        int h = values[8] > 0 ? values[8] : values[6];
        int maxValue = Math.max(w, h);
        if (maxValue > maxDimension) {
            float ratio = w * 1.0f / h;
            // The longer side becomes 480 and the other keeps the ratio, rounded up to even:
            // 1280x720 gives 480x270, and 720x1280 gives 270x480. Both video and preview sizes are
            // then overwritten.
            if (w >= h) {
                w = maxDimension;
                h = Math.round(maxDimension / ratio);
                if (h % 2 > 0) {
                    h++;
                }
            } else {
                w = Math.round(ratio * maxDimension);
                if (w % 2 > 0) {
                    w++;
                }
                h = maxDimension;
            }
            values[7] = values[5] = w;
            values[8] = values[6] = h;
        }

        if (getVideoEncodingBitRate() > maxBitRate) {
            setVideoEncodingBitRate(maxBitRate);
        }
        if (getVideoFrameRate() > maxFrameRate) {
            setVideoFrameRate(maxFrameRate);
        }
    }

    public void enableHWDecoder(boolean enabled) {
        values[13] = enabled ? 1 : 0;
    }

    public void enableHWEncoder(boolean enabled) {
        // 最低位为硬编码开关,其余位为编码器类型
        values[12] = (enabled ? 1 : 0) | (getEncoderType() << 1);
    }

    public void enablePreprocess(boolean enabled) {
        values[20] = enabled ? 1 : 0;
    }

    /**
     * Overloads rather than overrides Object.equals, and compares only width, height, frame rate
     * and rotation.
     */
    public boolean equals(VideoEncodeConfig config) {

        return getVideoWidth() == config.getVideoWidth()
                && getVideoHeight() == config.getVideoHeight()
                && getVideoFrameRate() == config.getVideoFrameRate()
                && getVideoRotate() == config.getVideoRotate();
    }

    /**
     * 获取背景默认颜色
     */
    public int getBackgroundColor() {
        return values[19];
    }

    public int[] getConfiguration() {
        return values;
    }

    public int getEncoderType() {
        return values[12] >> 1;
    }

    /**
     * 获取质量影响编码器bitrate
     */
    public int getExportQuality() {
        return values[18];
    }

    /**
     * I帧时间
     */
    public int getKeyFrameTime() {
        return values[16];
    }

    public boolean getPreprocessEnabled() {
        return (values[20] == 1);
    }

    /**
     * 渲染的预览尺寸比例
     */
    public float getPreviewAspectRatio() {
        int w = values[7];
        int h = values[8];
        // Returns 0 instead of dividing when the preview height is 0.
        return (h == 0) ? 0.0f : (w * 1.0f) / (h * 1.0f);
    }

    public int getVideoEncodingBitRate() {
        return values[3];
    }

    public int getVideoFrameRate() {
        return values[4];
    }

    public int getVideoHeight() {
        return values[6];
    }

    public int getVideoRotate() {
        return values[9];
    }

    public int getVideoWidth() {
        return values[5];
    }

    public boolean hasAudio() {
        return (values[11] == 1);
    }

    public boolean isOptimizeForNet() {
        return (values[17] == 1);

    }

    /**
     * 设置默认背景颜色
     */
    public void setBackgroundColor(int backgroundColor) {
        values[19] = backgroundColor;
    }

    public void setDefaultConfiguration() {
        setVideoEncodingBitRate(1024 * 1024);
        setVideoFrameRate(15);
        setVideoSize(640, 360);
        setPreviewVideoSize(640, 360);
        setBaseSize(640, 360);
        setKeyFrameTime(1);
        // enableHWEncoder runs on a slot 12 that is still 0 in a fresh instance, so the encoder
        // type stays 0, which is H264.
        if (EditorUtils.hasJellyBeanMR2()) {
            // 18 以上采用30帧
            setVideoFrameRate(30);
            enableHWDecoder(true);
            enableHWEncoder(true);
            setVideoEncodingBitRate(4000000);
        }

        setBackgroundColor(Color.BLACK);
        enablePreprocess(true);
    }

    /**
     * 设置时长
     */
    public void setDuration(int duration) {
        values[10] = duration;
    }

    public boolean setEncoderType(int encoderType) {
        if (encoderType >= 0 && encoderType <= 2) {
            // Keeps bit 0 intact; for example, type 2 with hardware encoding on stores (2 << 1) |
            // 1 = 5, and getEncoderType returns 5 >> 1 = 2.
            values[12] = (encoderType << 1) | (HWEncoderEnabled() ? 1 : 0);
            return true;
        }
        return false;
    }

    /**
     * 设置质量影响编码器bitrate 范围0-100
     *
     * @param exportQuality 0-100
     */
    public void setExportQuality(int exportQuality) {
        // Clamped, so 150 becomes 100 and -5 becomes 0.
        values[18] = Math.max(0, Math.min(100, exportQuality));
    }

    public void setGifAutoRepeat(boolean enabled) {
        values[15] = enabled ? 1 : 0;
    }

    public void setHasAudio(boolean hasAudio) {
        values[11] = hasAudio ? 1 : 0;
    }

    public void setKeyFrameTime(int time) {
        // Positive values are stored as given. Zero is stored only when
        // DeviceSupportUtils.checkSupportAllKeyFrame() is true, otherwise 1. Negative values are
        // ignored.
        if (time > 0)
            values[16] = time;
        else if (time == 0) {
            values[16] = DeviceSupportUtils.checkSupportAllKeyFrame() ? time : 1;
        }
    }

    public void setOptimizeForNet(boolean enabled) {
        values[17] = enabled ? 1 : 0;
    }

    public void setPreviewVideoSize(int width, int height) {
        values[7] = width;
        values[8] = height;
    }

    public void setVideoEncodingBitRate(int bitRate) {
        values[3] = bitRate;
    }

    public void setVideoFrameRate(int frameRate) {
        values[4] = frameRate;
    }

    public void setVideoMaxInputBufferSize(int videoMaxInputBufferSize) {
        values[14] = videoMaxInputBufferSize;
    }

    public void setVideoRotate(int videoRotate) {
        values[9] = videoRotate;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        values[5] = videoWidth;
        values[6] = videoHeight;
    }

    @Override
    public String toString() {
        return String.format("vw:%d,vh:%d,bitrate:%d,frame rate:%d", getVideoWidth(), getVideoHeight(),
                getVideoEncodingBitRate(), getVideoFrameRate());
    }

}
