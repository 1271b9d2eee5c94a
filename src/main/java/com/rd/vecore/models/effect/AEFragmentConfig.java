package com.rd.vecore.models.effect;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.anim.Composition;
import com.rd.vecore.models.AEFragmentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An AE fragment as parsed: its animation and the clips of its replaceable images.
 */
public class AEFragmentConfig extends AEFragmentInfo {
    private final Composition composition;
    private String path;
    private List<AEFragmentClip> rawClips = new ArrayList<>();
    private List<AEFragmentClip> clips = new ArrayList<>();

    public AEFragmentConfig(Composition composition) {
        this.composition = composition;
        Rect bounds = composition.getBounds();
        width = bounds.width();
        height = bounds.height();
    }

    public Composition getComposition() {
        return composition;
    }

    /**
     * @return length, seconds, as the animation now stands (texts retimed by the parser included)
     */
    @Override
    public float getDuration() {
        return composition.getDuration() / 1000f;
    }

    /**
     * The folder of the fragment's own image files, or null.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Width to height of the fragment.
     */
    public float getAspectRatio() {
        return height > 0 ? width / (float) height : 0;
    }

    public void setClips(List<AEFragmentClip> clips) {
        rawClips = clips;
    }

    /**
     * The clips as parsed, one per image.
     */
    public List<AEFragmentClip> getRawClips() {
        return rawClips;
    }

    /**
     * Orders the clips by start time and weighs them against the fragment's length.
     */
    public void prepareClips() {
        clips = new ArrayList<>(rawClips);
        TimelineSplitter.sortAndWeigh(clips, getDuration());
    }

    /**
     * The clips by start time, after prepareClips.
     */
    public List<AEFragmentClip> getClips() {
        return clips;
    }

    /**
     * @return the layer of the image asset, or null when no clip shows it
     */
    public LayerInfo getLayerInfo(String refId) {
        for (AEFragmentClip clip : rawClips) {
            if (clip.getRefId().equals(refId)) {
                RectF size = clip.getSize();
                return new LayerInfo(refId, size != null ? new RectF(size) : new RectF(0, 0, width, height));
            }
        }
        return null;
    }
}
