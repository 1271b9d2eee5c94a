/*
 * Holds video output settings on top of the inherited audio settings, and passes most of them to
 * one VideoEncodeConfig that the constructor creates. Output size and aspect ratio share state.
 * setAspectRatio keeps the ratio here and gives the encoder a width with zero height. setVideoSize
 * with two positive sides clamps them and sets the ratio to -1, so the ratio is then worked out
 * from width/height. Most setters return this for chaining.
 */
package com.rd.vecore.models;

import com.rd.xpk.editor.modal.VideoEncodeConfig;

public class VideoConfig extends AudioConfig {
    /**
     * Zero or more is a ratio set through setAspectRatio; -1 means no ratio is kept, so
     * getAspectRatio divides the encoder's width by its height.
     */
    private float aspectRatio = -1;
    private boolean calcSquareSize = false;
    private VideoEncodeConfig videoEncodeConfig;
    private String videoDescription;

    public VideoConfig() {
        // The encoder config must exist before setAspectRatio(0) runs, because that call writes a
        // size into it; afterwards the ratio is 0 and the encoder holds width 640, height 0.
        videoEncodeConfig = new VideoEncodeConfig();
        setAspectRatio(0);
    }

    /**
     * 通过VideoConfig构造
     *
     * @param preprocess 是否开启预处理渲染
     */
    public VideoConfig(boolean preprocess) {
        this();
        // Runs after this(), so the flag lands on the encoder config that the default constructor
        // just created.
        videoEncodeConfig.enablePreprocess(preprocess);
    }

    /**
     * 获取背景参考色
     */
    public int getBackgroundColor() {
        return videoEncodeConfig.getBackgroundColor();
    }

    /**
     * 设置背景参考色
     *
     * @param value [0-16777215]
     */
    public void setBackgroundColor(int value) {
        videoEncodeConfig.setBackgroundColor(value);
    }

    /**
     * 设置生成视频的长宽
     *
     * @param width  最小176，最大3840
     * @param height 最小176，最大3840
     * @return VideoConfig
     */
    public VideoConfig setVideoSize(int width, int height) {
        // Only a size with both sides positive is clamped and clears the stored ratio; otherwise
        // the values reach the encoder unchanged, which lets setAspectRatio send a zero height
        // without losing its ratio.
        if (width > 0 && height > 0){
            int defaultMiniVideoOutput = 176;
            int defaultMaxVideoOutput = 3840;

            // Each side is clamped to [176, 3840]; for example (100, 5000) becomes (176, 3840).
            width = Math.max(defaultMiniVideoOutput, Math.min(defaultMaxVideoOutput, width));
            height = Math.max(defaultMiniVideoOutput, Math.min(defaultMaxVideoOutput, height));
            videoEncodeConfig.setVideoSize(width, height);
            // With -1 the getter computes width/height, so 1280x720 gives about 1.78.
            aspectRatio = -1;
        } else {
            videoEncodeConfig.setVideoSize(width, height);
        }
        return this;
    }

    public int getVideoWidth() {
        return videoEncodeConfig.getVideoWidth();
    }

    public int getVideoHeight() {
        return videoEncodeConfig.getVideoHeight();
    }

    /**
     * 设置视频编码比率(宽比高) 如，宽度为640,aspectRatio=4/3，那高度就为480
     *
     * @param width       最小176
     * @param aspectRatio
     * @return VideoConfig
     */
    public VideoConfig setAspectRatio(int width, float aspectRatio) {
        // A negative ratio is ignored and leaves both size and ratio as they were.
        if (aspectRatio >= 0) {
            this.aspectRatio = aspectRatio;
            // The width is only raised to 176; setVideoSize(width, 0) then takes its pass-through
            // branch, so the ratio just stored survives.
            width = Math.max(width, 176);
            setVideoSize(width, 0);
        }
        return this;
    }

