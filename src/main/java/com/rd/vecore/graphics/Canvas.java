/*
 * Wraps a native canvas pointer behind a Canvas-style drawing API. Nearly every clip, transform,
 * save/restore and draw method unpacks its Java arguments (rect coordinates, native handles of
 * Path, Paint, Matrix, Region) and passes them with mNativePtr to a native method. A canvas comes
 * either from the private constructor, as a display-list canvas handed out by obtain and returned
 * by recycle through a shared pool, or from the public constructor, as a raster canvas over a
 * mutable BitmapEx. Whether bitmap is null decides isHardwareAccelerated, which gates the
 * CanvasProperty and group-layer draws and relaxes restore under sCompatibilityRestore. Width and
 * height are cached in Java, and the native pointer is freed through NativeHandle, by release or
 * at finalization.
 */
package com.rd.vecore.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import androidx.core.util.Pools;

import com.rd.xpk.editor.modal.MGroup;

public final class Canvas implements CanvasBase {
    /**
     * Equals the other five flags combined, 1 + 2 + 4 + 8 + 16 = 31; the saveLayer and
     * saveLayerAlpha overloads without a flags argument pass this value.
     */
    public static final int ALL_SAVE_FLAG = 31;
    /**
     * Together with MATRIX_SAVE_FLAG this gives 1 | 2 = 3, the flags the no-argument save()
     * passes.
     */
    public static final int CLIP_SAVE_FLAG = 2;
    public static final int CLIP_TO_LAYER_SAVE_FLAG = 16;
    public static final int FULL_COLOR_LAYER_SAVE_FLAG = 8;
    public static final int HAS_ALPHA_LAYER_SAVE_FLAG = 4;
    public static final int MATRIX_SAVE_FLAG = 1;
    /**
     * Shared by every thread calling obtain and recycle; the pool keeps at most 25 idle canvases,
     * and a canvas released while it is full is simply not kept.
     */
    private static final Pools.SynchronizedPool<Canvas> pool = new Pools.SynchronizedPool(25);
    /**
     * Read by restore and restoreToCount; when set on a hardware-accelerated canvas, the native
     * restore is asked for non-strict behaviour.
     */
    public static boolean sCompatibilityRestore = false;
    /**
     * Stays false until nativeInit runs, so isAvailable reports false before that call.
     */
    private static boolean available;
    /**
     * Holds the same pointer as mNativePtr and is the only path by which it is freed.
     */
    private final NativeHandle nativeHandle;
    /**
     * Zero for display-list canvases and the bitmap's density for raster ones; only the
     * drawBitmap(left, top) overload passes it to native code.
     */
    int density;
    RenderNode renderNode;
    /**
     * Set by setScreenDensity and passed to every bitmap draw alongside the bitmap's own density.
     */
    protected int screenDensity = 0;
    /**
     * Non-null only for raster canvases built on a bitmap or after setBitmap; a null value is what
     * makes the canvas count as hardware-accelerated.
     */
    private BitmapEx bitmap;
    private long mNativePtr;
    /**
     * Cached sizes returned by getWidth and getHeight; a pooled display-list canvas keeps zero
     * until setViewport, a raster canvas takes them from its bitmap.
     */
    private int width, height;
    /**
     * Kept so getDrawFilter can return the Java object; native code only gets its pointer.
     */
    private DrawFilter drawFilter;

    /**
     * Hands out a display-list canvas bound to node, reusing a pooled instance when one is idle
     * and otherwise creating a new one, which throws IllegalStateException if the native canvas
     * cannot be made. The caller returns it through recycle.
     */
    static Canvas obtain(RenderNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node cannot be null");
        } else {
            Canvas canvas = pool.acquire();
            if (canvas == null) {
                canvas = new Canvas();
            }
            // A reused canvas keeps its native pointer and cached size from its previous use; only
            // the render node is replaced here.
            canvas.renderNode = node;
            return canvas;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static native void freeCaches();

    /**
     * Rejects a recycled bitmap, and from API 17 also an ARGB_8888 bitmap that has alpha but is
     * not premultiplied; other configs, or bitmaps without alpha, pass even when not
     * premultiplied.
     */
    static void checkBitmap(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            throw new RuntimeException("Canvas: trying to use a recycled bitmap " + bitmap);
        } else if (Build.VERSION.SDK_INT >= 17 && !bitmap.isPremultiplied() && bitmap.getConfig() == Bitmap.Config.ARGB_8888 && bitmap.hasAlpha()) {
            throw new RuntimeException("Canvas: trying to use a non-premultiplied bitmap " + bitmap);
        }
    }

