/*
 * Adapts the CanvasObject drawing interface onto a com.rd.vecore.graphics.Canvas that can be set
 * after construction, forwarding shape, bitmap, clip, save and transform calls only while that
 * canvas is non-null and otherwise returning 0, false or null. Most text calls take a separate
 * path: lockDrawText opens an offscreen ARGB bitmap sized to the current clip, the drawText and
 * drawTextOnPath overloads paint into it, and unLockDrawText draws it onto the target canvas and
 * recycles it. Callers must therefore call lockDrawText first, then draw the text, then call
 * unLockDrawText. The two TextLayout overloads draw straight onto the target canvas instead.
 * drawMediaObject builds its own matrix that maps a media object's group layer into the object's
 * normalized display rectangle on the canvas.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.rd.vecore.graphics.BitmapEx;
import com.rd.vecore.graphics.DrawFilter;
import com.rd.vecore.graphics.Matrix;
import com.rd.vecore.graphics.Path;
import com.rd.vecore.graphics.PorterDuff;
import com.rd.vecore.graphics.Region;
import com.rd.vecore.models.CanvasObject;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.TextLayout;
import com.rd.xpk.editor.modal.MGroup;

public class CanvasDelegate implements CanvasObject {
    /**
     * Target of every forwarded call; it may be null until setCanvas or the one-argument
     * constructor supplies it, so each method checks it before use.
     */
    private com.rd.vecore.graphics.Canvas canvas;
    /**
     * Android canvas over textBitmap; it is non-null only between lockDrawText and unLockDrawText,
     * so text calls made outside that window draw nothing.
     */
    private Canvas textCanvas;
    /**
     * Offscreen buffer that collects text for one lock/unlock pass; it is recycled when the pass
     * is flushed or when a new lock starts.
     */
    private Bitmap textBitmap;
    private long lockTime;

    private Paint paint = new Paint();

    /**
     * Leaves canvas null, so until setCanvas is called every query returns its empty value and
     * every draw is skipped.
     */
    public CanvasDelegate() {

    }

    public CanvasDelegate(com.rd.vecore.graphics.Canvas canvas) {
        this.canvas = canvas;
    }

    public void setCanvas(com.rd.vecore.graphics.Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public int getWidth() {
        if (canvas != null)
            return canvas.getWidth();
        return 0;
    }

    @Override
    public int getHeight() {
        if (canvas != null)
            return canvas.getHeight();
        return 0;
    }

    @Override
    public void drawPath(final Path path, final com.rd.vecore.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public int save() {
        if (canvas != null) {
            return canvas.save();
        }
        return 0;
    }

    @Override
    public int save(int saveFlags) {
        if (canvas != null) {
            return canvas.save(saveFlags);
        }
        return 0;
    }

    @Override
    public int saveLayer(RectF bounds, com.rd.vecore.graphics.Paint paint, int saveFlags) {
        if (canvas != null) {
            return canvas.saveLayer(bounds, paint, saveFlags);
        }
        return 0;
    }

    @Override
    public int saveLayer(RectF bounds, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null) {
            return canvas.saveLayer(bounds, paint);
        }
        return 0;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom,
                         com.rd.vecore.graphics.Paint paint, int saveFlags) {
        if (canvas != null) {
            return canvas.saveLayer(left, top, right, bottom, paint,
                    saveFlags);
        }
        return 0;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom,
                         com.rd.vecore.graphics.Paint paint) {
        if (canvas != null) {
            return canvas.saveLayer(left, top, right, bottom, paint);
        }
        return 0;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        if (canvas != null) {
            return canvas.saveLayerAlpha(bounds, alpha, saveFlags);
        }
        return 0;
    }

    @Override
    public void lockDrawText() {
        if (textBitmap != null) {
            textBitmap.recycle();
            textBitmap = null;
            textCanvas = null;
        }
        // Returning after the cleanup above leaves textCanvas null, so the text calls that follow
        // are skipped.
        if (canvas == null) {
            return;
        }
        lockTime = System.currentTimeMillis();
        // Sizing comes from the clip bounds, not the full canvas. Text is still drawn in canvas
        // coordinates, and unLockDrawText puts the result back at the clip.
        Rect rect = canvas.getClipBounds();
        // An empty clip gives a zero width or height, which Bitmap.createBitmap rejects with an
        // exception.
        textBitmap = Bitmap.createBitmap(rect.width(), rect.height(),
                Bitmap.Config.ARGB_8888);
        textCanvas = new Canvas(textBitmap);
        // Shifts canvas coordinates into the buffer: with the clip's top left corner at 100,50,
        // text drawn at canvas x 150, y 80 lands at buffer pixel 50,30.
        textCanvas.translate(-rect.left, -rect.top);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x,
                         float y, Paint paint) {
        // Skipped unless lockDrawText has run since the last unLockDrawText.
        if (textCanvas != null) {

            textCanvas.drawText(text,
                    start,
                    end,
                    x,
                    y, paint);
        }
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        if (textCanvas != null) {
            textCanvas.drawText(text, start, end, x, y, paint);
        }
    }

    @Override
    public Canvas drawText(String text,
                           float x, float y, Paint pp) {
        if (textCanvas != null) {
            textCanvas.drawText(text, x, y, pp);
        }

        return textCanvas;
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y,
                         Paint paint) {
        if (textCanvas != null)
            textCanvas.drawText(text, index, count, x, y, paint);
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, android.graphics.Path path,
                               float hOffset, float vOffset, Paint paint) {
        if (textCanvas != null) {
            textCanvas.drawTextOnPath(text, index, count, path,
                    hOffset, vOffset, paint);
        }
    }

    @Override
    public void drawTextOnPath(String text, android.graphics.Path path,
                               float hOffset, float vOffset, Paint paint) {
        if (textCanvas != null) {
            textCanvas.drawTextOnPath(text, path, hOffset,
                    vOffset, paint);
        }
    }

    /**
     * 在 (x, y) 处绘制 paragraph
     */
    @Override
    public void drawText(Layout paragraph, final int x, final int y) {
        if (textCanvas != null && paragraph != null) {
            textCanvas.save();
            textCanvas.translate(x, y);
            paragraph.draw(textCanvas);
            textCanvas.restore();
        }
    }

    @Override
    public void drawText(TextLayout layout, int x, int y, Paint PAINT_BG) {
        if (layout != null && PAINT_BG != null) {
            layout.draw(canvas, x, y, PAINT_BG);
        }
    }

    @Override
    public void drawText(TextLayout layout, int x, int y, Paint PAINT_Graduated, Paint PAINT_BG) {
        if (layout != null && PAINT_Graduated != null) {
            layout.draw(canvas, x, y, PAINT_Graduated, PAINT_BG);
        }
    }

    /**
     * Ends the text pass. The bitmap is drawn unscaled at the clip it was sized to. Example: for a
     * 640x360 clip at 100,50 on a 1280x720 canvas it covers 100,50 to 740,410. If canvas is null
     * by now, the bitmap is recycled and the text is lost.
     */
    @Override
    public void unLockDrawText() {
        // textBitmap 为 drawText 实际绘制的 Bitmap，此处将其绘制到 canvas 上
        if (textCanvas != null) {
            // Detaching the bitmap from the Android canvas lets it be recycled below without the
            // canvas still referring to it.
            textCanvas.setBitmap(null);
            try {
                if (textBitmap != null) {
                    // The destination is the clip at unlock time, while the source is the whole
                    // buffer sized at lock time, so if the clip changed in between the text is
                    // stretched to fit the new clip.
                    if (canvas != null)
                        canvas.drawBitmap(textBitmap,
                                new Rect(0, 0, textBitmap.getWidth(), textBitmap
                                        .getHeight()),
                                new RectF(canvas.getClipBounds()), null);
                    textBitmap.recycle();
                    textBitmap = null;
                }
            } finally {
                // The finally block clears textCanvas even when drawBitmap throws; textBitmap is
                // then kept and gets recycled by the next lockDrawText.
                textCanvas = null;
            }

        }
    }

    @Override
    public void drawMediaObject(MediaObject mediaObject, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null && mediaObject != null && paint != null) {
            MGroup group = mediaObject.getInternalObj().getMGroup();
            if (group != null) {
                drawMediaObjectLayer(mediaObject, group,
                        paint);
            }

        }
    }

    /***
     * Some objects are made up of various layers. In this case need to get
     * inside MediaObject GroupLayer Draw!
     */
    private void drawMediaObjectLayer(MediaObject mediaObject,
                                      MGroup mediaGroupLayer, com.rd.vecore.graphics.Paint paint) {
        // Flip, fit and rotation are all computed relative to the full canvas size, not the clip.
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // Paired with the restore at the end, so the matrix set below applies only while the group
        // layer is drawn.
        canvas.save();
        Matrix matrix = new Matrix();
        // A vertical flip scales y by -1 and then shifts by the height, mapping y to canvasHeight
        // - y; on a 720-high canvas, y 100 goes to 620, keeping the image on screen.
        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL
                || mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            matrix.postScale(1f, -1f);
            matrix.postTranslate(0, canvasHeight);
        }
        // This test is separate from the vertical one, so the combined flip type applies both
        // mirrors, vertical first and then horizontal.
        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL
                || mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            matrix.postScale(-1f, 1f);
            matrix.postTranslate(canvasWidth, 0);
        }

        RectF showRectF = mediaObject.getShowRectF();
        // showRectF holds fractions of the canvas; on a 1280x720 canvas, 0.25, 0.25, 0.75, 0.75
        // becomes 320, 180, 960, 540.
        RectF dstRectF = new RectF(showRectF.left * canvasWidth, showRectF.top * canvasHeight, showRectF.right * canvasWidth, showRectF.bottom * canvasHeight);

        // Reduces the full-canvas layer to the target size; in the example above, 640/1280 and
        // 360/720 give 0.5 on both axes.
        matrix.postScale(dstRectF.width() / (canvasWidth), dstRectF.height() / (canvasHeight));
        // Moves the shrunk layer to the target corner, 320, 180 in the example.
        matrix.postTranslate(dstRectF.left, dstRectF.top);
        // Rotation comes last and pivots on the target centre, 640, 360 in the example; the stored
        // angle is negated before use.
        matrix.postRotate(-mediaObject.getAngle(), dstRectF.centerX(), dstRectF.centerY());
        canvas.setMatrix(matrix);
        // Drawn at 0, 0 because the position is already carried by the matrix.
        canvas.drawMGroupLayer(mediaGroupLayer, 0, 0, paint);
        canvas.restore();
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha) {
        if (canvas != null) {
            return canvas.saveLayerAlpha(bounds, alpha);
        }
        return 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom,
                              int alpha, int saveFlags) {
        if (canvas != null) {
            return canvas.saveLayerAlpha(left, top, right, bottom,
                    alpha, saveFlags);
        }
        return 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom,
                              int alpha) {
        if (canvas != null) {
            return canvas.saveLayerAlpha(left, top, right, bottom,
                    alpha);
        }
        return 0;
    }

    @Override
    public void restore() {
        if (canvas != null)
            canvas.restore();
    }

    @Override
    public int getSaveCount() {
        if (canvas != null) {
            return canvas.getSaveCount();
        }
        return 0;
    }

    @Override
    public void restoreToCount(int saveCount) {
        if (canvas != null)
            canvas.restoreToCount(saveCount);
    }

    @Override
    public void translate(float dx, float dy) {
        if (canvas != null)
            canvas.translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        if (canvas != null)
            canvas.scale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        if (canvas != null)
            canvas.scale(sx, sy, px, py);
    }

    @Override
    public void rotate(float degrees) {
        if (canvas != null)
            canvas.rotate(degrees);
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        if (canvas != null)
            canvas.rotate(degrees, px, py);
    }

    @Override
    public void skew(float sx, float sy) {
        if (canvas != null)
            canvas.skew(sx, sy);
    }

    @Override
    public void concat(Matrix matrix) {
        if (canvas != null) {
            canvas.concat(matrix);
        }
    }

    @Override
    public void setMatrix(Matrix matrix) {
        if (canvas != null) {
            canvas.setMatrix(matrix);
        }
    }

    @Override
    public boolean clipRect(RectF rect, Region.RegionOp op) {
        if (canvas != null)
            return canvas.clipRect(rect, op);
        else
            return false;
    }

    @Override
    public boolean clipRect(Rect rect, Region.RegionOp op) {
        if (canvas != null) {
            return canvas.clipRect(rect, op);
        } else
            return false;
    }

    @Override
    public boolean clipRect(RectF rect) {
        if (canvas != null) {
            return canvas.clipRect(rect);
        } else
            return false;
    }

    @Override
    public boolean clipRect(Rect rect) {
        if (canvas != null) {
            return canvas.clipRect(rect);
        } else
            return false;
    }

    @Override
    public boolean clipRect(float left, float top, float right,
                            float bottom, Region.RegionOp op) {
        if (canvas != null) {
            return canvas.clipRect(left, top, right, bottom,
                    op);
        } else
            return false;
    }

    @Override
    public boolean clipRect(float left, float top, float right,
                            float bottom) {
        if (canvas != null) {
            return canvas.clipRect(left, top, right, bottom);
        } else
            return false;
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        if (canvas != null) {
            return canvas.clipRect(left, top, right, bottom);
        } else
            return false;
    }

    @Override
    public boolean clipPath(Path path, Region.RegionOp op) {
        if (canvas != null)
            return canvas.clipPath(path, op);
        else
            return false;
    }

    @Override
    public boolean clipPath(Path path) {
        if (canvas != null) {
            return canvas.clipPath(path);
        } else
            return false;
    }

    @Override
    public boolean clipRegion(Region region, Region.RegionOp op) {
        if (canvas != null)
            return canvas.clipRegion(region, op);
        else
            return false;
    }

    @Override
    public boolean clipRegion(Region region) {
        if (canvas != null) {
            return canvas.clipRegion(region);
        } else
            return false;
    }

    @Override
    public DrawFilter getDrawFilter() {
        if (canvas != null)
            return canvas.getDrawFilter();
        return null;
    }

    @Override
    public void setDrawFilter(DrawFilter filter) {
        if (canvas != null)
            canvas.setDrawFilter(filter);
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
        if (canvas != null)
            return canvas.getClipBounds(bounds);
        return false;
    }

    @Override
    public Rect getClipBounds() {
        if (canvas != null)
            return canvas.getClipBounds();
        return null;
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        if (canvas != null)
            canvas.drawRGB(r, g, b);
    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        if (canvas != null)
            canvas.drawARGB(a, r, g, b);
    }

    @Override
    public void drawColor(int color) {
        if (canvas != null)
            canvas.drawColor(color);
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        if (canvas != null)
            canvas.drawColor(color, mode);
    }

    @Override
    public void drawPaint(com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawPaint(paint);
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawPoints(pts, offset, count, paint);
    }

    @Override
    public void drawPoints(float[] pts, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawPoints(pts, paint);
    }

    @Override
    public void drawPoint(float x, float y, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawPoint(x, y, paint);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX,
                         float stopY, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawLine(startX, startY, stopX, stopY,
                    paint);
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawLines(pts, offset, count, paint);
    }

    @Override
    public void drawLines(float[] pts, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawLines(pts, paint);
    }

    @Override
    public void drawRect(RectF rect, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawRect(rect, paint);
    }

    @Override
    public void drawRect(Rect rect, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawRect(rect, paint);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom,
                         com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public void drawOval(RectF oval, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawOval(oval, paint);
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom,
                         com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawOval(left, top, right, bottom, paint);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle,
                        boolean useCenter, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawArc(oval, startAngle, sweepAngle, useCenter,
                    paint);
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom,
                        float startAngle, float sweepAngle, boolean useCenter,
                        com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawArc(left, top, right, bottom, startAngle,
                    sweepAngle, useCenter, paint);
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawRoundRect(rect, rx, ry, paint);
    }

    @Override
    public void drawRoundRect(float left, float top, float right,
                              float bottom, float rx, float ry, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawRoundRect(left, top, right, bottom, rx, ry,
                    paint);
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, float left, float top,
                           com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, RectF dst,
                           com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, Rect dst, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst,
                           com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Matrix matrix,
                           com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public void drawBitmapMesh(BitmapEx bitmap, int meshWidth,
                               int meshHeight, float[] verts, int vertOffset, int[] colors,
                               int colorOffset, com.rd.vecore.graphics.Paint paint) {
        if (canvas != null)
            canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts,
                    vertOffset, colors, colorOffset, paint);
    }
}
