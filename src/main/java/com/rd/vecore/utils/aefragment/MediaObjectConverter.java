/*
 * Converts a MediaObject into renderer objects (ImageObject or VideoObject) and appends them to
 * lists the caller supplies. Along the way it maps normalized 0–1 geometry into pixel coordinates
 * inside a show rectangle and turns seconds into milliseconds with MiscUtils.s2ms. Static media go
 * through fillImageObject. addAnimationImages and addAnimationVideos split keyframed media into
 * one object per pair of consecutive keyframes, with geometry from
 * AnimationLayoutHelper.buildRectAnimation and, in combination mode, timing from
 * fixImageCombinationTimeline. createAnimationImage and createAnimationVideo build a single object
 * that carries every quad keyframe, through buildAnimationImage. Videos with unmuted audio are
 * also added to an audio list, so the same object sits in both lists; all methods are static and
 * share no state.
 */
package com.rd.vecore.utils.aefragment;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.rd.vecore.models.AnimationGroup;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.PointQuad;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;

import java.util.List;

/**
 * 同步MediaObject到xpkVideo
 */
public class MediaObjectConverter {

    /**
     * Fills placement, layout mode, clip, angle, trim, flip, timeline, filters, fade alpha, blend
     * and mask from the media. Callers pass isComplex as true in combination mode and may
     * overwrite the layout mode and timeline set here afterwards. Placement comes either from a
     * normalized rectangle or from four normalized corner points.
     */
    public static void fillImageObject(Context context, ImageObject imObj
            , final MediaObject mo, boolean imageCombination, Rect showRect, boolean isComplex) {
        // Only still images can have their default animation cleared; video media keep whatever
        // animation type the object already has.
        if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE && mo.isClearImageDefaultAnimation())
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // show becomes 1 once a placement rectangle exists. While it stays 0, the layout-mode
        // block below is skipped and the clip can only come from an explicit crop.
        int show = 0;
        RectF pRect = null;
        PointQuad quad = null;
        if (mo.isShowByRectF()) {
            RectF srcRect = mo.getShowRectF();
            AspectRatioFitMode fitMode = mo.getAspectRatioFitMode();
            // An empty or missing rectangle falls back to the full area (0,0,1,1) in expanding
            // mode, and in keep-aspect mode only when isComplex is true. In any other case an
            // empty rectangle leaves show at 0 and pRect null.
            if (fitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                if (srcRect == null || srcRect.isEmpty())
                    srcRect = new RectF(0, 0, 1, 1);
            } else if (fitMode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                if (isComplex && (srcRect == null || srcRect.isEmpty())) {
                    srcRect = new RectF(0, 0, 1, 1);
                }
            }

            if (srcRect != null && !srcRect.isEmpty()) {
                // Example: srcRect (0.25,0,0.75,1) inside showRect (0,0,800,600) maps to pixels
                // (200,0,600,600).
                pRect = mapRect(srcRect, showRect);
                show = 1;
            }

        } else {
            // In quad mode all four corners and showRect must be non-null, because mapPoint
            // returns null otherwise and the bounding-box step reads the x and y of each point.
            PointF pt1 = mapPoint(mo.getLt(), showRect);
            PointF pt2 = mapPoint(mo.getRt(), showRect);
            PointF pt3 = mapPoint(mo.getLb(), showRect);
            PointF pt4 = mapPoint(mo.getRb(), showRect);
            quad = new PointQuad(pt1, pt2, pt3, pt4);
            // pRect is the axis-aligned bounding box of the quad. For example, corners (100,50),
            // (300,80), (90,200) and (310,220) give (90,50,310,220).
            pRect = new RectF(Math.min(Math.min(pt1.x, pt2.x), Math.min(pt3.x, pt4.x)),
                    Math.min(Math.min(pt1.y, pt2.y), Math.min(pt3.y, pt4.y)),
                    Math.max(Math.max(pt1.x, pt2.x), Math.max(pt3.x, pt4.x)),
                    Math.max(Math.max(pt1.y, pt2.y), Math.max(pt3.y, pt4.y))
            );
            show = 1;
        }
        if (show != 0) {
            // Layout mode follows the fit mode: keep-aspect gives 1, ignore-aspect gives 0, and
            // any other mode (expanding) gives 2.
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                imObj.setLayoutMode(1);
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
                imObj.setLayoutMode(0);
            } else {
                imObj.setLayoutMode(2);
            }
        }

        Rect clip = null;
        RectF bCropRect = mo.getClipRectF();
        // An explicit crop overrides the fit-mode layout. The mode becomes 0 if the media is
        // placed and 1 if it is not, and a placed media then ends at mode 2.
        if (bCropRect != null && !bCropRect.isEmpty()) {
            if (show != 0) {
                imObj.setLayoutMode(0);
            } else {
                imObj.setLayoutMode(1);
            }
            clip = new Rect();
            // Left and top are truncated to int. Width and height are truncated before they go
            // through MiscUtils.alignValue with 2, so right and bottom are measured from the
            // truncated origin.
            clip.left = (int) (bCropRect.left);
            clip.top = (int) (bCropRect.top);
            clip.right = clip.left + MiscUtils.alignValue((int) bCropRect.width(), 2);
            clip.bottom = clip.top + MiscUtils.alignValue((int) bCropRect.height(), 2);

            RectF srcRect = mo.getShowRectF();
            if (show != 0) {
                // pRect is recomputed from the raw show rectangle, not the defaulted one. In quad
                // mode this also replaces the corner bounding box.
                pRect = mapRect(srcRect, showRect);
                imObj.setLayoutMode(2);
            }
        } else if (show != 0) {
            // Without a crop, expanding mode asks MiscUtils.fixClipRect for a source clip that
            // matches pRect. Width and height are swapped at 90 or 270 degrees so the source size
            // agrees with the rotated frame.
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                clip = new Rect();
                if (mo.getAngle() == 90 || mo.getAngle() == 270)
                    MiscUtils.fixClipRect(pRect, mo.getHeight(), mo.getWidth(), clip);
                else
                    MiscUtils.fixClipRect(pRect, mo.getWidth(), mo.getHeight(), clip);
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                RectF tRect = new RectF();
                // Adding 0f forces float division: 1920 by 1080 gives about 1.777 instead of the
                // integer 1.
                float aspect = mo.getWidthInternal() / (mo.getHeightInternal() + 0f);
                // fitAspectRect only receives the target width and height, so its result is
                // relative to the origin. The offsets below move it back inside pRect.
                AnimationLayoutHelper.fitAspectRect(pRect.width(), pRect.height(), aspect, tRect);
                float offsetX = pRect.left;
                float offsetY = pRect.top;
                pRect = new RectF(tRect.left + offsetX, tRect.top + offsetY, tRect.right + offsetX, tRect.bottom + offsetY);

                // In keep-aspect mode the whole source frame is shown; only the destination
                // rectangle shrinks to preserve the aspect ratio.
                clip = new Rect(0, 0, mo.getWidth(), mo.getHeight());
            } else
                clip = new Rect(0, 0, mo.getWidth(), mo.getHeight());
        }
        // The rectangle path passes the same pRect as both start and end rectangle, so the media
        // does not move. The quad path hands over the quad built above, or null when corners were
        // not used.
        if (mo.isShowByRectF()) {
            imObj.setShowRectangle(pRect, pRect);
        } else {
            imObj.setShowQuad2(quad);
        }
        imObj.setClipRectangle(clip, clip);
        imObj.setAngle(mo.getAngleInternal());
        // A non-positive intrinsic duration leaves the value given to the constructor in place.
        if (mo.getIntrinsicDuration() > 0)
            imObj.setIntrinsicDuration(MiscUtils.s2ms(mo.getIntrinsicDuration()));

        // The trim window is converted to milliseconds. Linear callers may clamp it again to the
        // space left on the timeline.
        imObj.setTimeRange(MiscUtils.s2ms(mo.getTrimStart()),
                MiscUtils.s2ms(mo.getTrimEnd()));
        applyFlip(imObj, mo);
        // A zero timeline end means nothing is set here; every caller assigns the timeline range
        // again afterwards.
        if (mo.getTimelineTo() != 0)
            imObj.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom()),
                    MiscUtils.s2ms(mo.getTimelineTo()));

        // The aspect ratio stays 0 for a null or empty showRect; a 1280x720 showRect gives about
        // 1.777.
        float aspectRatio = 0f;
        if (showRect != null && !showRect.isEmpty()) {
            aspectRatio = showRect.width() / (showRect.height() + 0f);
        }
        // Image-combination callers apply filters through MediaHelper. Otherwise the media object
        // binds the renderer object itself, with the same aspect ratio.
        if (imageCombination)
            MediaHelper.applyFilters(imObj, mo, aspectRatio);
        else
            mo.bindImageObjectInternal(imObj, aspectRatio);

        // Opacity is inverted into a percentage: alpha 1 gives 0, alpha 0.25 gives 75.
        int fadeAlpha = (int) (100f - mo.getAlpha() * 100);
        imObj.setFadeInOutMax(-1, -1, fadeAlpha);
        imObj.setBlendEnabled(mo.isBlendEnabled());
        // The one-blend mode is enabled only when the source blend factor is BLEND_GL_ONE.
        imObj.setBlendOneMode(mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);

        // A mask is attached only when the mask object exists and its file is found on disk.
        if (mo.getMaskObject() != null && MiscUtils.existsFile(context, mo.getMaskObject().getMediaPath())) {
            imObj.setGrayMediaFilePath(mo.getMaskObject().getMediaPath(), 1, 255, null);
        }

    }

    /**
     * 添加图片对象，返回该对象在时间线上占用的长度
     */
    public static int addImageMedia(Context context, List<VisualM> loImageObjList, PermutationMode permutation, MediaObject mo, int cstart, int currentDuration, int videoDefDuration, boolean isHide, boolean imageCombination, Rect showRect) {
        // Combination mode always returns 0; only the other branch computes a length.
        int timelineTotal = 0;
        // Seconds become milliseconds here, so 3.5 s gives 3500. This same value is used for the
        // linear-mode clamp below.
        int duration = MiscUtils.s2ms(mo.getIntrinsicDuration());
        ImageObject imObj = new ImageObject(mo.getMediaPath(), duration, mo.getWidthInternal(), mo.getHeightInternal());
        imObj.setBackgroundVisiable(mo.isBackgroundVisiable());

        // The background filter is set only when the background is visible.
        if (mo.isBackgroundVisiable()) {
            imObj.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }

        fillImageObject(context,imObj, mo, imageCombination, showRect, permutation == PermutationMode.COMBINATION_MODE);

        // Combination mode forces layout 0 and a static animation over what fillImageObject chose.
        // A hidden object gets an empty range; an invalid timeline (from below 0, or to not after
        // from) is replaced by 0 to the full duration.
        if (permutation == PermutationMode.COMBINATION_MODE) {
            imObj.setLayoutMode(0);
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
            if (isHide)
                imObj.setTimelineRange(0, 0);
            else if (mo.getTimelineFrom() < 0 || mo.getTimelineTo() <= mo.getTimelineFrom()) {
                imObj.setTimelineRange(0, MiscUtils.s2ms(mo.getDuration()));
            } else {
                imObj.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom()),
                        MiscUtils.s2ms(mo.getTimelineTo()));
            }
        } else {
            // In linear mode the trim is cut to the space left before currentDuration, which
            // fillImageObject's trim cannot exceed. Example: currentDuration 10000, cstart 8000
            // and duration 3500 give a time range of 0..2000.
            if ((currentDuration != 0) && (duration > currentDuration - cstart))
                imObj.setTimeRange(0, currentDuration - cstart);

            // Unlike combination mode, an invalid timeline here collapses to an empty range rather
            // than to the full duration.
            if (isHide)
                imObj.setTimelineRange(0, 0);
            else if (mo.getTimelineFrom() >= 0
                    && mo.getTimelineTo() > mo.getTimelineFrom())
                imObj.setTimelineRange(
                        MiscUtils.s2ms(mo.getTimelineFrom()),
                        MiscUtils.s2ms(mo.getTimelineTo()));
            else
                imObj.setTimelineRange(0, 0);

            final float lineDuration = mo.getLineDuration();

            // The length is the line duration in milliseconds, or the object's intrinsic duration
            // when there is none, minus videoDefDuration. Example: a 4 s line and videoDefDuration
            // 500 return 3500.
            timelineTotal = lineDuration > 0f ? MiscUtils.s2ms(lineDuration)
                    : (imObj.getIntrinsicDuration());
            timelineTotal -= videoDefDuration;
        }

        // The object is appended in every case, even when hidden or given an empty timeline.
        loImageObjList.add(imObj);
        return timelineTotal;
    }

    /**
     * 添加视频对象，有声音且不静音时同时加入audioList；返回线性模式下占用的时间线长度
     */
    public static int addVideoMedia(Context context, List<VisualM> loImgObjList,List<VideoObject> audioList,
                                     PermutationMode permutation, MediaObject mo, int cstart,
                                     int currentDuration, int videoDefDuration, boolean isHide, boolean imageCombination, int numOfTracks,
                                     Rect showRect,
                                     MusicFilterType musicType,
                                     float pitch,
                                     MusicFilterType.MusicReverbOption[] echoParam,
                                     MusicFilterType.MusicReverbOption[] reverbParam

    ) {
        int timelineTotal = 0;
        // The audio flag is passed to the constructor, and the same flag later decides whether the
        // object joins the audio list.
        VideoObject mVideoObject = new VideoObject(mo.getMediaPath(),
                MiscUtils.s2ms(mo.getIntrinsicDuration()), mo.getWidthInternal(),
                mo.getHeightInternal(), mo.isHasAudio());

        // fillImageObject runs first so the mode-specific setters below can overwrite its layout
        // mode, animation type, trim and timeline.
        fillImageObject(context, mVideoObject, mo, imageCombination, showRect, permutation == PermutationMode.COMBINATION_MODE);

        mVideoObject.setSpeed(mo.getSpeed());
        mVideoObject.setBackgroundVisiable(mo.isBackgroundVisiable());

        if (mo.isBackgroundVisiable()) {
            mVideoObject.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }

        mVideoObject.setMixFactor(mo.getMixFactor());
        mVideoObject.setSpeed(mo.getSpeed());

        mVideoObject.enableForceSW(mo.isForceSWDecoder());
        // Audio type is 2 for an independent mix factor and 0 otherwise. Unmuted audio is forced
        // to 2 further down.
        mVideoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);


        // In combination mode, a positive line duration places the clip at the media's timeline
        // and trims it to that length. Example: trimStart 2 s and line duration 5 s give a time
        // range of 2000..7000. Without a line duration the clip spans 0 to its duration.
        if (permutation == PermutationMode.COMBINATION_MODE) {
            mVideoObject.setLayoutMode(0);
            mVideoObject.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
            if (isHide) {
                mVideoObject.setTimelineRange(0, 0);
            } else {
                float lineDuration = mo.getLineDuration();
                if (lineDuration > 0) {
                    mVideoObject.setTimelineRange(
                            MiscUtils.s2ms(mo.getTimelineFrom()),
                            MiscUtils.s2ms(mo.getTimelineTo()));
                    mVideoObject.setTimeRange(MiscUtils.s2ms(mo.getTrimStart()),
                            MiscUtils.s2ms(lineDuration + mo.getTrimStart()));

                } else  {
                    mVideoObject.setTimelineRange(0, MiscUtils.s2ms(mo.getDuration()));
                }
            }

        } else {
            // Linear mode matches combination mode except that a missing line duration leaves an
            // empty timeline instead of the full duration.
            if (isHide) {
                mVideoObject.setTimelineRange(0, 0);
            } else {
                float lineDuration = mo.getLineDuration();
                if (lineDuration > 0) {
                    mVideoObject.setTimelineRange(
                            MiscUtils.s2ms(mo.getTimelineFrom()),
                            MiscUtils.s2ms(mo.getTimelineTo()));
                    mVideoObject.setTimeRange(MiscUtils.s2ms(mo.getTrimStart()),
                            MiscUtils.s2ms(lineDuration + mo.getTrimStart()));
                } else {
                    mVideoObject.setTimelineRange(0, 0);
                }
            }
        }
        // When the object would run past currentDuration, its end is cut while its start is kept.
        // Example: cstart 8000, currentDuration 10000 and timeStart 2000 give a range of
        // 2000..4000.
        if ((currentDuration != 0) && (mVideoObject.getDuration() + cstart > currentDuration)) {
            int mStart = mVideoObject.getTimeStart();
            mVideoObject.setTimeRange(mStart, mStart + currentDuration - cstart);
        }


        // isMute设置只受MediaObject的影响，所有设置完了，加到最后
        if (mo.isHasAudio()) {	// 必须是有音频 mediaObject
            // Mute is copied for every media that has audio. Only unmuted media get the audio
            // filter and mix factor, and they are also added to audioList.
            mVideoObject.setAudioMute(mo.isAudioMute());
            // 如果不要静音，才设置
            if (!mo.isAudioMute()) {
                mVideoObject.setAudioType(2);
                applyAudioFilter(mVideoObject, mo, musicType, pitch, echoParam, reverbParam);
                mVideoObject.setMixFactor(mo.getMixFactor());
                audioList.add(mVideoObject);
            }
        }

        // Only LINEAR_MODE contributes a length: the object's duration minus videoDefDuration. Any
        // other mode returns 0.
        if (permutation == PermutationMode.LINEAR_MODE) {
            timelineTotal += (mVideoObject.getDuration() - videoDefDuration);
        }

        // Repeat is decided last because it reads the final timeline range.
        applyRepeat(mVideoObject, mo);

        loImgObjList.add(mVideoObject);
        return timelineTotal;
    }

    /**
     * Repeat is switched on only for a non-empty timeline range with repeat enabled on the media;
     * it is never switched off here.
     */
    private static void applyRepeat(VideoObject video, MediaObject mo) {
        if (video.getTimelineFrom() < video.getTimelineTo() && mo.isEnableRepeat()) {
            video.enableRepeat(true);
        }
    }


    /**
     * 按动画关键帧把媒体拆分成多个图片对象，返回线性模式下占用的时间线长度
     */
    public static int addAnimationImages(List<VisualM> loImgObjList, PermutationMode permutation, MediaObject mo,
                                         AnimationGroup group, int currentDuration, int videoDefDuration,
                                         boolean isHide, int cstart, int timelineStart, Rect container) {
        // The keyframe list must hold at least one entry, because the first and last entries are
        // read without a size check.
        List<AnimationObject> list = group.getAnimationObjectList();
        final int nSize = list.size();
        AnimationObject start = list.get(0);

        int startIndex = 0;
        // A first keyframe at time 0 serves as the opening key, and segments start at index 1.
        // Otherwise a synthetic key at 0 comes first. Keyframes 0, 2, 5 give segments 0–2 and 2–5;
        // keyframes 1, 3 give 0–1 and 1–3.
        if (start.getAtTime() == 0)
            ++startIndex;
        else
            start = new AnimationObject(0);
        int timelineTotal = 0;
        for (int i = startIndex; i < nSize; ++i) {
            AnimationObject end = list.get(i);

            float moLineDuration = mo.getLineDuration();

            // A keyframe at or before 0, or past a positive media line duration, ends the loop.
            // The keyframes after it are dropped, but the trailing-segment step below still runs
            // from the last accepted key.
            if (end.getAtTime() <= 0 || (moLineDuration > 0 && end.getAtTime() > moLineDuration)) {
                Log.e("ApplyTimeEffectHandler", "createRectFImage: please check Image AnimationObject.setAtTime(float)\uff01"
                        + end + "  " + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + "   " + moLineDuration);
                break;
            }

            ImageObject imObj = new ImageObject(mo.getMediaPath(),
                    (int) (mo.getIntrinsicDuration() * 1000), mo.getWidthInternal(), mo.getHeightInternal());

            // Each segment's geometry and trim come from buildRectAnimation, which goes from the
            // start key to the end key inside container.
            AnimationLayoutHelper.buildRectAnimation(imObj, mo, start, end, container);
            imObj.setBackgroundVisiable(mo.isBackgroundVisiable());

            if (mo.isBackgroundVisiable()) {
                imObj.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }

            // A linear segment is clamped like a static image. Its timeline uses raw keyframe
            // times when hidden, or is shifted by the media timeline start when a line duration
            // exists: timelineFrom 10 s with segment 2–5 gives 12000..15000. Otherwise it is
            // offset by timelineStart, which is already in milliseconds.
            if (permutation != PermutationMode.COMBINATION_MODE) {
                if ((currentDuration != 0) && (imObj.getIntrinsicDuration() > currentDuration - cstart))
                    imObj.setTimeRange(0, currentDuration - cstart);

                if (isHide)
                    imObj.setTimelineRange(MiscUtils.s2ms(start.getAtTime()), MiscUtils.s2ms(end.getAtTime()));
                else if (mo.getLineDuration() > 0)
                    imObj.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom() + start.getAtTime()), MiscUtils.s2ms(mo.getTimelineFrom() + end.getAtTime()));
                else
                    imObj.setTimelineRange(MiscUtils.s2ms(start.getAtTime()) + timelineStart, MiscUtils.s2ms(end.getAtTime()) + timelineStart);
                // Each segment adds its own length and subtracts videoDefDuration once, so n
                // segments subtract it n times.
                float lineDuration = end.getAtTime() - start.getAtTime();
                timelineTotal += (lineDuration > 0f ? MiscUtils.s2ms(lineDuration) : imObj.getIntrinsicDuration());
                timelineTotal -= videoDefDuration;

                loImgObjList.add(imObj);
            } else if (!fixImageCombinationTimeline(imObj, mo, group, start, end, isHide)) {
                loImgObjList.add(imObj);
            } else {
                break;
            }
            // Each end key becomes the start of the next segment, so consecutive segments share
            // their boundary keyframe.
            start = end;
        }

        // A trailing segment covers the time from the last keyframe to the full duration: the
        // group line duration, else the media line duration, else the intrinsic duration.
        // Keyframes 0, 2, 5 with an 8 s line add a 5–8 segment that starts from the last accepted
        // key.
        float endTime = list.get(nSize - 1).getAtTime();
        float groupDuration = group.getLineDuration();
        float moDuration = mo.getLineDuration() > 0 ? mo.getLineDuration() : mo.getIntrinsicDuration();
        float duration = groupDuration > 0 ? groupDuration : moDuration;

        if (endTime > 0 && endTime < duration) {
            AnimationObject end = new AnimationObject(duration);
            ImageObject imObj = new ImageObject(mo.getMediaPath(), MiscUtils.s2ms(mo.getIntrinsicDuration()),
                    mo.getWidthInternal(), mo.getHeightInternal());
            AnimationLayoutHelper.buildRectAnimation(imObj, mo, start, end, container);
            imObj.setBackgroundVisiable(mo.isBackgroundVisiable());

            if (mo.isBackgroundVisiable()) {
                imObj.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }

            // fix stays false in linear mode, so the trailing object is always added there.
            boolean fix = false;
            if (permutation == PermutationMode.COMBINATION_MODE) {
                fix = fixImageCombinationTimeline(imObj, mo, group, start, end, isHide);
            } else {
                if ((currentDuration != 0) && (imObj.getIntrinsicDuration() > currentDuration - cstart))
                    imObj.setTimeRange(0, currentDuration - cstart);

                if (isHide)
                    imObj.setTimelineRange(MiscUtils.s2ms(start.getAtTime()), MiscUtils.s2ms(end.getAtTime()));
                else if (mo.getLineDuration() > 0)
                    imObj.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom() + start.getAtTime()), MiscUtils.s2ms(mo.getTimelineFrom() + end.getAtTime()));
                else
                    imObj.setTimelineRange(MiscUtils.s2ms(start.getAtTime()) + timelineStart, MiscUtils.s2ms(end.getAtTime()) + timelineStart);
                float lineDuration = end.getAtTime() - start.getAtTime();
                timelineTotal += (lineDuration > 0f ? MiscUtils.s2ms(lineDuration) : imObj.getIntrinsicDuration());
                timelineTotal -= videoDefDuration;
            }
            if (!fix) {
                loImgObjList.add(imObj);
            }
        }

        return timelineTotal;
    }

    /**
     * 组合模式下设置子对象的时间线；时间超出范围时返回true
     */
    private static boolean fixImageCombinationTimeline(ImageObject imObj, MediaObject mo, AnimationGroup group,
                                                       AnimationObject start, AnimationObject end, boolean isHide) {
        // All values here are in seconds; duration is the length of the parent media's timeline.
        float duration = mo.getTimelineTo() - mo.getTimelineFrom();
        float screenStart = group.getLineFrom();
        float screenEnd = group.getLineTo();

        // A group window that is negative, empty or longer than the parent falls back to the
        // parent timeline. Segment times are offset by timelineFrom and the end is capped at
        // timelineTo. Example: parent 10–16 and segment 4–9 give 14..16, while segment 7–9 starts
        // at 17 and returns true.
        if (screenStart < 0 || screenStart >= screenEnd || screenEnd > duration) {
            if (mo.getTimelineFrom() < mo.getTimelineTo()) {
                float target_start = mo.getTimelineFrom() + start.getAtTime();
                float target_end = mo.getTimelineFrom() + end.getAtTime();
                target_end = Math.min(mo.getTimelineTo(), target_end);
                if (target_start >= mo.getTimelineTo()) {
                    Log.e("ApplyTimeEffectHandler", "fixImageCombination:xx exception:  target childAnimMedia 222:" + target_start + "<>" + target_end + "  group:" + group + " parentMedia :" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + " object:" + end + " start:" + start);
                    return true;
                }

                // A hidden parent keeps the raw keyframe times; only the overflow check above uses
                // the shifted values.
                if (isHide)
                    imObj.setTimelineRange(MiscUtils.s2ms(start.getAtTime()), MiscUtils.s2ms(end.getAtTime()));
                else
                    imObj.setTimelineRange(MiscUtils.s2ms(target_start), MiscUtils.s2ms(target_end));
            } else {
                // If the parent's own timeline is empty or reversed, the raw keyframe times are
                // used without any overflow check.
                imObj.setTimelineRange(MiscUtils.s2ms(start.getAtTime()), MiscUtils.s2ms(end.getAtTime()));
            }
        } else {
            // With a valid group window, segment times are offset by the window start and capped
            // at the window end. Example: parent 10–20, group 2–6 and segment 0–3 give 12..15;
            // segment 3–5 gives 15..16; segment 5–7 starts at 17, past 16, and returns true.
            float dynTimelineTo;
            if (isHide) {
                // When hidden, the window is not shifted by the parent start, and it is capped by
                // the parent length rather than by its end.
                dynTimelineTo = Math.min(duration, screenEnd);
            } else {
                screenStart += mo.getTimelineFrom();
                dynTimelineTo = Math.min(mo.getTimelineTo(), screenEnd + mo.getTimelineFrom());
            }
            float target_start = screenStart + start.getAtTime();
            float target_end = screenStart + end.getAtTime();
            target_end = Math.min(dynTimelineTo, target_end);
            if (target_start >= dynTimelineTo) {
                Log.e("ApplyTimeEffectHandler", "fixImageCombination: exception: target childAnimMedia:" + target_start + "<>" + target_end + "  group:" + screenStart + "<>" + dynTimelineTo + " " + group + " parentMedia :" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + " object:" + end);
                return true;
            }
            imObj.setTimelineRange(MiscUtils.s2ms(target_start), MiscUtils.s2ms(target_end));
        }
        // false means the timeline was set and the caller should keep the object.
        return false;
    }

    /**
     * 按动画关键帧把视频拆分成多个视频对象，返回线性模式下占用的时间线长度
     */
    public static int addAnimationVideos(List<VisualM> loImgObjList, List<VideoObject> loVideoObject,
                                         PermutationMode permutation, MediaObject mo, AnimationGroup group,
                                         int cstart, int currentDuration, int videoDefDuration, boolean isHide, int timelineStart, Rect container) {
        // Mirrors addAnimationImages for video. Key differences: each segment is a VideoObject
        // built from mo.getDuration, keyframes are checked only for being positive, and unmuted
        // segments also join loVideoObject.
        List<AnimationObject> list = group.getAnimationObjectList();
        final int nSize = list.size();
        AnimationObject start = list.get(0);
        int startIndex = 0;
        if (start.getAtTime() == 0)
            ++startIndex;
        else
            start = new AnimationObject(0);
        int timelineTotal = 0;
        // fix records a combination-mode overflow; once set, the loop stops and the trailing
        // segment is skipped.
        boolean fix = false;
        for (int i = startIndex; i < nSize; ++i) {
            AnimationObject end = list.get(i);
            if (end.getAtTime() <= 0) {
                Log.e("ApplyTimeEffectHandler", "createRectFVideo: please check video AnimationObject.setAtTime(float)\uff01");
                break;
            }

            VideoObject mVideoObject = new VideoObject(mo.getMediaPath(), (int) (mo.getDuration() * 1000),
                    mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());

            AnimationLayoutHelper.buildRectAnimation(mVideoObject, mo, start, end, container);
            mVideoObject.setBackgroundVisiable(mo.isBackgroundVisiable());

            if (mo.isBackgroundVisiable()) {
                mVideoObject.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
            }

            mVideoObject.setMixFactor(mo.getMixFactor());
            mVideoObject.setSpeed(mo.getSpeed());
            mVideoObject.enableForceSW(mo.isForceSWDecoder());
            // The settings below are repeated for every segment because each one is an independent
            // VideoObject.
            mVideoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);

            if (permutation == PermutationMode.COMBINATION_MODE) {
                if (fixImageCombinationTimeline(mVideoObject, mo, group, start, end, isHide)) {
                    fix = true;
                    break;
                }
            } else {
                if (isHide)
                    mVideoObject.setTimelineRange(MiscUtils.s2ms(start.getAtTime()), MiscUtils.s2ms(end.getAtTime()));
                else if (mo.getLineDuration() > 0)
                    mVideoObject.setTimelineRange(
                            MiscUtils.s2ms(mo.getTimelineFrom() + start.getAtTime()),
                            MiscUtils.s2ms(mo.getTimelineFrom() + end.getAtTime()));
                else
                    mVideoObject.setTimelineRange(MiscUtils.s2ms(start.getAtTime()) + timelineStart, MiscUtils.s2ms(end.getAtTime()) + timelineStart);

                // The linear length is measured from the segment's timeline range as it was
                // actually set, minus videoDefDuration for each segment.
                timelineTotal += (mVideoObject.getTimelineTo() - mVideoObject.getTimelineFrom() - videoDefDuration);
            }
            // The trim end is cut per segment so no segment runs past currentDuration, with the
            // same arithmetic as addVideoMedia.
            if ((currentDuration != 0) && (mVideoObject.getDuration() + cstart > currentDuration)) {
                int mStart = mVideoObject.getTimeStart();
                mVideoObject.setTimeRange(mStart,
                        mStart + currentDuration - cstart);
            }

            // The segment is already in the visual list before its mute flag is set; both lists
            // hold the same instance.
            loImgObjList.add(mVideoObject);

            // A muted group silences every segment. Otherwise the media's own mute applies, and
            // only unmuted segments join the audio list. No audio filter is applied on this path.
            if (mo.isHasAudio()) {
                if (group.isAudioMute())
                    mVideoObject.setAudioMute(true);
                else {
                    mVideoObject.setAudioMute(mo.isAudioMute());

                    if (!mo.isAudioMute()) {
                        // 如果不要静音，才设置
                        mVideoObject.setMixFactor(mo.getMixFactor());
                        loVideoObject.add(mVideoObject);
                    }
                }
            }

            start = end;
        }

        // The trailing-segment length follows the same priority as for images, but falls back to
        // mo.getDuration instead of the intrinsic duration.
        float endTime = list.get(nSize - 1).getAtTime();
        float groupDuration = group.getLineDuration();
        float moDuration = mo.getLineDuration() > 0 ? mo.getLineDuration() : mo.getDuration();
        float duration = groupDuration > 0 ? groupDuration : moDuration;

        if (!fix && endTime > 0 && endTime < duration) {
            // The trailing end is the smaller of the media line duration and the group's line end.
            // Example: an 8 s line and a lineTo of 6 end the last segment at 6. A non-positive
            // result, such as with no line duration, adds no trailing segment.
            AnimationObject end = duration > 0 ? new AnimationObject(Math.min(mo.getLineDuration(), group.getLineTo())) : new AnimationObject(mo.getDuration());
            if (end.getAtTime() > 0) {
                // The trailing segment's intrinsic duration comes from moDuration, while the loop
                // segments use mo.getDuration.
                VideoObject mVideoObject = new VideoObject(mo.getMediaPath(), (int) (moDuration * 1000),
                        mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());

                AnimationLayoutHelper.buildRectAnimation(mVideoObject, mo, start, end, container);
                mVideoObject.setBackgroundVisiable(mo.isBackgroundVisiable());

                if (mo.isBackgroundVisiable()) {
                    mVideoObject.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
                }
                mVideoObject.setMixFactor(mo.getMixFactor());
                mVideoObject.setSpeed(mo.getSpeed());

                mVideoObject.enableForceSW(mo.isForceSWDecoder());
                mVideoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);

                if (permutation == PermutationMode.COMBINATION_MODE) {
                    fix = fixImageCombinationTimeline(mVideoObject, mo, group, start, end, isHide);
                } else {
                    if (isHide)
                        mVideoObject.setTimelineRange(MiscUtils.s2ms(start.getAtTime()), MiscUtils.s2ms(end.getAtTime()));
                    else if (mo.getLineDuration() > 0)
                        mVideoObject.setTimelineRange(
                                MiscUtils.s2ms(mo.getTimelineFrom() + start.getAtTime()),
                                MiscUtils.s2ms(mo.getTimelineFrom() + end.getAtTime()));
                    else
                        mVideoObject.setTimelineRange(MiscUtils.s2ms(start.getAtTime()) + timelineStart, MiscUtils.s2ms(end.getAtTime()) + timelineStart);

                    timelineTotal += (mVideoObject.getTimelineTo() - mVideoObject.getTimelineFrom() - videoDefDuration);
                }

                if ((currentDuration != 0)
                        && (mVideoObject.getDuration() + cstart > currentDuration)) {
                    int mStart = mVideoObject.getTimeStart();
                    mVideoObject.setTimeRange(mStart,
                            mStart + currentDuration - cstart);
                }
                // A segment rejected by fixImageCombinationTimeline is neither shown nor added to
                // the audio list.
                if (!fix) {
                    loImgObjList.add(mVideoObject);


                    if (mo.isHasAudio()) {
                        if (group.isAudioMute())
                            mVideoObject.setAudioMute(true);
                        else {
                            mVideoObject.setAudioMute(mo.isAudioMute());

                            if (!mo.isAudioMute()) {
                                // 如果不要静音，才设置
                                mVideoObject.setMixFactor(mo.getMixFactor());
                                loVideoObject.add(mVideoObject);
                            }
                        }
                    }
                }
            }
        }

        return timelineTotal;
    }

    /**
     * 按四点动画创建单个图片对象，返回线性模式下占用的时间线长度
     */
    public static int createAnimationImage(List<VisualM> loImageObjList, PermutationMode permutation, MediaObject mo, AnimationGroup animationGroup
            , int currentDuration, int videoDefDuration, boolean isHide, int cstart, int timelineStart, Rect container) {
        int timelineTotal = 0;
        ImageObject imObj = new ImageObject(mo.getMediaPath(), MiscUtils.s2ms(mo.getIntrinsicDuration()), mo.getWidthInternal(), mo.getHeightInternal());

        // buildAnimationImage puts every keyframe quad onto this one object and sets its clip,
        // trim, filters and blend. Only the timeline is decided here.
        buildAnimationImage(imObj, mo, animationGroup, container);
        imObj.setBackgroundVisiable(mo.isBackgroundVisiable());

        if (mo.isBackgroundVisiable()) {
            imObj.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }

        // In combination mode a valid group window (non-negative, non-empty and no longer than the
        // parent timeline) is shifted by the parent start: parent 10–20 with group 2–6 gives
        // 12000..16000. A hidden object keeps the raw window. An invalid window falls back to the
        // parent timeline or to 0..duration, and a hidden object gets an empty range.
        if (permutation == PermutationMode.COMBINATION_MODE) {
            imObj.setLayoutMode(0);
            float lineFrom = animationGroup.getLineFrom();
            float lineTo = animationGroup.getLineTo();

            if (lineFrom < 0 || lineFrom >= lineTo || lineTo > mo.getTimelineTo() - mo.getTimelineFrom()) {
                if (mo.getLineDuration() > 0) {
                    if (isHide)
                        imObj.setTimelineRange(0, 0);
                    else
                        imObj.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    if (isHide)
                        imObj.setTimelineRange(0, 0);
                    else
                        imObj.setTimelineRange(0, MiscUtils.s2ms(mo.getDuration()));
                }
            } else {
                if (isHide)
                    imObj.setTimelineRange(MiscUtils.s2ms(lineFrom), MiscUtils.s2ms(lineTo));
                else
                    imObj.setTimelineRange(MiscUtils.s2ms(lineFrom + mo.getTimelineFrom()), MiscUtils.s2ms(lineTo + mo.getTimelineFrom()));
            }
        } else {
            // In linear mode the trim is clamped to the remaining space. A hidden object spans its
            // intrinsic duration from 0, a positive line duration uses the parent timeline, and
            // otherwise the object starts at timelineStart, which is in milliseconds.
            if ((currentDuration != 0) && (imObj.getIntrinsicDuration() > currentDuration - cstart))
                imObj.setTimeRange(0, currentDuration - cstart);

            if (isHide)
                imObj.setTimelineRange(0, imObj.getIntrinsicDuration());
            else if (mo.getLineDuration() > 0)
                imObj.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
            else
                imObj.setTimelineRange(timelineStart, imObj.getDuration() + timelineStart);

            final float lineDuration = mo.getLineDuration();

            // As with static images, the returned length is the line duration or intrinsic
            // duration minus videoDefDuration; combination mode returns 0.
            timelineTotal += (lineDuration > 0f ? MiscUtils.s2ms(lineDuration)
                    : (imObj.getIntrinsicDuration()));
            timelineTotal -= videoDefDuration;
        }

        // This log is written at error level on every call, not only when something fails.
        Log.e("ApplyTimeEffectHandler", permutation + " createPointFImage: nTimelineTotal:" + timelineTotal
                + " trim:" + imObj.getTimeStart() + "<>" + imObj.getTimeEnd()
                + ">>line:>" + imObj.getTimelineFrom() + " < >" + imObj.getTimelineTo() + ">>mo.line:" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo()
                + ">>" + imObj.getIntrinsicDuration());
        loImageObjList.add(imObj);
        return timelineTotal;
    }

    /**
     * 按四点动画创建单个视频对象，线性模式下返回其时长
     */
    public static int createAnimationVideo(List<VisualM> loImageObjList, List<VideoObject> loVideoObjList, PermutationMode permutation, MediaObject mo, AnimationGroup animationGroup
            , int cstart, int currentDuration, int videoDefDuration, boolean isHide, int timelineStart, Rect container) {
        int timelineTotal = 0;
        VideoObject mVideoObject = new VideoObject(mo.getMediaPath(),
                (int) (mo.getIntrinsicDuration() * 1000), mo.getWidthInternal(),
                mo.getHeightInternal(), mo.isHasAudio());
        // The video shares the same keyframe and clip setup as images. buildAnimationImage skips
        // the intrinsic-duration override when it detects a VideoObject.
        buildAnimationImage(mVideoObject, mo, animationGroup, container);
        mVideoObject.setSpeed(mo.getSpeed());
        mVideoObject.setBackgroundVisiable(mo.isBackgroundVisiable());

        if (mo.isBackgroundVisiable()) {
            mVideoObject.setBackgroundFilterType(mo.getBackgroundFilterType(), mo.getBackgroundFilterParam());
        }

        mVideoObject.setMixFactor(mo.getMixFactor());
        mVideoObject.setSpeed(mo.getSpeed());

        mVideoObject.enableForceSW(mo.isForceSWDecoder());
        mVideoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);

        // In combination mode isHide is ignored. A valid group window is shifted by the parent
        // start; otherwise the parent timeline is used, or 0..duration when the parent timeline is
        // invalid.
        if (permutation == PermutationMode.COMBINATION_MODE) {
            mVideoObject.setLayoutMode(0);
            float lineFrom = animationGroup.getLineFrom();
            float lineTo = animationGroup.getLineTo();

            if (lineFrom < 0 || lineFrom >= lineTo || lineTo > mo.getTimelineTo() - mo.getTimelineFrom()) {
                if (mo.getTimelineFrom() < 0 || mo.getTimelineTo() <= mo.getTimelineFrom()) {
                    mVideoObject.setTimelineRange(0, MiscUtils.s2ms(mo.getDuration()));
                } else {
                    mVideoObject.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom()),
                            MiscUtils.s2ms(mo.getTimelineTo()));
                }
            } else {
                mVideoObject.setTimelineRange(
                        MiscUtils.s2ms(lineFrom + mo.getTimelineFrom()),
                        MiscUtils.s2ms(lineTo + mo.getTimelineFrom()));
            }
        } else {
            // In linear mode a hidden video spans its intrinsic duration from 0, a positive line
            // duration uses the parent timeline, and otherwise it starts at timelineStart, which
            // is in milliseconds.
            if (isHide)
                mVideoObject.setTimelineRange(0, mVideoObject.getIntrinsicDuration());
            else if (mo.getLineDuration() > 0)
                mVideoObject.setTimelineRange(MiscUtils.s2ms(mo.getTimelineFrom()), MiscUtils.s2ms(mo.getTimelineTo()));
            else
                mVideoObject.setTimelineRange(timelineStart, mVideoObject.getDuration() + timelineStart);
        }
        // The cut keeps the current trim start and limits the length to currentDuration minus
        // cstart.
        if ((currentDuration != 0)
                && (mVideoObject.getDuration() + cstart > currentDuration)) {
            int mStart = mVideoObject.getTimeStart();
            mVideoObject.setTimeRange(mStart,
                    mStart + currentDuration - cstart);
        }
        loImageObjList.add(mVideoObject);

        // A muted group overrides the media setting. Unmuted videos also join loVideoObjList
        // without an audio filter.
        if (mo.isHasAudio()) {
            if (animationGroup.isAudioMute())
                mVideoObject.setAudioMute(true);
            else {
                mVideoObject.setAudioMute(mo.isAudioMute());

                if (!mo.isAudioMute()) {
                    // 如果不要静音，才设置
                    mVideoObject.setMixFactor(mo.getMixFactor());
                    loVideoObjList.add(mVideoObject);
                }
            }
        }

        // Unlike the other builders, this returns the full duration without subtracting
        // videoDefDuration, and only in LINEAR_MODE.
        if (permutation == PermutationMode.LINEAR_MODE) {
            timelineTotal += mVideoObject.getDuration();
        }
        return timelineTotal;
    }


    /**
     * Builds one moving object from all the keyframes of group. The first keyframe sets the
     * starting quad and clip, the last keyframe within the duration sets the ending clip, and the
     * last keyframe in the list supplies the interpolation and filters. showRect must be non-null,
     * because its aspect ratio is used when binding.
     */
    private static void buildAnimationImage(ImageObject imObj, MediaObject mo, AnimationGroup group, Rect showRect) {
        if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE && mo.isClearImageDefaultAnimation())
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);

        List<AnimationObject> list = group.getAnimationObjectList();
        final AnimationObject animtionObject = list.get(0);

        PointF pt1, pt2, pt3, pt4;
        PointQuad quad;

        pt1 = mapPoint(animtionObject.getLt(), showRect);
        pt2 = mapPoint(animtionObject.getRt(), showRect);
        pt3 = mapPoint(animtionObject.getLb(), showRect);
        pt4 = mapPoint(animtionObject.getRb(), showRect);
        quad = new PointQuad(pt1, pt2, pt3, pt4);

        // Keyframe opacity is inverted into a percentage: alpha 0.4 gives 60.
        int alpha = (int) (100f - animtionObject.getAlpha() * 100f);

        imObj.addShowQuad2AndTime(quad, MiscUtils.s2ms(animtionObject.getAtTime()), alpha);

        // The bounding box of the first quad only determines the aspect ratio used for the source
        // clip.
        RectF minRect = new RectF(Math.min(Math.min(pt1.x, pt2.x), Math.min(pt3.x, pt4.x)),
                Math.min(Math.min(pt1.y, pt2.y), Math.min(pt3.y, pt4.y)),
                Math.max(Math.max(pt1.x, pt2.x), Math.max(pt3.x, pt4.x)),
                Math.max(Math.max(pt1.y, pt2.y), Math.max(pt3.y, pt4.y)));

        Rect clip = null, spec = null;
        // Clip priority is an explicit media crop, then an aspect-matched crop in expanding mode,
        // then the full internal size in keep-aspect mode, then the full getWidth by getHeight
        // frame.
        if (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty()) {
            clip = AnimationLayoutHelper.toRect(mo.getClipRectF());
        } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            clip = new Rect();
            float tagAspectRatio = minRect.width() / minRect.height();
            M.getClipSrcRect(mo.getWidthInternal(), mo.getHeightInternal(), tagAspectRatio, clip);
        } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
            RectF tRect = new RectF();
            float aspect = mo.getWidthInternal() / (mo.getHeightInternal() + 0f);
            AnimationLayoutHelper.fitAspectRect(minRect.width(), minRect.height(), aspect, tRect);
            clip = new Rect(0, 0, mo.getWidthInternal(), mo.getHeightInternal());
        } else {
            clip = new Rect(0, 0, mo.getWidth(), mo.getHeight());
        }

        final int nSize = list.size();
        float duration = mo.getLineDuration();
        float groupDuration = group.getLineDuration();
        // Keyframes are checked against the group line duration, else the media line duration,
        // else the media duration.
        duration = groupDuration > 0 ? groupDuration : (duration > 0 ? duration : mo.getDuration());

        // atTime starts as the last keyframe time scaled by speed, so speed 2 with a last key at 3
        // s gives 6. It is then reset to the last keyframe that fits the duration, scaled the same
        // way.
        float atTime = mo.getSpeed() * list.get(nSize - 1).getAtTime();
        AnimationObject ao = null;
        for (int i = 1; i < nSize; ++i) {
            AnimationObject animationObject = list.get(i);

            pt1 = mapPoint(animationObject.getLt(), showRect);
            pt2 = mapPoint(animationObject.getRt(), showRect);
            pt3 = mapPoint(animationObject.getLb(), showRect);
            pt4 = mapPoint(animationObject.getRb(), showRect);
            quad = new PointQuad(pt1, pt2, pt3, pt4);

            alpha = (int) (100f - animationObject.getAlpha() * 100f);

            // A keyframe past the duration is logged and skipped, but later keyframes are still
            // examined; the loop does not stop.
            if (animationObject.getAtTime() <= duration) {
                atTime = mo.getSpeed() * animationObject.getAtTime();
                ao = animationObject;
                imObj.addShowQuad2AndTime(quad, MiscUtils.s2ms(animationObject.getAtTime()), alpha);
            } else {
                Log.e("ApplyTimeEffectHandler", "buildMediaByAnimPointF: time error\uff1a atTime:" + animationObject.getAtTime() + ">> mo:" + mo.getIntrinsicDuration() + ">>" + duration);
            }
        }

        // The start clip comes from the first keyframe's clip when it is valid, and the end clip
        // from the last accepted keyframe. Each falls back to a copy of the base clip, so the two
        // sides never share one Rect instance.
        final AnimationObject crop_first = list.get(0);
        Rect startClip = (crop_first != null && crop_first.clipIsValid())
                ? AnimationLayoutHelper.toRect(new RectF(crop_first.getClipRect())) : new Rect(clip);

        final AnimationObject cropAO = ao;
        if (cropAO != null && cropAO.clipIsValid()) {
            spec = AnimationLayoutHelper.toRect(new RectF(cropAO.getClipRect()));
        }

        imObj.setClipRectangle(startClip, spec == null ? new Rect(clip) : spec);

        imObj.setAngle(mo.getAngleInternal());

        imObj.setLayoutMode(0);

        final AnimationObject lastObject = list.get(nSize - 1);
        // The interpolation is converted by ordinal, so the order of the model's interpolation
        // enum must match M.InterpolationType.
        if (lastObject != null && lastObject.getAnimationInterpolation() != null) {
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    M.InterpolationType.valueOf(lastObject.getAnimationInterpolation().ordinal()));
        } else
            imObj.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);

        // Only still images take the media's intrinsic duration here; video objects keep the value
        // they were built with.
        if (!(imObj instanceof VideoObject) && mo.getIntrinsicDuration() > 0)
            imObj.setIntrinsicDuration((int) (mo.getIntrinsicDuration() * 1000));

        // start_b is the first keyframe time scaled by speed. An invalid group trim (start not
        // before end, or end beyond the media duration) uses the media trim end. Otherwise the end
        // adds atTime and the group trim end: trimStart 1, first key 0, group trim 0.5–2 and
        // atTime 4 give 1500..7000.
        float start_b = list.get(0).getAtTime() * mo.getSpeed();
        if (group.getTrimStart() >= group.getTrimEnd() || group.getTrimEnd() > mo.getDuration()) {
            imObj.setTimeRange(MiscUtils.s2ms(start_b + mo.getTrimStart()),
                    MiscUtils.s2ms(mo.getTrimEnd()));
        } else {
            imObj.setTimeRange(MiscUtils.s2ms(start_b + mo.getTrimStart() + group.getTrimStart()),
                    MiscUtils.s2ms(mo.getTrimStart() + atTime + group.getTrimEnd()));
        }

        applyFlip(imObj, mo);

        // The last keyframe's filters replace the media's filter list when it has any. The third
        // argument is true only for the first filter added, because pos becomes 0 on the first
        // pass; addFilterTypeFinished closes the list.
        List<VisualFilterConfig> filterConfigs = list.get(nSize - 1).getVisualFilterConfigList();

        if (filterConfigs != null && filterConfigs.size() > 0) {
            int pos = -1;
            for (int k = 0, size = filterConfigs.size(); k < size; ++k) {
                VisualFilterConfig config = filterConfigs.get(k);
                imObj.addFilterType(config.getId(), config.build(), ++pos == 0);
            }
        } else {
            List<VisualFilterConfig> moFilterConfigs = mo.getFilterList();
            int pos = -1;
            for (int k = 0; moFilterConfigs != null && k < moFilterConfigs.size(); ++k) {
                imObj.addFilterType(moFilterConfigs.get(k).getId(), moFilterConfigs.get(k).build(), ++pos == 0);
            }
        }
        imObj.addFilterTypeFinished();
        mo.addBindedImageObjectInternal(imObj, showRect.width() / (float) showRect.height());
        imObj.setBlendEnabled(mo.isBlendEnabled());
        imObj.setBlendOneMode(mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);


        // The mask is attached only when its file exists; no Context is passed for this check.
        if (mo.getMaskObject() != null && MiscUtils.existsFile(null, mo.getMaskObject().getMediaPath())) {
            imObj.setGrayMediaFilePath(mo.getMaskObject().getMediaPath(), 1, 255, null);
        }
    }

    /**
     * 把相对坐标(0~1)映射到showRect中
     */
    public static PointF mapPoint(PointF point, Rect showRect) {
        // Example: (0.5,0.25) in Rect(100,50,500,450) gives 100+0.5*400=300 and 50+0.25*400=150. A
        // null point or rect returns null.
        if (point != null && showRect != null) {
            return new PointF(showRect.left + point.x * showRect.width(),
                    showRect.top + point.y * showRect.height());
        }
        return null;
    }

    /**
     * 把相对区域(0~1)映射到showRect中
     */
    public static RectF mapRect(RectF srcRect, Rect showRect) {
        // Each edge is scaled by the rect's integer width or height and offset by its left or top;
        // a null input returns null.
        if (srcRect != null && showRect != null) {
            final int w = showRect.width();
            final int h = showRect.height();
            return new RectF(showRect.left + w * srcRect.left,
                    showRect.top + h * srcRect.top,
                    showRect.left + w * srcRect.right,
                    showRect.top + h * srcRect.bottom
            );
        }
        return null;
    }

    /**
     * The media's own filter takes priority, then the one passed in, then MUSIC_FILTER_NORMAL.
     * Custom effect parameters are built only for MUSIC_FILTER_CUSTOM, and filters are passed by
     * ordinal.
     */
    public static void applyAudioFilter(AudioObject ao, MediaObject mo, MusicFilterType musicFilterType, float pitchFactor, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam) {
        MusicFilterType audioFilterType = mo.getMusicFilterType();

        if (audioFilterType != null) {
            ao.setAudioFilterType(audioFilterType.ordinal(), audioFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(
                    mo.getPitch(),
                    mo.getEchoParam(),
                    mo.getReverbParam()
            ) : null);
        } else {
            if (musicFilterType != null) {
                ao.setAudioFilterType(musicFilterType.ordinal(),
                        musicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(pitchFactor, echoParam, reverbParam) : null);
            } else {
                ao.setAudioFilterType(MusicFilterType.MUSIC_FILTER_NORMAL.ordinal());
            }
        }
    }

    public static AudioObject.AudioEffectParams buildAudioEffectParams(
            float pitchFactor,
            MusicFilterType.MusicReverbOption[] echoParam,
            MusicFilterType.MusicReverbOption[] reverbParam
    ) {
        AudioObject.AudioEffectParams params = new AudioObject.AudioEffectParams();
        // The pitch factor is mapped linearly: 0 gives 0.8655366 and 1 gives about 1.1553527.
        float pitchF = pitchFactor * 0.28981614f + 0.8655366f;
        params.setPitch(pitchF);

        AudioObject.AudioEffectParams.DelayParam[] safeEchoParam = null;

        // A null option array leaves that parameter null, and an empty array yields an empty one.
        // Each entry is converted with toReverOption, so the entries must not be null.
        if (echoParam != null && echoParam.length >= 0) {
            safeEchoParam = new AudioObject.AudioEffectParams.DelayParam[echoParam.length];
            for (int i = 0, size = echoParam.length; i < size; ++i) {
                safeEchoParam[i] = echoParam[i].toReverOption();
            }
        }

        params.setEchoParam(safeEchoParam);

        AudioObject.AudioEffectParams.DelayParam[] safeReverbParam = null;

        if (reverbParam != null && reverbParam.length >= 0) {
            safeReverbParam = new AudioObject.AudioEffectParams.DelayParam[reverbParam.length];
            for (int i = 0, size = reverbParam.length; i < size; ++i) {
                safeReverbParam[i] = reverbParam[i].toReverOption();
            }

        }
        params.setReverbParam(safeReverbParam);

        return params;
    }


    /**
     * Same selection as the AudioObject overload, for video objects whose own audio is mixed in.
     */
    public static void applyAudioFilter(VideoObject ao, MediaObject mo, MusicFilterType musicFilterType, float pitchFactor, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam) {
        MusicFilterType audioFilterType = mo.getMusicFilterType();

        if (audioFilterType != null) {
            ao.setAudioFilterType(audioFilterType.ordinal(), audioFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(
                    mo.getPitch(),
                    mo.getEchoParam(),
                    mo.getReverbParam()
            ) : null);
        } else {
            if (musicFilterType != null) {
                ao.setAudioFilterType(musicFilterType.ordinal(),
                        musicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(pitchFactor, echoParam, reverbParam) : null);
            } else {
                ao.setAudioFilterType(MusicFilterType.MUSIC_FILTER_NORMAL.ordinal());
            }
        }
    }


    /**
     * Horizontal flip maps to 1 and vertical to 2; any other value, null included, maps to 0.
     */
    public static void applyFlip(ImageObject imageObject, MediaObject mediaObject) {
        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            imageObject.setFlipType(1);
        } else {
            if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
                imageObject.setFlipType(2);
            } else {
                imageObject.setFlipType(0);
            }
        }
    }


}
