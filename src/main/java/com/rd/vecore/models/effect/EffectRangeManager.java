/*
 * Turns a media object's effect list into time ranges (EffectConfig) keyed by each EffectInfo,
 * shifted by the trimmed start and clipped to the trimmed end. applyEffects rebuilds the whole map
 * from an effect list and fills a caller-supplied list with the effects that survive. setRange
 * stores new trim bounds and re-derives ranges for the media object's current effects. Both paths
 * share createRange, which applies the offset and the clamp, and both treat the SLOW..REVERSE
 * effect types apart by giving them unshifted ranges. isUnedited separately reports whether the
 * media object is a video with every edit left at its default.
 */
package com.rd.vecore.models.effect;

import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.EffectInfo;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.utils.aefragment.MediaHelper;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 特效时间范围管理类.
 */
public final class EffectRangeManager {
    /**
     * Maps each accepted effect to its computed range; applyEffects empties it first, while
     * setRange replaces it entry by entry.
     */
    private Map<EffectInfo, EffectConfig> rangeMap = new HashMap<EffectInfo, EffectConfig>();

    /**
	 * 范围起始时长(剪裁后的视频起始)
	 */
	private float rangeStart = 0;
	/**
	 * 结束时长(剪裁后的视频结束),默认为0,表示不裁切
	 */
	private float maxEnd = 0;
	private final MediaObject mediaObject;
    /**
     * Held only for callers through the getter and setter, as is animationEffects; nothing else in
     * this class reads either field.
     */
    private MGroup group;
    private List<AnimationEffects> animationEffects;

    public MGroup getMGroup() {
        return group;
    }

    public void setGroup(MGroup group) {
        this.group = group;
    }

    public List<AnimationEffects> getAnimationEffects() {
        return animationEffects;
    }

    public void setAnimationEffects(List<AnimationEffects> animationEffects) {
        this.animationEffects = animationEffects;
    }

