package com.rd.vecore.models;

import android.graphics.RectF;

/**
 * An AE fragment (an After Effects animation read by AEFragmentUtils): its size, its length in
 * seconds, and whether it spreads the media of all scenes over its replaceable images.
 */
public abstract class AEFragmentInfo {

    /**
     * A span of time, in seconds from the start of the fragment.
     */
    public interface TimeLine {
        float getStartTime();

        float getEndTime();
    }

    /**
     * The image layer a picture is handed to: its asset id and its size in the fragment.
     */
    public static class LayerInfo {
        public final String refId;
        public final RectF size;

        public LayerInfo(String refId, RectF size) {
            this.refId = refId;
            this.size = size;
        }
    }

    protected int width;
    protected int height;
    private boolean useAllScene;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return length, seconds
     */
    public abstract float getDuration();

    public boolean isUseAllScene() {
        return useAllScene;
    }

    public void setUseAllScene(boolean useAllScene) {
        this.useAllScene = useAllScene;
    }
}
