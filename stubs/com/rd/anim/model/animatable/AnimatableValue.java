/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: an
 * animated property of a layer, its keyframes in time order; a property that never changes has
 * none.
 */
package com.rd.anim.model.animatable;

import com.rd.anim.Composition;
import com.rd.anim.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public class AnimatableValue<K> {

    /** Turns a value of the Lottie library into this library's. */
    interface Converter<L, K> {
        K convert(L value);
    }

    private final List<Keyframe<K>> keyframes = new ArrayList<Keyframe<K>>();

    /**
     * Copies the Lottie library's keyframes, unless the property is static. The last keyframe,
     * which Lottie leaves open, ends where it starts.
     */
    <L> AnimatableValue(Composition composition, com.airbnb.lottie.model.animatable.AnimatableValue<L, ?> value,
            Converter<L, K> converter) {
        if (value == null || value.isStatic()) {
            return;
        }
        for (com.airbnb.lottie.value.Keyframe<L> keyframe : value.getKeyframes()) {
            float endFrame = keyframe.endFrame != null ? keyframe.endFrame : keyframe.startFrame;
            keyframes.add(new Keyframe<K>(composition, converter.convert(keyframe.startValue), keyframe.startFrame, endFrame));
        }
    }

    public List<Keyframe<K>> getKeyframes() {
        return keyframes;
    }
}
