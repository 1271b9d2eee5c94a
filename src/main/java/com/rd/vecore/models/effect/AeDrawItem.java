package com.rd.vecore.models.effect;

import android.graphics.Rect;

import com.rd.vecore.graphics.Canvas;
import com.rd.vecore.graphics.Paint;

/**
 * Something drawn on the custom-draw layer over a time range (seconds on the project timeline).
 */
public interface AeDrawItem {

    float getStartTime();

    float getEndTime();

    /**
     * @param time     seconds from the item's start
     * @param clipRect the area to draw in
     */
    void draw(Canvas canvas, float time, Rect clipRect, Paint paint);
}
