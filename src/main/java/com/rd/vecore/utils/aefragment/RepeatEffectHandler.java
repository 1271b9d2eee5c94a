/*
 * Rewrites a single video object as a lead-in, three back-to-back copies of the chosen part, and a
 * tail, laid end to end on the timeline. Every piece is a fresh copy from
 * TimeEffectUtils.prepareVideoObject with its own source and timeline range. For a length of 10000
 * ms and a part from 2000 to 5000, the pieces are 0-2000, then 2000-5000, 5000-8000 and
 * 8000-11000, then 11000-16000.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;

import java.util.List;

/**
 * 反复效果: plays the part from start to end (seconds, relative to the object's timeline) three
 * times in a row, so the timeline grows by twice that part.
 */
class RepeatEffectHandler implements TimeEffectUtils.EffectHandler {
    /**
     * The timeline grows by (repeatCount - 1) times the part's length.
     */
    private final int repeatCount = 3;

    @Override
    public List<VisualM> apply(List<VisualM> materials, float startTime, float endTime,
                               Object... params) {
        // As with the slow effect, only a single-object list is rewritten.
        if (materials.size() > 1) {
            return materials;
        }
        VideoObject video = TimeEffectUtils.getFirstVideoObject(materials);
        int tmFrom = video.getTimelineFrom();
        // A timeline end of 0 means unset, so the object's duration stands in for it.
        int tmTo = video.getTimelineTo() == 0 ? video.getDuration() : video.getTimelineTo();
        int length = tmTo - tmFrom;
        int start = (int) (startTime * 1000);
        // The end is clipped to the object's length. A negative or empty range returns the list
        // untouched, because the clear below has not run yet.
        int end = Math.min((int) (endTime * 1000), length);
        if (start < 0 || start >= end) {
            return materials;
        }
        materials.clear();
        float speed = video.getSpeed();
        int source = video.getTimeStart();
        // Timeline milliseconds become source milliseconds through the speed. At speed 2 with the
        // source starting at 1000, a start of 500 maps to 2000.
        int segStart = source + (int) (start * speed);
        int segEnd = source + (int) (end * speed);
        int timeline = tmFrom;
        VideoObject obj;
        if (start > 0) {
            obj = TimeEffectUtils.prepareVideoObject(video);
            obj.setTimeRange(source, segStart);
            obj.setTimelineRange(timeline, timeline + start);
            materials.add(obj);
            timeline += start;
        }
        for (int i = 0; i < repeatCount; i++) {
            obj = TimeEffectUtils.prepareVideoObject(video);
            obj.setTimeRange(segStart, segEnd);
            obj.setTimelineRange(timeline, timeline + end - start);
            materials.add(obj);
            timeline += end - start;
        }
        // The tail runs from the repeated part's source end to the original source end.
        if (end < length) {
            obj = TimeEffectUtils.prepareVideoObject(video);
            obj.setTimeRange(segEnd, video.getTimeEnd());
            obj.setTimelineRange(timeline, timeline + length - end);
            materials.add(obj);
        }
        return materials;
    }
}
