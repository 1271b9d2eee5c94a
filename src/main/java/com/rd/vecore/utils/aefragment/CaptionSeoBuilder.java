/*
 * Turns a caption object into one or more engine caption visuals. buildSeos uses the size stored
 * by setOutputSize, createSeoList splits the caption at its key frames, and createSeo sets each
 * visual's timeline range, placement, crop, angle, fades and filters. Places are fractions of the
 * output frame mapped through MediaObjectConverter; a missing place falls back to the caption's
 * show rect, then the whole frame.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.caption.CaptionLiteObject;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.modal.PointQuad;
import com.rd.xpk.editor.modal.SEO;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the engine's caption visuals (SEO) from caption objects, placed in the output frame.
 */
public class CaptionSeoBuilder {
    private VirtualVideo.Size outputSize;

    /**
     * Must be called before buildSeos, because createSeoList reads the width and height from this
     * size.
     */
    public void setOutputSize(VirtualVideo.Size outputSize) {
        this.outputSize = outputSize;
    }

    public List<SEO> buildSeos(CaptionLiteObject obj) {
        return createSeoList(obj, outputSize);
    }

    /**
     * One visual for the caption, or one for each step between its key frames when it has two
     * or more of them (key frame times are seconds from the caption's start).
     */
    public static List<SEO> createSeoList(CaptionLiteObject obj, VirtualVideo.Size size) {
        List<SEO> list = new ArrayList<SEO>();
        List<AnimationObject> frames = obj.getAnimationList();
        // With fewer than two key frames there is no step to animate, so one still visual covers
        // the caption's whole range.
        if (frames == null || frames.size() < 2) {
            list.add(createSeo(obj, size));
            return list;
        }
        Rect frame = new Rect(0, 0, size.width, size.height);
        // Each neighbouring pair of key frames gives one visual. Key frames at 0, 1.5 and 3 s on a
        // caption starting at 10 s give 10000 to 11500 ms and 11500 to 13000 ms.
        for (int i = 1; i < frames.size(); i++) {
            AnimationObject from = frames.get(i - 1);
            AnimationObject to = frames.get(i);
            SEO seo = createSeo(obj, size);
            // The end is capped at the caption's timeline end, so a key frame set later cannot
            // stretch a visual past the caption.
            seo.setTimelineRange(MiscUtils.s2ms(obj.getTimelineStart() + from.getAtTime()),
                    MiscUtils.s2ms(Math.min(obj.getTimelineEnd(),
                            obj.getTimelineStart() + to.getAtTime())));
            // The visual moves from the earlier key frame's place to the later one's, both mapped
            // into the output frame.
            seo.setShowRectangle(MediaObjectConverter.mapRect(placeOf(from, obj), frame),
                    MediaObjectConverter.mapRect(placeOf(to, obj), frame));
            list.add(seo);
        }
        return list;
    }

    /**
     * The caption's picture over its timeline range (seconds to ms), at its rect or four corners
     * (fractions of the output frame), with its angle, fades and filters.
     */
    public static SEO createSeo(CaptionLiteObject obj, VirtualVideo.Size size) {
        SEO seo = new SEO(obj.getPath(), obj.getWidth(), obj.getHeight());
        seo.setTimelineRange(MiscUtils.s2ms(obj.getTimelineStart()),
                MiscUtils.s2ms(obj.getTimelineEnd()));
        Rect frame = new Rect(0, 0, size.width, size.height);
        if (obj.isShowByRectF()) {
            RectF show = MediaObjectConverter.mapRect(placeOf(null, obj), frame);
            seo.setShowRectangle(show, show);
        } else {
            seo.setShowQuad2(new PointQuad(MediaObjectConverter.mapPoint(obj.getLt(), frame),
                    MediaObjectConverter.mapPoint(obj.getRt(), frame),
                    MediaObjectConverter.mapPoint(obj.getLb(), frame),
                    MediaObjectConverter.mapPoint(obj.getRb(), frame)));
        }
        // The crop is the caption's whole picture, width by height from the origin.
        seo.setClipRectangle(new Rect(0, 0, obj.getWidth(), obj.getHeight()), null);
        seo.setShowAngle(obj.getAngle());
        seo.setFadeInOut(MiscUtils.s2ms(obj.getFadeInTime()), MiscUtils.s2ms(obj.getFadeOutTime()));
        List<VisualFilterConfig> filters = obj.getFilterList();
        if (filters != null && filters.size() > 0) {
            // Only the first filter is passed true for its last argument, and
            // addFilterTypeFinished runs only after at least one filter was added.
            for (int i = 0; i < filters.size(); i++) {
                seo.addFilterType(filters.get(i).getId(), filters.get(i).build(), i == 0);
            }
            seo.addFilterTypeFinished();
        }
        return seo;
    }

    private static RectF placeOf(AnimationObject frame, CaptionLiteObject obj) {
        RectF rect = frame != null ? frame.getRectPosition() : null;
        if (rect == null || rect.isEmpty()) {
            rect = obj.getShowRectF();
        }
        // A null or empty rect from both the key frame and the caption falls back to the whole
        // frame, 0..1 on each side.
        return (rect == null || rect.isEmpty()) ? new RectF(0, 0, 1, 1) : rect;
    }
}
