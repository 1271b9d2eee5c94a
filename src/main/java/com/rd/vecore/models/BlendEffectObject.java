package com.rd.vecore.models;

/**
 * A media blended over an MV for a time range (seconds): a video or image ("video"/"image" as
 * filter type) in screen mode, or a video with a mask video.
 */
public class BlendEffectObject {

    /**
     * How the media is blended; the names are the MV config's effect filter names.
     */
    public enum EffectObjectType {
        SCREEN,
        MASK
    }

    private final EffectObjectType effectObjectType;
    private final String mediaPath;
    private final String maskMediaPath;
    private final String filterType;
    private final float startTime;
    private final float endTime;
    private final boolean repeat;

    public BlendEffectObject(EffectObjectType effectObjectType, String filterType, String mediaPath,
                             String maskMediaPath, float startTime, float endTime, boolean repeat) {
        this.effectObjectType = effectObjectType;
        this.filterType = filterType;
        this.mediaPath = mediaPath;
        this.maskMediaPath = maskMediaPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.repeat = repeat;
    }

    public EffectObjectType getEffectObjectType() {
        return effectObjectType;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getMaskMediaPath() {
        return maskMediaPath;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * @return true when the media repeats to the end of the MV
     */
    public boolean isRepeat() {
        return repeat;
    }
}