	public EffectRangeManager(MediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	@SuppressWarnings("unused")
	private EffectRangeManager() {
		this.mediaObject = null;

	}

    /**
     * Returns true only for a video with no effects, no flip, an absent or empty clip rectangle,
     * speed 1, full intrinsic duration, angle 0, keep-aspect fit (or none), no animation groups,
     * and either no filters or a single filter that reports itself invalid; any other media type
     * gives false.
     */
    public boolean isUnedited() {
        if (mediaObject.getMediaType() != MediaType.MEDIA_VIDEO_TYPE) {
            return false;
        }
        ArrayList<EffectInfo> effectInfos = mediaObject.getEffectInfos();
        if ((effectInfos != null && effectInfos.size() > 0)
                || (mediaObject.getFlipType() != null
                && mediaObject.getFlipType() != FlipType.FLIP_TYPE_NONE)
                || (mediaObject.getClipRectF() != null && !mediaObject.getClipRectF().isEmpty())
                || mediaObject.getSpeed() != 1.0f
                || mediaObject.getDuration() != mediaObject.getIntrinsicDuration()
                || mediaObject.getAngle() != 0
                || (mediaObject.getAspectRatioFitMode() != null && mediaObject.getAspectRatioFitMode() != AspectRatioFitMode.KEEP_ASPECTRATIO)
                || (mediaObject.getAnimGroupList() != null && mediaObject.getAnimGroupList().size() > 0)) {
            return false;
        }
        List<VisualFilterConfig> filterList = mediaObject.getFilterList();

        if (filterList == null || filterList.size() == 0) {
            return true;
        }
        if (filterList != null) {
            if (filterList.size() == 1) {
                VisualFilterConfig vfc = filterList.get(0);
                if (!vfc.isValid()) {
                    return true;
                }
                return false;

            } else {
                // Two or more filters give false here.
                return filterList.size() <= 1;
            }

        }
        return false;
    }


    /**
     * 获得实例化的range
     */
	public List<EffectConfig> getEffectConfigs() {
		// Returns null rather than an empty list when no ranges exist; otherwise the order follows
		// HashMap iteration, not the order in which effects were added.
		if (rangeMap == null || rangeMap.size() <= 0) {
			return null;
		}
		ArrayList<EffectConfig> ranges = new ArrayList<EffectConfig>();
		Set<Map.Entry<EffectInfo, EffectConfig>> set = rangeMap.entrySet();
		if (set != null) {
			for (Map.Entry<EffectInfo, EffectConfig> entry : set) {
				if (entry == null) {
					continue;
				}
				EffectConfig range = entry.getValue();
				if (range != null) {
					ranges.add(range);
				}
			}
		}
		return ranges;
	}

    /**
     * 设置range起始时长
     *
     * @param from 范围起始时长
     * @param to   结束时长,默认为0,表示不裁切
     */
	public void setRange(float from, float to) {
		this.rangeStart = from;
		this.maxEnd = to;
		// Without a media object only the bounds are stored; they still shape ranges built by
		// later applyEffects calls through createRange.
		if (mediaObject != null) {
			rebuildRanges();
		}
	}

	/**
	 * 关联
	 */
	private void rebuildRanges() {
		ArrayList<EffectInfo> effectInfos = mediaObject.getEffectInfos();
		if (effectInfos == null) {
			return;
		}
		for (int i = 0; i < effectInfos.size(); i++) {
			EffectInfo effectInfo = effectInfos.get(i);
			// Drops any previous range for this effect before recomputing, so new bounds replace
			// old ranges rather than adding to them.
			rangeMap.remove(effectInfo);
			EffectConfig range = null;
			EffectType effectType = effectInfo.getEffectType();
			// Relies on enum declaration order: every type declared from SLOW to REVERSE inclusive
			// keeps filter id -1 and its own start and end, without the rangeStart shift or the
			// maxEnd clamp.
			if (effectType.ordinal() >= EffectType.SLOW.ordinal() && effectType.ordinal() <= EffectType.REVERSE.ordinal()) {
				range = new EffectConfig(-1, effectType, effectInfo.getStartTime(), effectInfo.getEndTime());
			} else {
				range = createRange(effectInfo);
			}
			if (range != null) {
				rangeMap.put(effectInfo, range);
			} else {
				// An effect whose range collapses after clamping is removed from the media
				// object's own list.
				mediaObject.getEffectInfos().remove(effectInfo);
			}

		}
    }

	/**
	 * Shifts the effect's times by rangeStart and clamps the end to maxEnd when maxEnd is
	 * positive; e.g. rangeStart 2, effect 1..5 and maxEnd 5 give 3..min(5,7) = 3..5, while maxEnd
	 * 3 gives 3..3 and so null. Extra attr values pass straight to the EffectConfig.
	 */
	private EffectConfig createRange(EffectInfo effectInfo, Object... attr) {
		float from = rangeStart + effectInfo.getStartTime();
		float to = rangeStart + effectInfo.getEndTime();
		float maxEnd = this.maxEnd;
		if (maxEnd > 0) {
			to = Math.min(maxEnd, to);
		}
		if (from < to) {
			return new EffectConfig(effectInfo.getFilterId(), effectInfo.getEffectType(), from, to, attr);
		}
		return null;
	}

	/**
	 * Recreates the map if it is null, otherwise empties it in place.
	 */
	private void clearRanges() {
		if (rangeMap == null) {
			rangeMap = new HashMap<EffectInfo, EffectConfig>();
		} else {
			rangeMap.clear();
		}
    }

    /**
     * 将有效特效加入tempEffects并建立对应的range; 无特效时清除imageObject的滤镜类型
     */
    public void applyEffects(ArrayList<EffectInfo> effects, ArrayList<EffectInfo> tempEffects,
                             ImageObject imageObject) {
        // Every call starts from an empty map, so ranges from earlier calls are not kept.
        clearRanges();
        boolean isVideo = false;
        if (effects != null) {
            int size = effects.size();
            if (size > 0) {
                // Set as soon as the list is non-empty, even if every entry is later skipped.
                isVideo = true;
                for (int i = 0; i < size; i++) {
                    EffectInfo effectInfo = effects.get(i);
                    if (effectInfo == null)
                        continue;
                    // Effects that already carry a filter id are passed on as they are and get no
                    // range.
                    if (-1 != effectInfo.getFilterId()) {
                        tempEffects.add(effectInfo);
                        continue;
                    }
                    if (effectInfo.getEffectType() == null)
                        continue;
                    // 特殊特效,不经VisualFilter处理
                    EffectType effectType = effectInfo.getEffectType();
                    if (effectType.ordinal() >= EffectType.SLOW.ordinal() && effectType.ordinal() <= EffectType.REVERSE.ordinal()) {
                        tempEffects.add(effectInfo);
                        rangeMap.put(effectInfo,
                                new EffectConfig(-1, effectType, effectInfo.getStartTime(),
                                        effectInfo.getEndTime()));

                    } else {
                        // Effects whose clamped range is empty are left out of both tempEffects
                        // and the map.
                        EffectConfig range = createRange(effectInfo);
                        if (range != null) {
                            tempEffects.add(effectInfo);
                            rangeMap.put(effectInfo, range);
                        }
                    }
                }
                // Runs once after the loop, with the media object's output aspect ratio.
                MediaHelper.applyFilters(imageObject, mediaObject,
                        mediaObject.getOutputAspectRatio());
            }
        }
        // A null or empty effect list resets the image object's filter type to 0 instead of
        // applying filters.
        if (!isVideo) {
            if (imageObject != null)
                imageObject.setFilterType(0);
        }

	}

}
