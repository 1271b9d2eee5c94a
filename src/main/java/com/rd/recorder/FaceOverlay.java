package com.rd.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the face decoration onto the face bitmap: a frame round the face, dots on the eyes and
 * the mouth, and an optional message.
 */
class FaceOverlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean active;
    private String message;

    FaceOverlay(Context context) {
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    void clear() {
        active = false;
        message = null;
    }

    void showMessage(String s) {
        message = s;
    }

    boolean isVisible() {
        return true;
    }

    boolean isActive() {
        return active;
    }

    void start() {
        active = true;
    }

    /** Draws round the face centre (cx, cy), turned by rotation degrees; null points are skipped. */
    void draw(Canvas canvas, int rotation, int width, int height, int cx, int cy,
              int[] leftEye, int[] rightEye, int[] mouth, RectF faceRect) {
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        canvas.drawRect(faceRect, paint);
        float r = Math.max(2f, faceRect.width() / 20f);
        for (int[] p : new int[][]{leftEye, rightEye, mouth}) {
            if (p != null) {
                canvas.drawCircle(p[0], p[1], r, paint);
            }
        }
        canvas.restore();
        if (message != null) {
            canvas.drawText(message, 10, height - 10, textPaint);
        }
    }
}
