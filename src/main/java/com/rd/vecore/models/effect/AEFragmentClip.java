package com.rd.vecore.models.effect;

import android.graphics.RectF;

import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.models.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A replaceable image of an AE fragment (one image asset, by its refId) and the spans of the
 * fragment in which it is visible.
 */
public class AEFragmentClip {

    /**
     * One visible span of the image, seconds; duration is the image asset's own length.
     */
    public static class Segment implements AEFragmentInfo.TimeLine {
        private final float start;
        private final float end;
        private final float duration;

        public Segment(float start, float end, float duration) {
            this.start = start;
            this.end = end;
            this.duration = duration;
        }

        @Override
        public float getStartTime() {
            return start;
        }

        @Override
        public float getEndTime() {
            return end;
        }
    }

    private final String name;
    private final String refId;
    private final float duration;
    private final List<AEFragmentInfo.TimeLine> timeLines = new ArrayList<>();
    private RectF size;
    private float weight;
    private MediaObject mediaObject;
    private String path;
    private boolean audioRequired;

    /**
     * @param name     the layer's name
     * @param refId    the image asset's id
     * @param duration the image asset's length, seconds
     */
    public AEFragmentClip(String name, String refId, float duration) {
        this.name = name;
        this.refId = refId;
        this.duration = duration;
    }

    public void addTimeLine(Segment segment) {
        timeLines.add(segment);
    }

    public List<AEFragmentInfo.TimeLine> getTimeLines() {
        return timeLines;
    }

    public String getName() {
        return name;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * Start of the first visible span, seconds.
     */
    public float getStartTime() {
        float start = Float.MAX_VALUE;
        for (AEFragmentInfo.TimeLine timeLine : timeLines) {
            start = Math.min(start, timeLine.getStartTime());
        }
        return timeLines.isEmpty() ? 0 : start;
    }

    /**
     * End of the last visible span, seconds.
     */
    public float getEndTime() {
        float end = 0;
        for (AEFragmentInfo.TimeLine timeLine : timeLines) {
            end = Math.max(end, timeLine.getEndTime());
        }
        return end;
    }

    public void setSize(RectF size) {
        this.size = size;
    }

    RectF getSize() {
        return size;
    }

    /**
     * Width to height of the image; 0 when its size is not known.
     */
    public float getAspectRatio() {
        return size == null || size.height() <= 0 ? 0 : size.width() / size.height();
    }

    /**
     * Where the clip starts, as a fraction of the fragment's length.
     */
    public float getWeight() {
        return weight;
    }

    void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * The media shown in place of the image, or null.
     */
    public MediaObject getMediaObject() {
        return mediaObject;
    }

    /**
     * The file shown in place of the image, or null.
     */
    public String getPath() {
        return path;
    }

    public boolean isAudioRequired() {
        return audioRequired;
    }

    /**
     * A copy holding one span only.
     */
    AEFragmentClip copyWith(AEFragmentInfo.TimeLine timeLine) {
        AEFragmentClip clip = new AEFragmentClip(name, refId, duration);
        clip.timeLines.add(timeLine);
        clip.size = size;
        clip.mediaObject = mediaObject;
        clip.path = path;
        clip.audioRequired = audioRequired;
        return clip;
    }
}
