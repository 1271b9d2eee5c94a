/*
 * Builds a blinking pattern for a time window by alternating a 100 ms segment with value 0 and a
 * 200 ms segment with a pattern value from 1 to 31, which fades in and out. The pattern values
 * come from the store when it already holds a short array; otherwise they are generated and saved
 * there, so later calls with the same store repeat the sequence.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class RandomEffectGenerator implements
        EffectAnimationHelper.EffectGenerator {

    private int shortDuration = 100;
    private int longDuration = 200;
    private static Random random;

    public RandomEffectGenerator() {
        random = new Random();
    }

    @Override
    public List<AnimationEffects> generate(float startTime,
                                           float endTime, EffectResourceStore store) {
        ArrayList<AnimationEffects> aeff = new ArrayList<AnimationEffects>();

        int recorder = (int) (endTime * 1000);
        int startRecorder = (int) (startTime * 1000);
        int objDuration = recorder - startRecorder;
        short[] data=null;
        if (store != null) {
            try {
                // A store whose data is not a short array makes the cast fail, and data stays
                // null, so a new pattern is generated.
                data = (short[]) store.getData();
            } catch (Exception e) {
            }
        }

        if (data == null) {
            // One value for each full 300 ms pair. Example: 0 to 1.0 s gives 1000 / 300 = 3
            // values; a window under 300 ms gives 0, and the result is empty.
            int length = objDuration / (shortDuration + longDuration);
            if (length <= 0) {
                return aeff;
            }
            data = new short[length];
            for (int i = 0; i < length; i++) {
                data[i] = nextPattern();
            }
            if (store != null) {
                store.setData(data);
            }
        }
        // Trace for 0 to 1000 ms with three values: short 0–100, long 100–300, short 300–400, long
        // 400–600, short 600–700, long 700–900. Any segment is cut at the window's end.
        for (int i = 0; i < data.length; i++) {
            if (startRecorder >= recorder)
                break;
            AnimationEffects short1 = new AnimationEffects(
                    65552, 0,
                    startRecorder,
                    Math.min(shortDuration + startRecorder, recorder));
            aeff.add(short1);
            startRecorder += shortDuration;
            if (startRecorder < recorder) {
                AnimationEffects long1 = new AnimationEffects(
                        65552,
                        data[i], startRecorder, Math.min(longDuration
                        + startRecorder, recorder));
                // Fade in and fade out are each half of the 200 ms segment.
                long1.setFadeInOut(longDuration / 2, longDuration / 2);
                aeff.add(long1);
                startRecorder += longDuration;
            }
        }

        // Fills the leftover time after the last pair with one more short segment, which is
        // 900–1000 in the trace above.
        if (data.length > 0 && startRecorder < recorder) {
            AnimationEffects short1 = new AnimationEffects(
                    65552, 0,
                    startRecorder,
                    Math.min(shortDuration + startRecorder, recorder));
            aeff.add(short1);
        }
        return aeff;
    }

    /**
     * nextInt(32) yields 0..31, and 0 is drawn again, so the result is always 1..31.
     */
    private short nextPattern() {
        short n = (short) random.nextInt(32);
        if (n == 0)
            return nextPattern();
        return n;
    }
}
