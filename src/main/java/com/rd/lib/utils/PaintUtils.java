package com.rd.lib.utils;

import android.graphics.Paint;

/**
 * Text measures of a Paint.
 */
public final class PaintUtils {
    private PaintUtils() {
    }

    /**
     * @return {line height (descent - ascent, rounded up), ascent height}
     */
    public static int[] getHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return new int[]{(int) Math.ceil(fm.descent - fm.ascent), (int) Math.ceil(-fm.ascent)};
    }

    public static int getWidth(Paint paint, String text) {
        return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }
}
