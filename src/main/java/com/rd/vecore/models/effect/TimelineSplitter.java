package com.rd.vecore.models.effect;

import com.rd.vecore.models.AEFragmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Splits the clips of an AE fragment into one clip per visible span, in time order, so that each
 * span can take its own media. The weight of each is where it starts, as a fraction of the end of
 * the last span.
 */
public class TimelineSplitter {
    private final List<AEFragmentClip> clips = new ArrayList<>();
    private final List<AEFragmentClip> splitClips;

    public TimelineSplitter(List<AEFragmentClip> rawClips) {
        splitClips = rawClips;
        for (AEFragmentClip clip : rawClips) {
            for (AEFragmentInfo.TimeLine timeLine : clip.getTimeLines()) {
                clips.add(clip.copyWith(timeLine));
            }
        }
        sortAndWeigh(clips, 0);
    }

    /**
     * Sorts the clips by start time and sets their weights against the given length, or against
     * the end of the last clip when the length is 0.
     */
    static void sortAndWeigh(List<AEFragmentClip> clips, float duration) {
        Collections.sort(clips, new Comparator<AEFragmentClip>() {
            @Override
            public int compare(AEFragmentClip a, AEFragmentClip b) {
                return Float.compare(a.getStartTime(), b.getStartTime());
            }
        });
        if (duration <= 0) {
            for (AEFragmentClip clip : clips) {
                duration = Math.max(duration, clip.getEndTime());
            }
        }
        for (AEFragmentClip clip : clips) {
            clip.setWeight(duration > 0 ? clip.getStartTime() / duration : 0);
        }
    }

    /**
     * One clip per visible span, by start time.
     */
    public List<AEFragmentClip> getClips() {
        return clips;
    }

    /**
     * The clips as given, one per image.
     */
    public List<AEFragmentClip> getSplitClips() {
        return splitClips;
    }
}
