/*
 * Plain holder of export settings whose public fields start at defaults: 640 for videoMaxWH, 4
 * Mbps, 30 fps, a 2-second trailer and a size-10 white text watermark with a black shadow. Builder
 * writes into a single instance, and get returns that same instance. Setters called on the builder
 * after get therefore still change the returned configuration.
 */
package com.rd.veuisdk.manager;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * How the editing screens export: where, how large, how fast, with which trailer and watermark.
 * Built with {@link Builder}.
 */
public class ExportConfiguration {
    /** the folder or .mp4 file to write; null: the app's video folder */
    public String savePath;
    public int videoMaxWH = 640;
    /** Mbps */
    public double videoBitRate = 4.0;
    public int videoFrameRate = 30;
    public String trailerPath;
    public float trailerDuration = 2f;
    /** seconds; 0: the whole video */
    public float videoDuration;
    /** seconds; 0: no limit on an imported video */
    public float importVideoDuration;
    public String watermarkPath;
    /**
     * A flag separate from textWatermarkContent; setting the text alone leaves this false.
     */
    public boolean enableTextWatermark;
    public String textWatermarkContent;
    public int textWatermarkSize = 10;
    public int textWatermarkColor = Color.WHITE;
    public int textWatermarkShadowColor = Color.BLACK;
    /** fractions of the output frame */
    public RectF watermarkShowRectF;

    /**
     * Each setter writes one field and returns the builder for chaining. None checks its argument,
     * so a frame rate of 0 or a negative bit rate is stored as given.
     */
    public static class Builder {
        private final ExportConfiguration c = new ExportConfiguration();

        public Builder setSavePath(String path) { c.savePath = path; return this; }
        public Builder setVideoMaxWH(int maxWH) { c.videoMaxWH = maxWH; return this; }
        public Builder setVideoBitRate(double mbps) { c.videoBitRate = mbps; return this; }
        public Builder setVideoFrameRate(int fps) { c.videoFrameRate = fps; return this; }
        public Builder setTrailerPath(String path) { c.trailerPath = path; return this; }
        public Builder setTrailerDuration(float seconds) { c.trailerDuration = seconds; return this; }
        public Builder setVideoDuration(float seconds) { c.videoDuration = seconds; return this; }
        public Builder setImportVideoDuration(float seconds) { c.importVideoDuration = seconds; return this; }
        public Builder setWatermarkPath(String path) { c.watermarkPath = path; return this; }
        public Builder enableTextWatermark(boolean b) { c.enableTextWatermark = b; return this; }
        public Builder setTextWatermarkContent(String text) { c.textWatermarkContent = text; return this; }
        public Builder setTextWatermarkSize(int size) { c.textWatermarkSize = size; return this; }
        public Builder setTextWatermarkColor(int color) { c.textWatermarkColor = color; return this; }
        public Builder setTextWatermarkShadowColor(int color) { c.textWatermarkShadowColor = color; return this; }
        /**
         * The rectangle is kept by reference rather than copied, so later changes to the caller's
         * RectF show in the configuration.
         */
        public Builder setWatermarkPosition(RectF rect) { c.watermarkShowRectF = rect; return this; }

        public ExportConfiguration get() {
            return c;
        }
    }
}
