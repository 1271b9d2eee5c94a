/*
 * Builds a zoom pulse for a time window: one static animation covers the whole window, and every
 * 500 ms a 250 ms move animation zooms from the full frame to its central 66.6%. The last step is
 * cut at the window's end. The matrix used is a static one shared through EffectAnimationHelper.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.M;

import java.util.ArrayList;
import java.util.List;

class ZoomEffectGenerator implements EffectAnimationHelper.EffectGenerator {

    private int stepDuration = 500;


    @Override
    public List<AnimationEffects> generate(float startTime, float endTime, EffectResourceStore effectResourceStore) {
        List<AnimationEffects> effects = new ArrayList<>();
        int start = (int) (startTime * 1000);
        int end = (int) (endTime * 1000);
        AnimationEffects static1 = new AnimationEffects(M.AnimationType.MO_ANIMATION_TYPE_STATIC,
                start, end);
        effects.add(static1);
        // Example: 0 to 1200 ms gives moves at 0–250, 500–750 and 1000–1200.
        while (start < end) {
            AnimationEffects move = new AnimationEffects(stepDuration / 2, M.AnimationType.MO_ANIMATION_TYPE_MOVE
                    , start,
                    Math.min(end, start + stepDuration / 2));
            RectF srcRect = new RectF(0, 0, 1, 1);
            RectF taRect = new RectF(srcRect);
            // The shared matrix is reset every step, so no earlier transform carries over. Scaling
            // by 0.666 around 0.5 maps the unit rect to about (0.167, 0.167, 0.833, 0.833).
            EffectAnimationHelper.matrix.reset();
            EffectAnimationHelper.matrix.setScale(0.666f, 0.666f, 0.5f, 0.5f);
            EffectAnimationHelper.matrix.mapRect(taRect, srcRect);
            move.setClipRectangle(srcRect, taRect);
            // No fade in, and the fade out lasts the whole 250 ms move.
            move.setFadeInOut(0, stepDuration / 2);
            move.setFadeInOutMax(100, 100, 20);
            effects.add(move);
            start += stepDuration;
        }
        return effects;
    }


}
