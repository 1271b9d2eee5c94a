package com.rd.vecore.utils.aefragment;

import android.graphics.Rect;

import com.rd.vecore.graphics.Canvas;
import com.rd.vecore.graphics.Paint;
import com.rd.vecore.models.CanvasObject;
import com.rd.vecore.models.CustomDrawObject;
import com.rd.vecore.models.effect.AeDrawItem;

/**
 * Draws the custom-drawn objects and AE fragment tracks of a project onto the engine's drawing
 * layer. position is the layer's time in seconds.
 */
public class CanvasDrawer {

    /**
     * The object draws through its own canvas object, bound to the binder on first use, at its
     * own time (position less its timeline start), clipped to clipRect.
     */
    public static void drawCustomObject(Canvas canvas, PlaybackBinder binder,
                                        CustomDrawObject obj, float position, Rect clipRect,
                                        Paint paint) {
        CanvasObject canvasObject = obj.getCanvasObject();
        if (canvasObject instanceof CanvasDelegate) {
            ((CanvasDelegate) canvasObject).setCanvas(canvas);
        } else {
            canvasObject = new CanvasDelegate(canvas);
            obj.bindCanvasObjectInternal(canvasObject, binder);
        }
        int count = canvas.save();
        if (clipRect != null) {
            canvas.clipRect(clipRect);
        }
        obj.draw(canvasObject, position - obj.getTimelineFrom());
        canvas.restoreToCount(count);
    }

    /**
     * The item draws its frame at its own time (position less its start time).
     */
    public static void drawAeItem(Canvas canvas, AeDrawItem item, float position,
                                  Rect clipRect, Paint paint) {
        int count = canvas.save();
        if (clipRect != null) {
            canvas.clipRect(clipRect);
        }
        item.draw(canvas, position - item.getStartTime(), clipRect, paint);
        canvas.restoreToCount(count);
    }
}
