/*
 * Decides whether an export can simply reproduce one source video instead of being encoded. build
 * rejects in stages: first anything added at project level, then anything on the single scene,
 * then any edit to its single medium, and finally an output width or ratio that differs from the
 * medium's own. It returns that MediaObject only when every check passes. The stateless helpers
 * count a null list as empty and filter id 0 as plain, so callers may pass null for any unused
 * list.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.vecore.Music;
import com.rd.vecore.models.BlendEffectObject;
import com.rd.vecore.models.CustomDrawObject;
import com.rd.vecore.models.DewatermarkObject;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.Trailer;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.WatermarkBuilder;
import com.rd.vecore.models.caption.CaptionLiteObject;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.effect.AEFragmentTrack;
import com.rd.vecore.models.effect.EffectConfig;
import com.rd.xpk.editor.modal.AnimationEffects;

import java.util.List;

/**
 * Finds the exports that need no encoding: a project of one whole, unedited video exported at its
 * own size and ratio is a copy of that file.
 */
public class ExportClipBuilder {

    /**
     * The project's only media object when the export would reproduce it unchanged, else null.
     * aspectRatio and videoWidth are the export's (0 or less: taken from the media).
     */
    public static MediaObject build(float aspectRatio, int videoWidth, int mvId,
                                    boolean multiFilter, List<Music> musicList,
                                    WatermarkBuilder watermarkBuilder, Trailer trailer,
                                    List<Scene> scenes, int exportDuration,
                                    List<CaptionLiteObject> subtitles,
                                    List<CaptionLiteObject> maskedSubtitles,
                                    List<CaptionObject> captions,
                                    List<DewatermarkObject> dewatermarks,
                                    List<BlendEffectObject> mvEffects,
                                    List<AnimationEffects> animationEffects,
                                    List<EffectConfig> effectList,
                                    List<AEFragmentTrack> aeFragments,
                                    List<CustomDrawObject> customDraws) {
        // A music list, captions, effects, custom drawing, an MV id, a watermark, a trailer or a
        // fixed duration each rule out a copy. The scene list must hold exactly one scene, and the
        // null test comes first so that size() is never called on null.
        if (mvId != 0 || watermarkBuilder != null || trailer != null || exportDuration > 0
                || !isEmpty(musicList) || !isEmpty(subtitles) || !isEmpty(maskedSubtitles)
                || !isEmpty(captions) || !isEmpty(dewatermarks) || !isEmpty(mvEffects)
                || !isEmpty(animationEffects) || !isEmpty(effectList) || !isEmpty(aeFragments)
                || !isEmpty(customDraws) || scenes == null || scenes.size() != 1) {
            return null;
        }
        Scene scene = scenes.get(0);
        // Scene filters must all be plain. A null media list is rejected before its size is read.
        if (!isPlain(scene.getFilterList()) || scene.getAllMedia() == null
                || scene.getAllMedia().size() != 1) {
            return null;
        }
        MediaObject mo = scene.getAllMedia().get(0);
        // The whole source must come through unchanged. A trim end of 0 counts as no trim, and so
        // does one at or past the intrinsic duration; a trim end of 8 against an intrinsic 10 is
        // rejected. A null flip, music filter or crop rect, or an empty crop rect, counts as
        // unset. Mix factor must be exactly 100 and alpha exactly 1.
        if (mo.getMediaType() != MediaType.MEDIA_VIDEO_TYPE || mo.getSpeed() != 1
                || mo.getTrimStart() > 0 || (mo.getTrimEnd() > 0
                && mo.getTrimEnd() < mo.getIntrinsicDuration())
                || mo.getAngle() != 0 || (mo.getFlipType() != null
                && mo.getFlipType() != FlipType.FLIP_TYPE_NONE)
                || (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty())
                || mo.isAudioMute() || mo.getMixFactor() != 100 || mo.getAlpha() != 1
                || !isPlain(mo.getFilterList()) || !isEmpty(mo.getEffectInfos())
                || !isEmpty(mo.getAnimGroupList()) || mo.getMaskObject() != null
                || (mo.getMusicFilterType() != null
                && mo.getMusicFilterType() != MusicFilterType.MUSIC_FILTER_NORMAL)) {
            return null;
        }
        int width = mo.getWidth();
        int height = mo.getHeight();
        // Zero or negative sizes are rejected first, which also keeps the division below from
        // dividing by zero. Ratios are compared with a 0.01 tolerance. For 1920x1080 (about
        // 1.7778), a ratio of 16/9 passes, while 1.75 (0.028 away) or a videoWidth of 1280 fails.
        if (width <= 0 || height <= 0 || (videoWidth > 0 && videoWidth != width)
                || (aspectRatio > 0 && Math.abs(aspectRatio - width / (float) height) > 0.01f)) {
            return null;
        }
        return mo;
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * No filter, or only the plain one (id 0).
     */
    private static boolean isPlain(List<VisualFilterConfig> filters) {
        // An empty or null list is plain. A single filter with a non-zero id makes the whole list
        // non-plain.
        if (filters != null) {
            for (VisualFilterConfig filter : filters) {
                if (filter.getId() != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
