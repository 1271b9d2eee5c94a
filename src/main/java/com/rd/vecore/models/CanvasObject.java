package com.rd.vecore.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.rd.vecore.graphics.BitmapEx;
import com.rd.vecore.graphics.DrawFilter;
import com.rd.vecore.graphics.Matrix;
import com.rd.vecore.graphics.Paint;
import com.rd.vecore.graphics.Path;
import com.rd.vecore.graphics.PorterDuff;
import com.rd.vecore.graphics.Region;

public interface CanvasObject {


    /**
     * Counterpart of lockDrawText(); each lockDrawText() call should be matched by one
     * unLockDrawText() call.
     */
    void unLockDrawText();

    void lockDrawText();

    void concat(Matrix ctm);

    void setMatrix(Matrix matrix);

    /**
     * Returns a value for restoreToCount(). Balance every save() and saveLayer variant with
     * restore() or restoreToCount() so that later drawing does not inherit this matrix or clip.
     */
    int save();

    int save(int saveFlags);

    /**
     * This behaves the same as save(), but in addition it allocates an
     * offscreen bitmap. All drawing calls are directed there, and only when
     * the balancing call to restore() is made is that offscreen transfered to
     * the canvas (or the previous layer). Subsequent calls to translate,
     * scale, rotate, skew, concat or clipRect, clipPath are applied to the
     * offscreen. Subsequent calls to getMatrix/clipRect() still act on the main
     * canvas.
     *
     * @param bounds         May be null. The maximum size the offscreen bitmap
     *                       needs to be (in local coordinates)
     * @param paint          This is copied, and is applied to the offscreen when
     *                       restore() is called.
     * @param saveFlags      see MATRIX_SAVE_FLAG, CLIP_SAVE_FLAG, HAS_ALPHA_LAYER_SAVE_FLAG,
     *                       FULL_COLOR_LAYER_SAVE_FLAG, CLIP_TO_LAYER_SAVE_FLAG, ALL_SAVE_FLAGS
     * @return The value to pass to restoreToCount() to balance this save()
     */
    int saveLayer(RectF bounds, Paint paint, int saveFlags);

    /**
     * Same as saveLayer(bounds, paint, saveFlags), but with no explicit flags.
     */
    int saveLayer(RectF bounds, Paint paint);

    /**
     * Helper version of saveLayer() that takes 4 values rather than a RectF.
     */
    int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags);

    /**
     * Same as the six-argument form, but with no explicit flags.
     */
    int saveLayer(float left, float top, float right, float bottom, Paint paint);

    /**
     * Helper for saveLayer(), that takes a rectangle and an alpha value, and
     * acts the same as saveLayer(), but with a paint that only has (alpha)
     * set. This is equivalent (but faster) than calling saveLayer with a paint
     * that only has alpha set.
     */
    int saveLayerAlpha(RectF bounds, int alpha, int saveFlags);

    /**
     * Same as saveLayerAlpha(bounds, alpha, saveFlags), but with no explicit flags.
     */
    int saveLayerAlpha(RectF bounds, int alpha);

    /**
     * Helper for saveLayerAlpha() that takes 4 values instead of a RectF.
     */
    int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags);

    /**
     * Same as the six-argument form, but with no explicit flags.
     */
    int saveLayerAlpha(float left, float top, float right, float bottom, int alpha);


    void restore();

    int getSaveCount();

    /**
     * saveCount should be a value returned by a save or saveLayer call or by getSaveCount().
     */
    void restoreToCount(int saveCount);

    void translate(float dx, float dy);

    void scale(float sx, float sy);

    void scale(float sx, float sy, float px, float py);

    void rotate(float degrees);

    void rotate(float degrees, float px, float py);

    void skew(float sx, float sy);

    /**
     * The clipRect overloads differ only in how the rectangle is given and whether a region
     * operation is passed.
     */
    boolean clipRect(float left, float top, float right, float bottom);

    boolean clipRect(float left, float top, float right, float bottom, Region.RegionOp op);

    boolean clipRect(Rect rect);

    boolean clipRect(RectF rect);

    boolean clipRect(Rect rect, Region.RegionOp op);

    boolean clipRect(RectF rect, Region.RegionOp op);

    boolean clipRect(int left, int top, int right, int bottom);

    boolean clipRegion(Region region);

    boolean clipRegion(Region region, Region.RegionOp op);

    boolean getClipBounds(Rect bounds);

    Rect getClipBounds();

    boolean clipPath(Path path);

    boolean clipPath(Path path, Region.RegionOp op);


    int getWidth();

    int getHeight();

    void drawColor(int color);

    void drawColor(int color, PorterDuff.Mode mode);

    void drawRGB(int r, int g, int b);

    void drawARGB(int a, int r, int g, int b);

    void drawPaint(Paint p);

    void drawPoint(float x, float y, Paint paint);

    void drawPoints(float[] pts, int offset, int count, Paint paint);

    void drawPoints(float[] pts, Paint paint);

    void drawLine(float startX, float startY, float stopX, float stopY, Paint paint);

    void drawLines(float[] pts, int offset, int count, Paint paint);

    void drawLines(float[] pts, Paint paint);

    void drawRect(Rect rect, Paint paint);

    void drawRect(RectF rect, Paint paint);

    void drawRect(float left, float top, float right, float bottom, Paint paint);

    void drawOval(RectF oval, Paint paint);

    void drawOval(float left, float top, float right, float bottom, Paint paint);

    void drawCircle(float cx, float cy, float radius, Paint paint);

    void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint);

    void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint);

    void drawRoundRect(RectF rect, float rx, float ry, Paint paint);

    void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint);

    void drawPath(Path path, Paint paint);

    /**
     * The only draw call that takes a model object instead of a graphics primitive.
     */
    void drawMediaObject(MediaObject mo, Paint paint);

