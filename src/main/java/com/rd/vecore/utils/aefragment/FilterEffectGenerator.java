/*
 * Turns a time window into one animation effect that applies the filter id given at construction
 * across the whole window.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜类
 */
class FilterEffectGenerator implements EffectAnimationHelper.EffectGenerator {
    String name = "FilterEffectGenerator";

    private int filterId = 0;

    public FilterEffectGenerator(int id) {
        filterId = id;
    }

    @Override
    public List<AnimationEffects> generate(float startTime, float endTime, EffectResourceStore effectResourceStore) {
        List<AnimationEffects> aeff = new ArrayList<>();
        // Seconds become whole milliseconds by truncation, so 1.2345 s to 2.5 s becomes 1234 to
        // 2500.
        AnimationEffects filter = new AnimationEffects(filterId, (int) (startTime * 1000),
                (int) (endTime * 1000));
        aeff.add(filter);
        return aeff;
    }
}
