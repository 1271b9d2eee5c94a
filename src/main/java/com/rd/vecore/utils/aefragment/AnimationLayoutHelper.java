package com.rd.vecore.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;

/**
 * Lays out one segment of a rect key-frame animation of a media object.
 */
class AnimationLayoutHelper {

    /**
     * The largest rect of the given aspect ratio centred in width x height: 1920x1080 content
     * (1.78) in a 1000x1000 frame gives (0, 219, 1000, 781).
     */
    static void fitAspectRect(float width, float height, float aspect, RectF out) {
        float w = width;
        float h = height;
        if (aspect > 0 && height > 0) {
            if (width / height > aspect) {
                w = height * aspect;
            } else {
                h = width / aspect;
            }
        }
        float left = (width - w) / 2;
        float top = (height - h) / 2;
        out.set(left, top, left + w, top + h);
    }

    static Rect toRect(RectF rectF) {
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    /**
     * The object moves from start's place to end's place (fractions of container, or the media's
     * own show rect where a key frame has none), with the crops of both key frames, and plays the
     * media's source from start's time to end's time, scaled by its speed, after its trim start.
     */
    static void buildRectAnimation(ImageObject imObj, MediaObject mo, AnimationObject start,
                                   AnimationObject end, Rect container) {
        RectF from = MediaObjectConverter.mapRect(placeOf(start, mo), container);
        RectF to = MediaObjectConverter.mapRect(placeOf(end, mo), container);
        imObj.setShowRectangle(from, to);

        Rect clip = (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty())
                ? toRect(mo.getClipRectF())
                : new Rect(0, 0, mo.getWidthInternal(), mo.getHeightInternal());
        imObj.setClipRectangle(start.clipIsValid() ? toRect(start.getClipRect()) : new Rect(clip),
                end.clipIsValid() ? toRect(end.getClipRect()) : new Rect(clip));
        imObj.setAngle(mo.getAngleInternal());
        imObj.setLayoutMode(0);
        if (end.getAnimationInterpolation() != null) {
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    M.InterpolationType.valueOf(end.getAnimationInterpolation().ordinal()));
        } else {
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
        }
        float sourceStart = mo.getTrimStart() + start.getAtTime() * mo.getSpeed();
        float sourceEnd = mo.getTrimStart() + end.getAtTime() * mo.getSpeed();
        imObj.setTimeRange(MiscUtils.s2ms(sourceStart), MiscUtils.s2ms(sourceEnd));
        MediaObjectConverter.applyFlip(imObj, mo);
    }

    private static RectF placeOf(AnimationObject ao, MediaObject mo) {
        RectF rect = ao.getRectPosition();
        if (rect == null || rect.isEmpty()) {
            rect = mo.getShowRectF();
        }
        if (rect == null || rect.isEmpty()) {
            rect = new RectF(0, 0, 1, 1);
        }
        return rect;
    }
}