/** 针对Canvas的预处理*/
    /**
     * <p/>
     * Assocaite the specified drawfilter with the canvas.
     * <p/>
     * If filter is null, the canvas will have no drawfilter.
     *
     * @param filter May be null. The new drawfilter to be installed in the canvas
     * @see #getDrawFilter()
     */
    void setDrawFilter(DrawFilter filter);

    /**
     * Return the canvas' currently assocaited drawfilter. This can be null.
     *
     * @see #setDrawFilter(DrawFilter)
     */
    DrawFilter getDrawFilter();

    /***自定义的绘制*/
    void drawText(String text, int index, int count, float x, float y,
                  android.graphics.Paint paint);

    /**
     * The text methods take android.graphics.Paint and android.graphics.Path. The shape and bitmap
     * methods take the com.rd.vecore.graphics types instead.
     */
    void drawText(char[] text, int index, int count, float x, float y,
                  android.graphics.Paint paint);

    /**
     * For CharSequence, start and end are positions in the text, while the String and char[] forms
     * take an index and a count.
     */
    void drawText(CharSequence text, int start, int end, float x, float y,
                  android.graphics.Paint paint);

    /**
     * Unlike the other drawText forms, this one returns an android.graphics.Canvas.
     */
    Canvas drawText(String text, float x, float y, android.graphics.Paint paint);

    void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset,
                        android.graphics.Paint paint);


    void drawTextOnPath(char[] text, int index, int count, android.graphics.Path path, float hOffset,
                        float vOffset, android.graphics.Paint paint);

    /**
     * Draw the src rectangle section of the bitmap into the dst rectangle.
     * <p/>
     * <p>Note: The source rectangle (src) must be in bitmap coordinates, but the bitmap
     * density is ignored and not taken into account.
     *
     * @param bitmap The bitmap to draw.
     * @param src    Subregion of the bitmap in bitmap coordinates; can be null for whole bitmap.
     * @param dst    Subregion of the canvas; can be null.
     * @param paint  paint
     */
    void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, Paint paint);

    void drawBitmap(BitmapEx bitmap, Rect src, Rect dst, Paint paint);


    /**
     * @param bitmap     bitmap
     * @param matrix     matrix
     * @param matrixPint paint may be null.
     */
    void drawBitmap(BitmapEx bitmap, Matrix matrix, Paint matrixPint);

    /**
     * 将位图绘制到画布上制定位置
     *
     * @param bitmap       bitmap
     * @param left         left
     * @param top          top
     * @param bitmapPaint  paint paint may be null.
     */
    void drawBitmap(BitmapEx bitmap, float left, float top, Paint bitmapPaint);

    /**
     * The only drawBitmap overload that takes a plain android.graphics.Bitmap instead of BitmapEx.
     */
    void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint);

    void drawBitmapMesh(BitmapEx bitmap, int meshWidth, int meshHeight, float[] verts,
                        int vertOffset, int[] colors, int colorOffset, Paint paint);


    /**
     * Draws the range from start to end of a laid-out text.
     */
    void drawText(Layout layout, int start, int end);

    /**
     * @param outlinePaint  可为null,指定描边画笔。如为null，采用paint的颜色
     */
    void drawText(TextLayout tl, int start, int end,
                  android.graphics.Paint outlinePaint);
    /**
     * Same as the form above, with an additional backgroundPaint.
     */
    void drawText(TextLayout tl, int start, int end,
                  android.graphics.Paint outlinePaint,android.graphics.Paint backgroundPaint);

}
