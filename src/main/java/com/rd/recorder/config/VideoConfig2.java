package com.rd.recorder.config;

/**
 * Video settings of the recorder: the capture (encode) size, the preview size, frame rate,
 * bitrate, key-frame interval, facing, display and OSD modes, and the view and target sizes the
 * renderer is configured with.
 */
public class VideoConfig2 {
    private int width = 640;
    private int height = 480;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int frameRate = 24;
    private int bitrate = 1500 * 1000;
    private int keyFrameTime = 1;
    private boolean front;
    private boolean fixedSize;
    private int displayMode = 1;
    private int osdMode = 1;
    private int viewWidth, viewHeight, targetWidth, targetHeight;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The same size as setSize; fixed marks it as not to be changed by the camera. */
    public void setVideoSize(int width, int height, boolean fixed) {
        setSize(width, height);
        this.fixedSize = fixed;
    }

    public void setCaptureSize(int width, int height) {
        setSize(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCaptureWidth() {
        return width;
    }

    public int getCaptureHeight() {
        return height;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setOutputSize(int width, int height) {
        setPreviewSize(width, height);
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getOutputWidth() {
        return previewWidth;
    }

    public int getOutputHeight() {
        return previewHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public void setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
    }

    public boolean isFront() {
        return front;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public void setModes(int displayMode, int osdMode) {
        this.displayMode = displayMode;
        this.osdMode = osdMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getOsdMode() {
        return osdMode;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /** The encoder's parameters: width, height, frame rate, bitrate, key-frame interval, fixed. */
    public int[] toParams() {
        return new int[]{width, height, frameRate, bitrate, keyFrameTime, fixedSize ? 1 : 0};
    }

    /** The renderer's configuration: view size, target size, front facing. */
    public int[] toArray() {
        return new int[]{viewWidth, viewHeight, targetWidth, targetHeight, front ? 1 : 0};
    }
}
