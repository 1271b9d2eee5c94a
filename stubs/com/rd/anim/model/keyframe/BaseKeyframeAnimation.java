/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: the
 * animation of a layer's property from keyframes of K to values of A.
 */
package com.rd.anim.model.keyframe;

import com.rd.anim.value.Keyframe;

import java.util.List;

public abstract class BaseKeyframeAnimation<K, A> {

    protected final List<Keyframe<K>> keyframes;

    protected BaseKeyframeAnimation(List<Keyframe<K>> keyframes) {
        this.keyframes = keyframes;
    }
}
