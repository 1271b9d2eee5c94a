/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: a
 * position that moves along a path, through the points of its keyframes.
 */
package com.rd.anim.model.keyframe;

import android.graphics.PointF;

import com.rd.anim.value.Keyframe;

import java.util.List;

public class PathKeyframeAnimation extends BaseKeyframeAnimation<PointF, PointF> {

    public PathKeyframeAnimation(List<Keyframe<PointF>> keyframes) {
        super(keyframes);
    }

    public List<Keyframe<PointF>> getKeyframes() {
        return keyframes;
    }
}
