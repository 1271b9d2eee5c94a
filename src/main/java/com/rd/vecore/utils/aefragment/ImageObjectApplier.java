/*
 * Turns one key-frame step of a media item, from a start animation state to a target state, into
 * settings on a native image object: screen rectangles in stage pixels, source crop, time ranges,
 * flip, filters, rotation, opacity, blending and mask. applyTo does all the work and uses three
 * helpers. toPixelRect scales fractional rectangles into the stage rect, toAlignedRect truncates a
 * float crop to integers, and fitRect centres a given aspect ratio inside a host box. The finished
 * object is then registered on the media object together with the stage aspect ratio.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject2;

import java.util.List;

public class ImageObjectApplier {

    public static void applyTo(final ImageObject imgObj, final MediaObject mediaObject, final AnimationObject fromAnimation,
                               AnimationObject toAnimation, final Rect stageRect) {
        // Without a target the end is a bare key frame at time 0: no rect, crop, filters or turn.
        if (toAnimation == null) {
            toAnimation = new AnimationObject(0);
        }

        if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE
                && mediaObject.isClearImageDefaultAnimation()) {
            imgObj.setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_STATIC);
        }
        // The target rectangle is the target key frame's own position if it has a non-empty one,
        // and otherwise the media's show rectangle, both in fractions of the stage.
        RectF rect = toAnimation.getRectPosition() != null && !toAnimation.getRectPosition().isEmpty() ? toAnimation.getRectPosition() : mediaObject.getShowRectF();

        Rect rect1 = null;
        RectF outRect = null;
        boolean dynRect = false;
        // When no usable target rectangle exists, outRect stays null and dynRect stays false, so
        // the fit-mode layout and derived crop below are skipped.
        if (null != rect && !rect.isEmpty()) {
            outRect = toPixelRect(rect, stageRect);
            dynRect = true;
        }

        if (dynRect) {
            if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                imgObj.setLayoutMode(1);
            } else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
                imgObj.setLayoutMode(0);
            } else {
                //默认
                imgObj.setLayoutMode(2);
            }
        }

        // A derived crop is needed only when the target key frame has no crop of its own. The
        // media's clip rectangle wins, and otherwise rect1 is built from the fit mode and the
        // pixel target rectangle.
        if (toAnimation.getClipRect() == null || toAnimation.getClipRect().isEmpty()) {
            if (mediaObject.getClipRectF() != null && !mediaObject.getClipRectF().isEmpty()) {
                if (!dynRect) {
                    imgObj.setLayoutMode(1);
                }
                rect1 = toAlignedRect(mediaObject.getClipRectF());

            } else if (dynRect) {
                int w = mediaObject.getWidthInternal();
                int h = mediaObject.getHeightInternal();
                if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    rect1 = new Rect();
                    // Expanding mode hands the source size and the target rectangle's aspect ratio
                    // to MediaObject2.getClipSrcRect, which fills rect1.
                    MediaObject2.getClipSrcRect(w, h, outRect.width() / outRect.height(), rect1);
                } else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                    RectF dstRect = new RectF();
                    // Keep-aspect mode shrinks outRect to the centred box of the source's aspect
                    // ratio. For example, with outRect 400x200 and a 100x100 source, fitRect gives
                    // (100,0,300,200), and the full source is the crop.
                    fitRect(outRect.width(), outRect.height(), w / (h + 0.0f), dstRect);
                    outRect = new RectF(outRect.left + dstRect.left, outRect.top + dstRect.top, outRect.left + dstRect.right, outRect.top + dstRect.bottom);
                    rect1 = new Rect(0, 0, w, h);
                } else {
                    rect1 = new Rect(0, 0, mediaObject.getWidth(), mediaObject.getHeight());
                }
            }
        }

        RectF showRectF = null;
        if (null != fromAnimation.getRectPosition())
            showRectF = toPixelRect(fromAnimation.getRectPosition(), stageRect);

        if (null == showRectF)
            showRectF = toPixelRect(mediaObject.getShowRectF(), stageRect);

        // The image moves from the start rectangle to outRect. With no start rectangle it gets
        // outRect at both ends, so it doesn't move.
        if (null != showRectF) {
            imgObj.setShowRectangle(showRectF, outRect);
        } else if (null == mediaObject.getShowRectF() || !mediaObject.getShowRectF().isEmpty()) {
            imgObj.setShowRectangle(outRect, outRect);
        } else {
            showRectF = null;
            if (mediaObject.getShowRectF() != null && mediaObject.getShowRectF().isEmpty())
                showRectF = toPixelRect(mediaObject.getShowRectF(), stageRect);

            if (showRectF != null && !showRectF.isEmpty())
                imgObj.setShowRectangle(showRectF, outRect);
            else
                imgObj.setShowRectangle(outRect, outRect);
        }

        // At each end, a key frame with a valid crop of its own uses it aligned, and otherwise it
        // uses a copy of rect1.
        imgObj.setClipRectangle((fromAnimation.clipIsValid() ? toAlignedRect(new RectF(fromAnimation.getClipRect())) : new Rect(rect1)),
                (toAnimation.clipIsValid() ? toAlignedRect(new RectF(toAnimation.getClipRect())) : new Rect(rect1)));

        imgObj.setAngle(mediaObject.getAngleInternal());
        imgObj.setLayoutMode(0);
        if (toAnimation.getAnimationInterpolation() != null) {
            imgObj.setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE, MediaObject2.InterpolationType.valueOf(toAnimation.getAnimationInterpolation().ordinal()));
        } else {
            imgObj.setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        }

        final float start;
        final float end;
        // The intrinsic duration is converted from seconds to milliseconds and set only when it is
        // positive.
        if (mediaObject.getIntrinsicDuration() > 0) {
            imgObj.setIntrinsicDuration((int) (1000f * mediaObject.getIntrinsicDuration()));
        }

        // Key-frame times are scaled by speed and then offset by trimStart. For example, speed 2,
        // times 1.5 and 3 and trimStart 10 give MiscUtils.s2ms(13) and MiscUtils.s2ms(16).
        start = mediaObject.getSpeed() * fromAnimation.getAtTime();
        end = mediaObject.getSpeed() * toAnimation.getAtTime();
        imgObj.setTimeRange(MiscUtils.s2ms(start + mediaObject.getTrimStart()), MiscUtils.s2ms(end + mediaObject.getTrimStart()));
        // A zero-length range after time 0 is widened by one unit backwards, so start stays below
        // end.
        if (imgObj.getTimeEnd() == imgObj.getTimeStart() && imgObj.getTimeStart() > 0) {
            imgObj.setTimeRange(imgObj.getTimeStart() - 1, imgObj.getTimeEnd());
        }
        // 图片翻转
        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            // Horizontal flip maps to 1, vertical to 2, and anything else to 0.
            imgObj.setFlipType(1);
        } else if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            imgObj.setFlipType(2);
        } else
            imgObj.setFlipType(0);

        if (0 != mediaObject.getTimelineTo()) {
            // The timeline range uses the same speed-scaled times, offset by timelineFrom instead
            // of trimStart.
            imgObj.setTimelineRange(MiscUtils.s2ms(start + mediaObject.getTimelineFrom()), MiscUtils.s2ms(end + mediaObject.getTimelineFrom()));
        } else {
            imgObj.setTimelineRange(MiscUtils.s2ms(start + mediaObject.getTimelineFrom()), MiscUtils.s2ms(end + mediaObject.getTimelineFrom()));
        }


        // The target key frame's filters replace the media's filters when it has any. The i == 0
        // flag marks the first filter added, and addFilterTypeFinished runs after either path,
        // even when no filter was added.
        List<VisualFilterConfig> vfxList = toAnimation.getVisualFilterConfigList();
        if (vfxList == null || vfxList.size() <= 0) {
            vfxList = mediaObject.getFilterList();
            for (int i = 0; vfxList != null && i < vfxList.size(); i++) {
                imgObj.addFilterType(vfxList.get(i).getId(), vfxList.get(i).build(), i == 0);
            }
        } else {
            for (int i = 0, size = vfxList.size(); i < size; i++) {
                VisualFilterConfig vfx = vfxList.get(i);
                imgObj.addFilterType(vfx.getId(), vfx.build(), i == 0);
            }
        }
        imgObj.addFilterTypeFinished();
        // Rotation animates from the start angle to the target angle, around the target's anchor
        // point when one is set.
        if (toAnimation.getAnchorPoint() == null) {
            imgObj.setShowAngle(fromAnimation.getRotate(), toAnimation.getRotate());
        } else {
            imgObj.setShowAngle(fromAnimation.getRotate(), toAnimation.getRotate(), toAnimation.getAnchorPoint());
        }

        mediaObject.addBindedImageObjectInternal(imgObj, stageRect.width() / (stageRect.height() + 0.0f));

        // Alpha is inverted into a 0..100 value. For example, alpha 0.25 gives 75 and alpha 1
        // gives 0, and the target value fills both of the last two arguments.
        int opacity = (int) (100f - toAnimation.getAlpha() * 100f);
        imgObj.setFadeInOutMax((int) (100f - fromAnimation.getAlpha() * 100f), opacity, opacity);

        imgObj.setBlendEnabled(mediaObject.isBlendEnabled());
        imgObj.setBlendOneMode(mediaObject.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);
        // The mask is applied only when its media file exists.
        if (null != mediaObject.getMaskObject()
                && MiscUtils.existsFile(null, mediaObject.getMaskObject().getMediaPath())) {
            imgObj.setGrayMediaFilePath(mediaObject.getMaskObject().getMediaPath(), 1, 0xff, null);
        }
    }

    /**
     * Truncates the edges to integers and passes each size through MiscUtils.alignValue with 2.
     * For example, RectF(10.7, 5.2, 111.9, 56) starts from left 10, top 5, width 101 and height 50
     * before alignment.
     */
    static Rect toAlignedRect(final RectF rect) {
        Rect result = new Rect();
        result.left = (int) rect.left;
        result.top = (int) rect.top;
        result.right = result.left + MiscUtils.alignValue((int) rect.width(), 2);
        result.bottom = result.top + MiscUtils.alignValue((int) rect.height(), 2);
        return result;
    }

    /**
     * Centres a box with aspect ratio dstAspect inside a host box at the origin. For host 400x200
     * and aspect 0.5, the width is 100, so the box is (150,0,250,200). For host 200x400 and aspect
     * 2, the width doesn't fit, so the height is 100 and the box is (0,150,200,250).
     */
    public static void fitRect(float hostWidth, float hostHeight,
                               float dstAspect, RectF dstRect) {
        int mTemp = Math.round((hostHeight) * dstAspect);
        if (hostWidth >= mTemp) {
            dstRect.left = ((hostWidth - mTemp) / 2);
            dstRect.right = mTemp + dstRect.left;

            dstRect.top = 0;
            dstRect.bottom = (hostHeight);
        } else {
            dstRect.left = 0;
            dstRect.right = (hostWidth);
            int mTemp2 = (int) (hostWidth / dstAspect);
            float mbord = (hostHeight - mTemp2) / 2;
            dstRect.top = mbord;
            dstRect.bottom = (mbord + mTemp2);
        }
    }

    /**
     * 将相对坐标矩形转化为像素单位
     */
    private static RectF toPixelRect(RectF rectF, Rect bounds) {
        // Null or empty input returns null. Otherwise each edge is mapped into bounds, so bounds
        // (0,0,1000,500) and (0.1,0.2,0.5,0.6) give (100,100,500,300). Null bounds leave the
        // values unscaled, and each side is then raised to at least 1.6 with the top-left corner
        // kept.
        RectF rectWorld = null;
        if (rectF != null && !rectF.isEmpty()) {
            rectWorld = new RectF(rectF);
            if (bounds != null) {// 坐标系转有百分比到到像素。
                int width = bounds.width();
                int height = bounds.height();
                rectWorld.set(bounds.left + width * rectWorld.left, bounds.top + height * rectWorld.top, bounds.left + width * rectWorld.right,
                        bounds.top + height * rectWorld.bottom);
            }
            final float MIN_WIDTH_ALWAYSSHOW = 1.6f;
            float width = rectWorld.width(), height = rectWorld.height();
            // 宽高最小值固定为设置值
            if (width < MIN_WIDTH_ALWAYSSHOW || height < MIN_WIDTH_ALWAYSSHOW) {
                rectWorld.set(rectWorld.left, rectWorld.top, rectWorld.left + Math.max(MIN_WIDTH_ALWAYSSHOW, width), rectWorld.top
                        + Math.max(MIN_WIDTH_ALWAYSSHOW, height));
            }
        }
        return rectWorld;
    }
}
