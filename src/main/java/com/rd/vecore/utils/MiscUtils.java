package com.rd.vecore.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.File;

/**
 * Small conversions shared by the engine's public layer: seconds and milliseconds, alignment,
 * sampling and centred crops.
 */
public class MiscUtils {

    /**
     * Seconds to milliseconds, rounded to the nearest: 2.5 gives 2500.
     */
    public static int s2ms(float seconds) {
        return Math.round(seconds * 1000);
    }

    /**
     * Milliseconds to seconds: 2500 gives 2.5.
     */
    public static float ms2s(int ms) {
        return ms / 1000f;
    }

    /**
     * Rounds value down to a multiple of align: 405 with 2 gives 404. An align of 1 or less leaves
     * the value as it is.
     */
    public static int alignValue(int value, int align) {
        if (align <= 1) {
            return value;
        }
        return value - value % align;
    }

    /**
     * Fills clip with the largest rect of the given aspect ratio centred in width x height. A
     * ratio of 0 or less takes the whole frame.
     */
    public static void fixClipRect(float aspectRatio, int width, int height, Rect clip) {
        fixClipRect(aspectRatio, width, height, clip, false);
    }

    /**
     * As {@link #fixClipRect(float, int, int, Rect)}, with the clip's size rounded down to
     * multiples of 16 when alignTo16 is set (hardware encoders need it).
     */
    public static void fixClipRect(float aspectRatio, int width, int height, Rect clip,
                                   boolean alignTo16) {
        int w = width;
        int h = height;
        if (aspectRatio > 0 && width > 0 && height > 0) {
            if (width / (float) height > aspectRatio) {
                w = Math.round(height * aspectRatio);
            } else {
                h = Math.round(width / aspectRatio);
            }
        }
        if (alignTo16) {
            w = Math.max(16, alignValue(w, 16));
            h = Math.max(16, alignValue(h, 16));
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        clip.set(left, top, left + w, top + h);
    }

    /**
     * As {@link #fixClipRect(float, int, int, Rect)}, with the ratio of the given rect.
     */
    public static void fixClipRect(RectF ratioRect, int width, int height, Rect clip) {
        float ratio = (ratioRect == null || ratioRect.height() == 0) ? 0
                : ratioRect.width() / ratioRect.height();
        fixClipRect(ratio, width, height, clip, false);
    }

    /**
     * True when the path names an existing file.
     */
    public static boolean existsFile(Context context, String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The largest power of two by which width x height can be divided while both sides stay at
     * least the target's: 4000x3000 to 1000x700 gives 4.
     */
    public static int getInSampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        if (targetWidth <= 0 || targetHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        return sample;
    }
}
