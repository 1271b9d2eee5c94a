/*
 * Turns effect configurations into animation lists and resolves how several configurations share
 * one timeline. getAnimations picks a generator: a type-only config (id -1) uses one registered in
 * a static table keyed by EffectType, while a config with an id gets a FilterEffectGenerator built
 * from that id. collect groups a list of configs by identity and merges overlapping entries of the
 * same identity. It trims or splits entries where a later config of another identity overlaps
 * them, then appends the groups to the result in key order.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Matrix;
import android.util.SparseArray;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.effect.EffectConfig;
import com.rd.xpk.editor.modal.AnimationEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class EffectAnimationHelper {
    static Matrix matrix = new Matrix();
    /**
     * Filled once by the static block below; getAnimations returns null for any type not
     * registered here, because the lookup yields null.
     */
    private static Map<EffectType, EffectGenerator> generators = new HashMap<>();

    static {
        register(EffectType.AWAKENE, new ZoomEffectGenerator());
        register(EffectType.HEARTBEAT, new MoveScaleAnimation());
        register(EffectType.TREMBLE, new RandomEffectGenerator());
        register(EffectType.SPOTLIGHT, new StepMoveAnimation());
    }

    private static void register(EffectType type, EffectGenerator generator) {
        generators.put(type, generator);
    }

    // 按特效类型或滤镜ID生成动画，时间区间无效时返回 null
    public static List<AnimationEffects> getAnimations(EffectConfig resource) {
        List<AnimationEffects> animationEffectses;
        // A type-only config is marked by id -1; a config with both a type and a real id takes the
        // filter branch instead.
        if (resource.getType() != null && resource.getId() == -1) {
            EffectGenerator generator = generators.get(resource.getType());
            // An empty or reversed time range, such as start 5 and end 5, yields null just like a
            // missing generator.
            if (resource.getStartTime() >= resource.getEndTime() || generator == null) {
                return null;
            }
            animationEffectses = generator.generate(resource.getStartTime(), resource.getEndTime(), resource);
        } else {
            // With neither a type nor an id there is nothing to generate.
            if (resource.getId() == -1)
                return null;
            EffectGenerator generator = new FilterEffectGenerator(resource.getId());
            if (resource.getStartTime() >= resource.getEndTime()) {
                return null;
            }
            animationEffectses = generator.generate(resource.getStartTime(), resource.getEndTime(), resource);
        }

        return animationEffectses;
    }

    /**
     * Writes the resolved configs into reselt and returns true; with fewer than two originals it
     * returns false and leaves reselt untouched, so callers must then use originals themselves.
     */
    public static boolean collect(List<EffectConfig> reselt, List<EffectConfig> originals) {
        // 个数小于2，不需要合并
        if (originals.size() <= 1)
            return false;
        List<EffectConfig> tempList;
        EffectConfig resource;
        EffectConfig tempResource;
        ListIterator<EffectConfig> iterator;
        int length = originals.size();
        // Id-keyed and type-keyed groups live in separate arrays because a type ordinal could
        // equal a filter id.
        SparseArray<List<EffectConfig>> sparseArray = new SparseArray<>();
        SparseArray<List<EffectConfig>> typeArray = new SparseArray<>();
        for (int i = 0; i < length; i++) {
            resource = originals.get(i);
            int key;
            SparseArray<List<EffectConfig>> groups = sparseArray;
            if (resource.getType() != null && resource.getId() == -1) {
                key = resource.getType().ordinal();
                groups = typeArray;
            } else
                key = resource.getId();
            // 按唯一标识分类
            tempList = groups.get(key);
            // 第一个同类型的滤镜直接加入集合
            if (tempList == null) {
                tempList = new ArrayList<>();
                groups.append(key, tempList);
                tempList.add(resource);
                // Only the first config of each identity runs this scan; a later duplicate finds
                // its group already present and is skipped, since it was handled here.
                for (int j = i + 1; j < originals.size(); j++) {
                    tempResource = originals.get(j);
                    if (tempResource.getType() == resource.getType() && tempResource.getId() == resource.getId()) {
                        // An overlapping duplicate is merged: a copy absorbs the list, the entries
                        // it covers are dropped, and the merged copy is appended.
                        if (tempResource.overlapsAny(tempList)) {
                            EffectConfig tr = new EffectConfig(tempResource);
                            tr.absorb(tempList);
                            iterator = tempList.listIterator();
                            while (iterator.hasNext()) {
                                if (tr.covers(iterator.next()))
                                    iterator.remove();
                            }
                            tempList.add(tr);

                        } else {
                            // Copies are stored so the trimming below never changes the caller's
                            // objects; only the group's first entry is an original, and it is
                            // copied before being trimmed.
                            tempList.add(new EffectConfig(tempResource));
                        }
                    } else {
                        // 删除已存在特效时间完全重叠/包含在当前特效时间内的，被当前时间完全包含的特效
                        iterator = tempList.listIterator();
                        while (iterator.hasNext()) {
                            EffectConfig temp = iterator.next();
                            if (tempResource.covers(temp)) {
                                iterator.remove();
                            } else if (temp.covers(tempResource)) {
                                iterator.remove();
                                if (temp.getStartTime() < tempResource.getStartTime())
                                    iterator.add(new EffectConfig(temp.getId(), temp.getType(), temp.getStartTime(),
                                            tempResource.getStartTime(), temp.getExtra()));
                                if (tempResource.getEndTime() < temp.getEndTime())
                                    iterator.add(new EffectConfig(temp.getId(), temp.getType(), tempResource.getEndTime(),
                                            temp.getEndTime(), temp.getExtra()));
                            } else if (tempResource.overlaps(temp)) {
                                // 以相对对各方向裁剪
                                if (temp == resource) {
                                    // The caller's config is trimmed on a copy.
                                    temp = new EffectConfig(resource);
                                    // set puts the copy in the original's place in the list, so
                                    // the setters below act on the copy.
                                    iterator.set(temp);
                                }
                                // For entry 0–5 against a later 3–8, end 5 > 3 and start 0 < 3, so
                                // the entry becomes 0–3; an entry 4–9 against 3–8 takes the second
                                // branch and becomes 8–9.
                                if (temp.getEndTime() > tempResource.getStartTime() && temp.getStartTime() < tempResource.getStartTime()) {
                                    // 裁剪前一半
                                    temp.setEndTime(tempResource.getStartTime());
                                } else if (temp.getStartTime() < tempResource.getEndTime()
                                        && temp.getStartTime() > tempResource.getStartTime()) {
                                    // 裁剪后一半
                                    temp.setStartTime(tempResource.getEndTime());
                                }
                            }
                        }
                    }
                }

            }
        }
        int lenA = typeArray.size();
        int len = sparseArray.size();
        int a = 0;
        int b = 0;
        // SparseArray keeps its keys ascending, so this two-way merge appends groups in key order;
        // on equal keys the type group comes first.
        while (a < lenA || b < len) {
            if (b >= len || (a < lenA && typeArray.keyAt(a) <= sparseArray.keyAt(b)))
                reselt.addAll(typeArray.valueAt(a++));
            else
                reselt.addAll(sparseArray.valueAt(b++));
        }
        return true;
    }

    /**
     * Implemented by the generators registered above and by FilterEffectGenerator; it receives the
     * config's own start and end times, already checked so that start < end.
     */
    public interface EffectGenerator {
        List<AnimationEffects> generate(float start, float end, EffectResourceStore resource);
    }
}
