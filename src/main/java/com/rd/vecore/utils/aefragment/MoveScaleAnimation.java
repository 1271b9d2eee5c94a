/*
 * Builds one move effect from start to end seconds, converted to milliseconds. Its clip rectangle
 * jumps between the full frame and a centered 70% rectangle twice in the first 200 ms, then stays
 * full until the 500 ms duration.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.M;

import java.util.ArrayList;
import java.util.List;

class MoveScaleAnimation implements EffectAnimationHelper.EffectGenerator {
    private int duration = 500;

    @Override
    public List<AnimationEffects> generate(float start, float end,
                                           EffectResourceStore store) {
        List<AnimationEffects> result = new ArrayList<AnimationEffects>();

        int mStart = (int) (start * 1000);
        int mEnd = (int) (end * 1000);
        final int animationDuration = duration;
        AnimationEffects ae;
        ae = new AnimationEffects(animationDuration, M.AnimationType.MO_ANIMATION_TYPE_MOVE, mStart, mEnd);
        RectF baseRect = new RectF(0, 0, 1, 1);
        RectF newRect = new RectF(baseRect);
        // The matrix is a static shared with StepMoveAnimation, so it is reset before the scale is
        // set.
        EffectAnimationHelper.matrix.reset();
        // Scaling the unit rect by 0.7 about its center gives (0.15, 0.15, 0.85, 0.85).
        EffectAnimationHelper.matrix.setScale(0.7f, 0.7f, .5f, .5f);
        EffectAnimationHelper.matrix.mapRect(newRect, baseRect);

        ae.addClipTime(baseRect, 0);
        ae.addClipTime(newRect, 100);
        ae.addClipTime(baseRect, 100);
        ae.addClipTime(newRect, 200);
        ae.addClipTime(baseRect, 200);
        ae.addClipTime(baseRect, animationDuration);

        result.add(ae);
        return result;
    }
}