    /**
     * Same checks as the Bitmap overload, applied to BitmapEx and its own Config enum.
     */
    static void checkBitmap(BitmapEx bitmap) {
        if (bitmap.isRecycled()) {
            throw new RuntimeException("Canvas: trying to use a recycled bitmap " + bitmap);
        } else if (Build.VERSION.SDK_INT >= 17 && !bitmap.isPremultiplied() && bitmap.getConfig() == BitmapEx.Config.ARGB_8888 && bitmap.hasAlpha()) {
            throw new RuntimeException("Canvas: trying to use a non-premultiplied bitmap " + bitmap);
        }
    }

    /**
     * Throws when the count elements starting at offset run past length; for example length 10,
     * offset 4, count 8 gives 12 > 10 and throws.
     */
    protected static void checkRange(int length, int offset, int count) {
        if (offset == 0 && count == 0 || offset + count > length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public static native void finalizer(long nativePtr);

    private static native void nCallDrawGLFunction(long nativeCanvas, long function);

    /**
     * Returns zero when no native canvas can be made; the private constructor turns that into an
     * IllegalStateException.
     */
    private static native long nCreateDisplayListCanvas();

    private static native void nDrawCircle(long nativeCanvas, long xProperty, long yProperty, long radiusProperty, long paintProperty);

    /**
     * The group is passed as a plain Object together with its start time and duration; only
     * drawMGroupLayer calls this.
     */
    private static native void nDrawGroupLayer(long nativeCanvas, Object group, int startTime, int duration, long paint);

    private static native void nDrawPatch(long nativeCanvas, Bitmap bitmap, long patch, float left, float top, float right, float bottom, long paint);

    private static native void nDrawRects(long nativeCanvas, long region, long paint);

    private static native void nDrawRenderNode(long nativeCanvas, long renderNode);

    private static native void nDrawRoundRect(long nativeCanvas, long left, long top, long right, long bottom, long rx, long ry, long paint);

    private static native void nFinish(long nativeCanvas);

    protected static native long nFinishRecording(long nativeCanvas);

    private static native int nGetMaximumTextureHeight();

    private static native int nGetMaximumTextureWidth();

    private static native void nInsertReorderBarrier(long nativeCanvas, boolean reorderEnable);

    private static native boolean nIsAvailable();

    private static native void nPrepare(long nativeCanvas);

    private static native void nPrepareDirty(long nativeCanvas, int left, int top, int right, int bottom);

    private static native void nSetHighContrastText(long nativeCanvas, boolean highContrastText);

    private static native void nSetViewport(long nativeCanvas, int width, int height);

    /**
     * Must run before isAvailable can report true, because it is the only writer of available.
     */
    public static void nativeInit() {
        available = nIsAvailable();
    }

    private static native void nativeDrawBitmapMatrix(long nativeCanvas, BitmapEx bitmap, long matrix, long paint);

    private static native void nativeDrawBitmapMesh(long nativeCanvas, BitmapEx bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, long paint);

    private static native void nativeDrawVertices(long nativeCanvas, int mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, long paint);

    private static native void nativeSetDrawFilter(long nativeCanvas, long filter);

    private static native boolean native_clipPath(long nativeCanvas, long path, int regionOp);

    private static native boolean native_clipRect(long nativeCanvas, float left, float top, float right, float bottom, int regionOp);

    private static native boolean native_clipRegion(long nativeCanvas, long region, int regionOp);

    private static native void native_concat(long nativeCanvas, long matrix);

    private static native void native_drawArc(long nativeCanvas, float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, long paint);

    private native void native_drawBitmap(long nativeCanvas, Bitmap bitmap, float srcLeft, float srcTop, float srcRight, float srcBottom, float dstLeft, float dstTop, float dstRight, float dstBottom, long paint, int screenDensity, int bitmapDensity);

    private native void native_drawBitmap(long nativeCanvas, BitmapEx bitmap, float srcLeft, float srcTop, float srcRight, float srcBottom, float dstLeft, float dstTop, float dstRight, float dstBottom, long paint, int screenDensity, int bitmapDensity);

    private native void native_drawBitmap(long nativeCanvas, BitmapEx bitmap, float left, float top, long paint, int canvasDensity, int screenDensity, int bitmapDensity);

    private static native void native_drawCircle(long nativeCanvas, float cx, float cy, float radius, long paint);

    private static native void native_drawColor(long nativeCanvas, int color, int mode);

    private static native void native_drawLine(long nativeCanvas, float startX, float startY, float stopX, float stopY, long paint);

    private static native void native_drawLines(long nativeCanvas, float[] pts, int offset, int count, long paint);

    private static native void native_drawOval(long nativeCanvas, float left, float top, float right, float bottom, long paint);

    private static native void native_drawPaint(long nativeCanvas, long paint);

    private static native void native_drawPath(long nativeCanvas, long path, long paint);

    private static native void native_drawPoint(long nativeCanvas, float x, float y, long paint);

    private static native void native_drawPoints(long nativeCanvas, float[] pts, int offset, int count, long paint);

    private static native void native_drawRect(long nativeCanvas, float left, float top, float right, float bottom, long paint);

    private static native void native_drawRoundRect(long nativeCanvas, float left, float top, float right, float bottom, float rx, float ry, long paint);

    private static native void native_drawText(long nativeCanvas, String text, int start, int end, float x, float y, int flags, long paint, long typeface);

    private static native void native_drawText(long nativeCanvas, char[] text, int index, int count, float x, float y, int flags, long paint, long typeface);

    private static native void native_drawTextOnPath(long nativeCanvas, String text, long path, float hOffset, float vOffset, int flags, long paint, long typeface);

    private static native void native_drawTextOnPath(long nativeCanvas, char[] text, int index, int count, long path, float hOffset, float vOffset, int flags, long paint, long typeface);

    private static native void native_drawTextRun(long nativeCanvas, String text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, long paint, long typeface);

    private static native void native_drawTextRun(long nativeCanvas, char[] text, int start, int count, int contextStart, int contextCount, float x, float y, boolean isRtl, long paint, long typeface);

    private static native void native_getCTM(long nativeCanvas, long matrix);

    private static native boolean native_getClipBounds(long nativeCanvas, Rect bounds);

    private static native int native_getHeight(long nativeCanvas);

    private static native int native_getSaveCount(long nativeCanvas);

    private static native int native_getWidth(long nativeCanvas);

    private static native boolean native_isOpaque(long nativeCanvas);

    private static native boolean native_quickReject(long nativeCanvas, float left, float top, float right, float bottom);

    private static native boolean native_quickReject(long nativeCanvas, long path);

    private static native void native_restore(long nativeCanvas, boolean strict);

    private static native void native_restoreToCount(long nativeCanvas, int saveCount, boolean strict);

    private static native void native_rotate(long nativeCanvas, float degrees);

    private static native int native_save(long nativeCanvas, int saveFlags);

    private static native int native_saveLayer(long nativeCanvas, float left, float top, float right, float bottom, long paint, int saveFlags);

    private static native int native_saveLayerAlpha(long nativeCanvas, float left, float top, float right, float bottom, int alpha, int saveFlags);

    private static native void native_scale(long nativeCanvas, float sx, float sy);

    private static native void native_setMatrix(long nativeCanvas, long matrix);

    private static native void native_skew(long nativeCanvas, float sx, float sy);

    private static native void native_translate(long nativeCanvas, float dx, float dy);

    /**
     * Clears the render node before pooling so isRecordingFor no longer matches the old node; the
     * native canvas is not freed here and is reused by the next obtain.
     */
    public void recycle() {
        renderNode = null;
        pool.release(this);
    }

    /**
     * Caches the size for getWidth and getHeight as well as passing it to native code, so the two
     * stay in step only when the size is changed through this method.
     */
    public void setViewport(int width, int height) {
        this.width = width;
        this.height = height;
        nSetViewport(mNativePtr, width, height);
    }

    public void callDrawGLFunction2(long function) {
        nCallDrawGLFunction(mNativePtr, function);
    }

    @Override
    public boolean clipPath(Path path) {
        // Defaults to INTERSECT, which narrows the current clip to the path.
        return this.clipPath(path, Region.RegionOp.INTERSECT);
    }

    @Override
    public boolean clipPath(Path path, Region.RegionOp op) {
        return native_clipPath(mNativePtr, path.getNativeInstance(), op.nativeInt);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return native_clipRect(mNativePtr, left, top, right, bottom, Region.RegionOp.INTERSECT.nativeInt);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.RegionOp op) {
        return native_clipRect(mNativePtr, left, top, right, bottom, op.nativeInt);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        // The int coordinates widen to float for the same native call the float overloads use.
        return native_clipRect(mNativePtr, left, top, right, bottom, Region.RegionOp.INTERSECT.nativeInt);
    }

    @Override
    public boolean clipRect(Rect rect) {
        return native_clipRect(mNativePtr, rect.left, rect.top, rect.right, rect.bottom, Region.RegionOp.INTERSECT.nativeInt);
    }

    @Override
    public boolean clipRect(Rect rect, Region.RegionOp op) {
        return native_clipRect(mNativePtr, rect.left, rect.top, rect.right, rect.bottom, op.nativeInt);
    }

    @Override
    public boolean clipRect(RectF rect) {
        return native_clipRect(mNativePtr, rect.left, rect.top, rect.right, rect.bottom, Region.RegionOp.INTERSECT.nativeInt);
    }

    @Override
    public boolean clipRect(RectF rect, Region.RegionOp op) {
        return native_clipRect(mNativePtr, rect.left, rect.top, rect.right, rect.bottom, op.nativeInt);
    }

    @Override
    public boolean clipRegion(Region region) {
        return this.clipRegion(region, Region.RegionOp.INTERSECT);
    }

    @Override
    public boolean clipRegion(Region region, Region.RegionOp op) {
        return native_clipRegion(mNativePtr, region.getNativeInstance(), op.nativeInt);
    }

    @Override
    public void concat(Matrix matrix) {
        // A null matrix leaves the current transform unchanged instead of failing.
        if (matrix != null) {
            native_concat(mNativePtr, matrix.nativePtr);
        }

    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        // Packs the four channels into one color and draws it with SRC_OVER through drawColor.
        this.drawColor(Color.argb(a, r, g, b));
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        native_drawArc(mNativePtr, left, top, right, bottom, startAngle, sweepAngle, useCenter, paint.getNativeInstance());
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        this.drawArc(oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle, useCenter, paint);
    }

    /**
     * Draws the src part of a platform Bitmap scaled into dst; a null dst throws
     * NullPointerException before the bitmap is checked, and a null paint is sent as pointer 0.
     */
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        if (dst == null) {
            throw new NullPointerException();
        } else {
            checkBitmap(bitmap);
            long paintPtr = paint == null ? 0L : paint.getNativeInstance();
            float srcRight;
            float srcBottom;
            float srcLeft;
            float srcTop;
            // A null src means the whole bitmap; a 100 x 50 bitmap gives the source rect (0, 0,
            // 100, 50).
            if (src == null) {
                srcRight = bitmap.getWidth();
                srcBottom = bitmap.getHeight();
                srcLeft = 0.0F;
                srcTop = 0.0F;
            } else {
                srcLeft = src.left;
                srcRight = src.right;
                srcTop = src.top;
                srcBottom = src.bottom;
            }

            // Passes the screen density and the bitmap density so native code can scale between
            // them; the canvas's own density is not passed on this path.
            this.native_drawBitmap(mNativePtr, bitmap, srcLeft, srcTop, srcRight, srcBottom, dst.left, dst.top, dst.right, dst.bottom, paintPtr, this.screenDensity, bitmap.getDensity());
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, float left, float top, Paint paint) {
        checkBitmap(bitmap);
        this.native_drawBitmap(mNativePtr, bitmap, left, top, paint != null ? paint.getNativeInstance() : 0L, this.density, this.screenDensity, bitmap.getDensity());
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, Rect dst, Paint paint) {
        if (dst == null) {
            throw new NullPointerException();
        } else {
            checkBitmap(bitmap);
            long paintPtr = paint == null ? 0L : paint.getNativeInstance();
            int srcLeft;
            int srcTop;
            int srcRight;
            int srcBottom;
            if (src == null) {
                srcLeft = 0;
                srcTop = 0;
                srcRight = bitmap.getWidth();
                srcBottom = bitmap.getHeight();
            } else {
                srcLeft = src.left;
                srcRight = src.right;
                srcTop = src.top;
                srcBottom = src.bottom;
            }

            this.native_drawBitmap(mNativePtr, bitmap, srcLeft, srcTop, srcRight, srcBottom, dst.left, dst.top, dst.right, dst.bottom, paintPtr, this.screenDensity, bitmap.getDensity());
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, Paint paint) {
        if (dst == null) {
            throw new NullPointerException();
        } else {
            checkBitmap(bitmap);
            long paintPtr = paint == null ? 0L : paint.getNativeInstance();
            float srcRight;
            float srcBottom;
            float srcLeft;
            float srcTop;
            if (src == null) {
                srcRight = bitmap.getWidth();
                srcBottom = bitmap.getHeight();
                srcLeft = 0.0F;
                srcTop = 0.0F;
            } else {
                srcLeft = src.left;
                srcRight = src.right;
                srcTop = src.top;
                srcBottom = src.bottom;
            }

            this.native_drawBitmap(mNativePtr, bitmap, srcLeft, srcTop, srcRight, srcBottom, dst.left, dst.top, dst.right, dst.bottom, paintPtr, this.screenDensity, bitmap.getDensity());
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Matrix matrix, Paint paint) {
        nativeDrawBitmapMatrix(mNativePtr, bitmap, matrix.getNativeInstance(), paint != null ? paint.getNativeInstance() : 0L);
    }

    @Override
    public void drawBitmapMesh(BitmapEx bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint) {
        // OR-ing the four ints yields a negative number whenever any of them is negative, because
        // the sign bit survives the OR, so this single test checks all four for negatives.
        if ((meshWidth | meshHeight | vertOffset | colorOffset) >= 0) {
            // A zero-width or zero-height mesh draws nothing and returns without error.
            if (meshWidth != 0 && meshHeight != 0) {
                // For example a 2 x 3 mesh has 3 * 4 = 12 vertices, so verts must hold 24 floats
                // from vertOffset and colors 12 ints from colorOffset.
                int vertexCount = (meshWidth + 1) * (meshHeight + 1);
                checkRange(verts.length, vertOffset, vertexCount * 2);
                if (colors != null) {
                    checkRange(colors.length, colorOffset, vertexCount);
                }

                nativeDrawBitmapMesh(mNativePtr, bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint != null ? paint.getNativeInstance() : 0L);
            }
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        native_drawCircle(mNativePtr, cx, cy, radius, paint.getNativeInstance());
    }

    /**
     * Takes animatable CanvasProperty handles instead of fixed values; on a raster canvas the call
     * does nothing.
     */
    public void drawCircle(CanvasProperty<Float> cx, CanvasProperty<Float> cy, CanvasProperty<Float> radius, CanvasProperty<Paint> paint) {
        if (this.isHardwareAccelerated()) {
            nDrawCircle(mNativePtr, cx.getNativeInstance(), cy.getNativeInstance(), radius.getNativeInstance(), paint.getNativeInstance());
        }

    }

    @Override
    public void drawColor(int color) {
        // The single-argument form blends the color over existing pixels with SRC_OVER.
        native_drawColor(mNativePtr, color, PorterDuff.Mode.SRC_OVER.nativeInt);
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        native_drawColor(mNativePtr, color, mode.nativeInt);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        native_drawLine(mNativePtr, startX, startY, stopX, stopY, paint.getNativeInstance());
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        native_drawLines(mNativePtr, pts, offset, count, paint.getNativeInstance());
    }

    @Override
    public void drawLines(float[] pts, Paint paint) {
        // Uses the whole array, so the count passed is the number of floats, not the number of
        // lines.
        this.drawLines(pts, 0, pts.length, paint);
    }

    /**
     * Draws the group over the given start time and duration through native code, only on a
     * hardware-accelerated canvas; a null paint is sent as 0.
     */
    public void drawMGroupLayer(MGroup layer, int startTime, int duration, Paint paint) {
        if (this.isHardwareAccelerated()) {
            nDrawGroupLayer(mNativePtr, layer, startTime, duration, paint == null ? 0L : paint.getNativeInstance());
        }
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        native_drawOval(mNativePtr, left, top, right, bottom, paint.getNativeInstance());
    }

    @Override
    public void drawOval(RectF oval, Paint paint) {
        // Fails with NullPointerException before any native call when the oval is missing.
        if (oval == null) {
            throw new NullPointerException();
        } else {
            this.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
        }
    }

    @Override
    public void drawPaint(Paint paint) {
        native_drawPaint(mNativePtr, paint.getNativeInstance());
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        // A path made only of rectangles is drawn from its rect region instead.
        if (!path.isSimplePath) {
            native_drawPath(mNativePtr, path.getNativeInstance(), paint.getNativeInstance());
        } else if (path.rects != null) {
            // A simple path whose rects is null matches neither branch and draws nothing.
            nDrawRects(mNativePtr, path.rects.nativePtr, paint.getNativeInstance());
        }
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
        native_drawPoint(mNativePtr, x, y, paint.getNativeInstance());
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
        native_drawPoints(mNativePtr, pts, offset, count, paint.getNativeInstance());
    }

    @Override
    public void drawPoints(float[] pts, Paint paint) {
        // Uses the whole array as in drawLines, passing the float count.
        this.drawPoints(pts, 0, pts.length, paint);
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        this.drawColor(Color.rgb(r, g, b));
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        native_drawRect(mNativePtr, left, top, right, bottom, paint.getNativeInstance());
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        this.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        native_drawRect(mNativePtr, rect.left, rect.top, rect.right, rect.bottom, paint.getNativeInstance());
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
        native_drawRoundRect(mNativePtr, left, top, right, bottom, rx, ry, paint.getNativeInstance());
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        this.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, paint);
    }

    /**
     * Like the property-based drawCircle, every bound, radius and paint is a CanvasProperty
     * handle, and the call is skipped on a raster canvas.
     */
    public void drawRoundRect(CanvasProperty<Float> left, CanvasProperty<Float> top, CanvasProperty<Float> right, CanvasProperty<Float> bottom, CanvasProperty<Float> rx, CanvasProperty<Float> ry, CanvasProperty<Paint> paint) {
        if (this.isHardwareAccelerated()) {
            nDrawRoundRect(mNativePtr, left.getNativeInstance(), top.getNativeInstance(), right.getNativeInstance(), bottom.getNativeInstance(), rx.getNativeInstance(), ry.getNativeInstance(), paint.getNativeInstance());
        }

    }

    @Override
    public final Rect getClipBounds() {
        // Allocates a fresh Rect each call and discards the native boolean result; saveLayer and
        // saveLayerAlpha use it when bounds is null.
        Rect bounds = new Rect();
        this.getClipBounds(bounds);
        return bounds;
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
        return native_getClipBounds(mNativePtr, bounds);
    }

    @Override
    public DrawFilter getDrawFilter() {
        return drawFilter;
    }

    /**
     * Returns the cached Java value rather than asking native code.
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Reports the native maximum texture size, which does not depend on this canvas instance.
     */
    public int getMaximumBitmapHeight() {
        return nGetMaximumTextureHeight();
    }

    public int getMaximumBitmapWidth() {
        return nGetMaximumTextureWidth();
    }

    @Override
    public int getSaveCount() {
        return native_getSaveCount(mNativePtr);
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Differs from insertReorderBarrier only in the boolean passed: false here, true there.
     */
    public void insertInorderBarrier() {
        nInsertReorderBarrier(mNativePtr, false);
    }

    public void insertReorderBarrier() {
        nInsertReorderBarrier(mNativePtr, true);
    }

    /**
     * Decided only by whether a bitmap is attached, so calling setBitmap on a pooled display-list
     * canvas makes it report false and disables the property-based draws.
     */
    public boolean isHardwareAccelerated() {
        return this.bitmap == null;
    }

    public boolean isOpaque() {
        return false;
    }

    /**
     * Compares by identity with the node set in obtain; after recycle it is false for every
     * non-null target.
     */
    public boolean isRecordingFor(Object target) {
        return target == renderNode;
    }

    public void onPostDraw() {
        nFinish(mNativePtr);
    }

    /**
     * With a dirty rect only its bounds are prepared; a null rect prepares the whole canvas.
     */
    public void onPreDraw(Rect dirty) {
        if (dirty != null) {
            nPrepareDirty(mNativePtr, dirty.left, dirty.top, dirty.right, dirty.bottom);
        } else {
            nPrepare(mNativePtr);
        }
    }

    public boolean quickReject(float left, float top, float right, float bottom, EdgeType type) {
        return native_quickReject(mNativePtr, left, top, right, bottom);
    }

    public boolean quickReject(RectF rect, EdgeType type) {
        return native_quickReject(mNativePtr, rect.left, rect.top, rect.right, rect.bottom);
    }

    public boolean quickReject(Path path, EdgeType type) {
        return native_quickReject(mNativePtr, path.getNativeInstance());
    }

    /**
     * Frees the native canvas through NativeHandle, which ignores repeated calls.
     */
    public void release() {
        nativeHandle.dispose();
    }

    @Override
    public void restore() {
        // Strict is the default; it is relaxed only when both the static compatibility flag is on
        // and no bitmap is attached.
        boolean strict = true;
        if (sCompatibilityRestore && isHardwareAccelerated()) {
            strict = false;
        }

        native_restore(mNativePtr, strict);
    }

    @Override
    public void restoreToCount(int saveCount) {
        boolean strict = true;
        if (sCompatibilityRestore && this.isHardwareAccelerated()) {
            strict = false;
        }

        native_restoreToCount(mNativePtr, saveCount, strict);
    }

    @Override
    public void rotate(float degrees) {
        native_rotate(mNativePtr, degrees);
    }

    /**
     * Moving the origin to the pivot, rotating, then moving back keeps (px, py) fixed: that point
     * maps to (0, 0), is unchanged by the rotation, and is moved back to (px, py).
     */
    @Override
    public final void rotate(float degrees, float px, float py) {
        this.translate(px, py);
        this.rotate(degrees);
        this.translate(-px, -py);
    }

    @Override
    public int save() {
        // Flags 3 are MATRIX_SAVE_FLAG | CLIP_SAVE_FLAG, so only the transform and the clip are
        // saved.
        return native_save(mNativePtr, 3);
    }

    @Override
    public int save(int saveFlags) {
        return native_save(mNativePtr, saveFlags);
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
        return this.saveLayer(left, top, right, bottom, paint, 31);
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        // A null paint is sent as pointer 0; the returned value is the native save count.
        return native_saveLayer(mNativePtr, left, top, right, bottom, paint != null ? paint.getNativeInstance() : 0L, saveFlags);
    }

    @Override
    public int saveLayer(RectF rect, Paint paint) {
        return this.saveLayer(rect, paint, 31);
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        // A null bounds falls back to the current clip bounds from getClipBounds, so the layer
        // covers the visible area.
        if (bounds == null) {
            bounds = new RectF(this.getClipBounds());
        }

        return this.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, paint, saveFlags);
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        return this.saveLayerAlpha(left, top, right, bottom, alpha, 31);
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) {
        // Clamps alpha into 0 to 255 before the native call; for example 300 becomes 255 and -5
        // becomes 0.
        return native_saveLayerAlpha(mNativePtr, left, top, right, bottom, Math.min(255, Math.max(0, alpha)), saveFlags);
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha) {
        return this.saveLayerAlpha(bounds, alpha, 31);
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        // As in saveLayer, a null bounds uses the current clip bounds.
        if (bounds == null) {
            bounds = new RectF(this.getClipBounds());
        }

        return this.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha, saveFlags);
    }

    @Override
    public void scale(float sx, float sy) {
        native_scale(mNativePtr, sx, sy);
    }

    /**
     * Uses the same translate-apply-translate back pattern as the pivoted rotate, so (px, py)
     * stays where it is while the rest scales around it.
     */
    @Override
    public final void scale(float sx, float sy, float px, float py) {
        this.translate(px, py);
        this.scale(sx, sy);
        this.translate(-px, -py);
    }

    /**
     * Only swaps the field; the native canvas is not re-targeted, but isHardwareAccelerated
     * changes with it.
     */
    public void setBitmap(BitmapEx bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void setDrawFilter(DrawFilter filter) {
        // A null filter is sent to native code as pointer 0.
        long filterPtr;
        if (filter != null) {
            filterPtr = filter.nativePtr;
        } else {
            filterPtr = 0L;
        }

        drawFilter = filter;
        nativeSetDrawFilter(mNativePtr, filterPtr);
    }

    public void setHighContrastText(boolean highContrastText) {
        nSetHighContrastText(mNativePtr, highContrastText);
    }

    @Override
    public void setMatrix(Matrix matrix) {
        // A null matrix is passed as pointer 0 instead of being skipped as concat does.
        native_setMatrix(mNativePtr, matrix == null ? 0L : matrix.nativePtr);
    }

    /**
     * Only bitmap draws read this value; it has no effect on other drawing.
     */
    public void setScreenDensity(int density) {
        this.screenDensity = density;
    }

    @Override
    public void skew(float sx, float sy) {
        native_skew(mNativePtr, sx, sy);
    }

    @Override
    public void translate(float dx, float dy) {
        native_translate(mNativePtr, dx, dy);
    }

    /**
     * Creates a display-list canvas with density 0 and no bitmap, so it counts as
     * hardware-accelerated; width and height stay 0 until setViewport.
     */
    private Canvas() {
        long nativePtr = nCreateDisplayListCanvas();
        if (nativePtr == 0L) {
            throw new IllegalStateException();
        } else {
            this.mNativePtr = nativePtr;
            this.nativeHandle = new NativeHandle(this.mNativePtr);
            this.density = 0;
        }
    }

    public Canvas(BitmapEx bitmap) {
        // Mutability is checked before checkBitmap, so an immutable bitmap fails here even when it
        // is also recycled.
        if (!bitmap.isMutable()) {
            throw new IllegalStateException("Immutable bitmap passed to Canvas constructor");
        } else {
            checkBitmap(bitmap);
            // The raster native canvas is bound to the bitmap's pixels; the bitmap, its density
            // and its size are then cached on the Java side.
            this.mNativePtr = initRaster(bitmap);
            this.nativeHandle = new NativeHandle(this.mNativePtr);
            this.bitmap = bitmap;
            this.density = bitmap.density;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    private static native long initRaster(BitmapEx bitmap);

    /**
     * Ends recording on the native display-list canvas and returns the native value it produces.
     */
    public long finishRecording() {
        return nFinishRecording(this.mNativePtr);
    }

    /**
     * Edge handling codes, each carrying the int value for native code.
     */
    public enum EdgeType {
        BW(0),
        AA(1);

        public final int nativeInt;

        EdgeType(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * Vertex layouts, each carrying the int mode value for native code.
     */
    public enum VertexMode {
        TRIANGLES(0),
        TRIANGLE_STRIP(1),
        TRIANGLE_FAN(2);

        public final int nativeInt;

        VertexMode(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    // Owns the native canvas pointer and frees it once, on dispose or finalization.
    private static final class NativeHandle {
        /**
         * Zero means already freed, which is what stops a second free.
         */
        private long ptr;

        public NativeHandle(long ptr) {
            this.ptr = ptr;
        }

        /**
         * Frees the pointer at most once: it is cleared right after finalizer runs, so a later
         * dispose or finalization skips it.
         */
        public void dispose() {
            if (this.ptr != 0L) {
                Canvas.finalizer(this.ptr);
                this.ptr = 0L;
            }

        }

        @Override
        public void finalize() throws Throwable {
            try {
                this.dispose();
            } finally {
                super.finalize();
            }

        }
    }
}
