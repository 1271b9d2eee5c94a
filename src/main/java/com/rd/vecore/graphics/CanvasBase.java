/*
 * Declares the drawing surface that engine code draws on, with calls named and shaped like
 * android.graphics.Canvas but taking this package's Matrix, Path, Paint, Region, DrawFilter and
 * BitmapEx in place of the platform types, while Rect and RectF stay the platform ones. The save
 * and saveLayer calls return an int of the kind that restoreToCount takes and getSaveCount
 * reports.
 */
package com.rd.vecore.graphics;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The drawing calls of the engine canvas, on the engine's own paint, path, matrix and bitmap
 * types.
 */
public interface CanvasBase {

    boolean clipPath(Path path);

    /**
     * Region.RegionOp declares only INTERSECT, so that is the only op a caller can pass here or to
     * the other op overloads.
     */
    boolean clipPath(Path path, Region.RegionOp op);

    boolean clipRect(float left, float top, float right, float bottom);

    boolean clipRect(float left, float top, float right, float bottom, Region.RegionOp op);

    boolean clipRect(int left, int top, int right, int bottom);

    boolean clipRect(Rect rect);

    boolean clipRect(Rect rect, Region.RegionOp op);

    boolean clipRect(RectF rect);

    boolean clipRect(RectF rect, Region.RegionOp op);

    boolean clipRegion(Region region);

    boolean clipRegion(Region region, Region.RegionOp op);

    /**
     * This takes the engine Matrix, a subclass of android.graphics.Matrix, so a plain platform
     * matrix does not fit this parameter.
     */
    void concat(Matrix matrix);

    void drawARGB(int a, int r, int g, int b);

    void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint);

    void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint);

    void drawBitmap(BitmapEx bitmap, float left, float top, Paint paint);

    void drawBitmap(BitmapEx bitmap, Rect src, Rect dst, Paint paint);

    void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, Paint paint);

    void drawBitmap(BitmapEx bitmap, Matrix matrix, Paint paint);

    /**
     * The two offsets set where reading starts in verts and colors.
     */
    void drawBitmapMesh(BitmapEx bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint);

    void drawCircle(float cx, float cy, float radius, Paint paint);

    void drawColor(int color);

    /**
     * PorterDuff.Mode declares only SRC_OVER, and its nativeInt of 3 is the value that native code
     * receives.
     */
    void drawColor(int color, PorterDuff.Mode mode);

    void drawLine(float startX, float startY, float stopX, float stopY, Paint paint);

    void drawLines(float[] pts, int offset, int count, Paint paint);

    void drawLines(float[] pts, Paint paint);

    void drawOval(float left, float top, float right, float bottom, Paint paint);

    void drawOval(RectF oval, Paint paint);

    void drawPaint(Paint paint);

    void drawPath(Path path, Paint paint);

    void drawPoint(float x, float y, Paint paint);

    void drawPoints(float[] pts, int offset, int count, Paint paint);

    void drawPoints(float[] pts, Paint paint);

    void drawRGB(int r, int g, int b);

    void drawRect(float left, float top, float right, float bottom, Paint paint);

    void drawRect(Rect rect, Paint paint);

    void drawRect(RectF rect, Paint paint);

    void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint);

    void drawRoundRect(RectF rect, float rx, float ry, Paint paint);

    Rect getClipBounds();

    /**
     * This fills the caller's Rect rather than returning a new one as the form with no argument
     * does.
     */
    boolean getClipBounds(Rect bounds);

    DrawFilter getDrawFilter();

    int getHeight();

    int getSaveCount();

    int getWidth();

    void restore();

    /**
     * saveCount should be a value obtained from save, saveLayer or getSaveCount.
     */
    void restoreToCount(int saveCount);

    void rotate(float degrees);

    void rotate(float degrees, float px, float py);

    int save();

    int save(int saveFlags);

    int saveLayer(float left, float top, float right, float bottom, Paint paint);

    int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags);

    int saveLayer(RectF rect, Paint paint);

    int saveLayer(RectF bounds, Paint paint, int saveFlags);

    int saveLayerAlpha(float left, float top, float right, float bottom, int alpha);

    int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags);

    int saveLayerAlpha(RectF bounds, int alpha);

    int saveLayerAlpha(RectF bounds, int alpha, int saveFlags);

    void scale(float sx, float sy);

    void scale(float sx, float sy, float px, float py);

    /**
     * getDrawFilter returns what is set here; a DrawFilter is just a holder for a native pointer.
     */
    void setDrawFilter(DrawFilter filter);

    /**
     * concat combines a matrix with the current transform; this call takes the matrix as the
     * transform itself.
     */
    void setMatrix(Matrix matrix);

    void skew(float sx, float sy);

    void translate(float dx, float dy);
}
