/*
 * Cuts start to end seconds into 500 ms steps and adds two effects in the first half of each step.
 * One is built with type 65551 and a 250 ms fade-in. The other is a decelerating move from the
 * full frame to a centered 66.6% clip.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.M;

import java.util.ArrayList;
import java.util.List;

class StepMoveAnimation implements EffectAnimationHelper.EffectGenerator {
    private int duration = 500;

    @Override
    public List<AnimationEffects> generate(float start, float end,
                                           EffectResourceStore store) {
        List<AnimationEffects> result = new ArrayList<AnimationEffects>();
        int mEnd = (int) (end * 1000);
        // Example: start 1.0 and end 2.2 give steps at 1000, 1500 and 2000 ms, and the last pair
        // ends at min(2200, 2250) = 2200.
        for (int i = (int) (start * 1000); i < mEnd; i += duration) {
            AnimationEffects ae = new AnimationEffects(65551,
                    i, Math.min(mEnd, i + duration / 2));
            ae.setFadeInOut(duration / 2, 0);
            result.add(ae);
            final int animationDuration = duration / 2;
            ae = new AnimationEffects(animationDuration,
                    M.AnimationType.MO_ANIMATION_TYPE_MOVE, i, Math.min(mEnd, i + duration / 2));
            ae.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    M.InterpolationType.DECELERATE);
            RectF baseRect = new RectF(0, 0, 1, 1);
            RectF newRect = new RectF(baseRect);
            EffectAnimationHelper.matrix.reset();
            // Maps the unit rect to about (0.167, 0.167, 0.833, 0.833).
            EffectAnimationHelper.matrix.setScale(0.666f, 0.666f, .5f, .5f);
            EffectAnimationHelper.matrix.mapRect(newRect, baseRect);
            ae.setClipRectangle(baseRect, newRect);
            result.add(ae);
        }
        return result;
    }
}