    /**
     * 设置视频编码比率(宽比高) 如，宽度为640,aspectRatio=4/3，那高度就为480
     *
     * @param aspectRatio 宽比高,默认640宽
     * @return VideoConfig
     */
    public VideoConfig setAspectRatio(float aspectRatio) {
        // Uses width 640, so setAspectRatio(1.5f) leaves the encoder at 640x0 with ratio 1.5.
        return setAspectRatio(640, aspectRatio);
    }

    /**
     * 获取视频编码比率(宽比高)
     * 宽高未设置且比率小于0时返回0；比率不小于0时返回比率，反之返回(视频宽度/视频高度)
     */
    public float getAspectRatio() {
        boolean hasVideoSize = (videoEncodeConfig.getVideoWidth() > 0 && videoEncodeConfig.getVideoHeight() > 0);
        // With no full size, a negative ratio is reset to 0 here, so this getter can change state
        // and only divides when the height is positive.
        if (!hasVideoSize) {
            if (aspectRatio < 0) {
                aspectRatio = 0;
            }
        }
        return aspectRatio >= 0 ? aspectRatio : ((float) videoEncodeConfig.getVideoWidth() / (float) videoEncodeConfig
                .getVideoHeight());
    }

    /**
     * 视频帧率
     *
     * @return VideoConfig
     */
    public VideoConfig setVideoFrameRate(int framerate) {
        videoEncodeConfig.setVideoFrameRate(framerate);
        return this;
    }

    public int getVideoFrameRate() {
        return videoEncodeConfig.getVideoFrameRate();
    }

    /**
     * VideoEditor encoding bitrate
     *
     * @param bps
     * @return VideoConfig
     */
    public VideoConfig setVideoEncodingBitRate(int bps) {
        videoEncodeConfig.setVideoEncodingBitRate(bps);
        return this;
    }

    public int getVideoEncodingBitRate() {
        return videoEncodeConfig.getVideoEncodingBitRate();
    }

    /**
     * 关键帧间隔时间
     *
     * @param seconds 单位 秒
     * @return VideoConfig
     */
    public VideoConfig setKeyFrameTime(int seconds) {
        videoEncodeConfig.setKeyFrameTime(seconds);
        return this;
    }

    public int getKeyFrameTime() {
        return videoEncodeConfig.getKeyFrameTime();
    }

    /**
     * 设置使用硬解码器
     *
     * @param b
     * @return VideoConfig
     */
    public VideoConfig enableHWDecoder(boolean b) {
        videoEncodeConfig.enableHWDecoder(b);
        return this;
    }

    public boolean isEnableHWDecoder() {
        return videoEncodeConfig.HWDecoderEnabled();
    }

    /**
     * 设置使用硬编码(MediaCodec)
     *
     * @param b
     */
    public VideoConfig enableHWEncoder(boolean b) {
        videoEncodeConfig.enableHWEncoder(b);
        return this;
    }

    public boolean isEnableHWEncoder() {
        return videoEncodeConfig.HWEncoderEnabled();
    }

    /**
     * 设置是否针对网络传播进行优化
     *
     * @param b
     * @return VideoConfig
     */
    public VideoConfig setOptimizeForNet(boolean b) {
        videoEncodeConfig.setOptimizeForNet(b);
        return this;
    }

    public boolean isOptimizeForNet() {
        return videoEncodeConfig.isOptimizeForNet();
    }

    public boolean isCalcSquareSize() {
        return calcSquareSize;
    }

    /**
     * 是否按照正方形计算
     *
     * @param calcSquareSize
     * @return VideoConfig
     */
    @Deprecated
    public VideoConfig setCalcSquareSize(boolean calcSquareSize) {
        this.calcSquareSize = calcSquareSize;
        return this;
    }

    /**
     * 获取视频编码信息
     */
    public VideoEncodeConfig getVideoConfiguration() {
        // Returns the live encoder config, so changes made through it show in this object's
        // getters.
        return videoEncodeConfig;
    }

    @Override
    public String toString() {
        return super.toString() + "video:" + videoEncodeConfig + ",audio:" + getAudioConfiguration();
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    /**
     * 设置视频描述信息
     *
     * @param videoDescription
     */
    public void setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
    }

}
