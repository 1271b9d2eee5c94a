/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: the
 * value that a property of a layer holds from startFrame to endFrame; both frames can be moved.
 */
package com.rd.anim.value;

import com.rd.anim.Composition;

public class Keyframe<T> {

    private final Composition composition;
    public T value;
    public float startFrame;
    public float endFrame;

    public Keyframe(Composition composition, T value, float startFrame, float endFrame) {
        this.composition = composition;
        this.value = value;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /** startFrame in seconds. */
    public float getStartTime() {
        return startFrame / composition.getFrameRate();
    }

    /** endFrame in seconds. */
    public float getEndTime() {
        return endFrame / composition.getFrameRate();
    }
}
