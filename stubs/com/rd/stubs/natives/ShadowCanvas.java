package com.rd.stubs.natives;

import android.graphics.Rect;

import com.rd.vecore.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native canvas of com.rd.vecore.graphics.Canvas (libRdVECoreImpl), a GL
 * display-list renderer. Nothing is drawn (the draw calls stay no-ops); it hands out canvas
 * handles and keeps each canvas's viewport and save count.
 */
@Implements(Canvas.class)
public class ShadowCanvas {
    /** A common GL_MAX_TEXTURE_SIZE. */
    private static final int MAX_TEXTURE = 4096;
    private static final Map<Long, int[]> canvases = new ConcurrentHashMap<>(); // {width, height, saveCount}

    @Implementation
    protected static boolean nIsAvailable() {
        return true;
    }

    @Implementation
    protected static long nCreateDisplayListCanvas() {
        long handle = Natives.newHandle();
        canvases.put(handle, new int[]{0, 0, 1});
        return handle;
    }

    @Implementation
    protected static void finalizer(long nativePtr) {
        canvases.remove(nativePtr);
    }

    @Implementation
    protected static long nFinishRecording(long nativeCanvas) {
        return nativeCanvas;
    }

    @Implementation
    protected static void nSetViewport(long nativeCanvas, int width, int height) {
        state(nativeCanvas)[0] = width;
        state(nativeCanvas)[1] = height;
    }

    @Implementation
    protected static int nGetMaximumTextureWidth() {
        // A fixed value, the same on any device the tests run on.
        return MAX_TEXTURE;
    }

    @Implementation
    protected static int nGetMaximumTextureHeight() {
        return MAX_TEXTURE;
    }

    @Implementation
    protected static boolean native_getClipBounds(long nativeCanvas, Rect bounds) {
        int[] s = state(nativeCanvas);
        bounds.set(0, 0, s[0], s[1]);
        return !bounds.isEmpty();
    }

    @Implementation
    protected static boolean native_clipRect(long nativeCanvas, float left, float top, float right, float bottom, int op) {
        // The rectangle is only checked for being non-empty: op is ignored and no clip is stored,
        // so native_getClipBounds keeps reporting the whole viewport after a clip.
        return right > left && bottom > top;
    }

    @Implementation
    protected static int native_save(long nativeCanvas, int flags) {
        return state(nativeCanvas)[2]++;
    }

    @Implementation
    protected static int native_saveLayer(long nativeCanvas, float l, float t, float r, float b, long paint, int flags) {
        return native_save(nativeCanvas, flags);
    }

    @Implementation
    protected static int native_saveLayerAlpha(long nativeCanvas, float l, float t, float r, float b, int alpha, int flags) {
        return native_save(nativeCanvas, flags);
    }

    @Implementation
    protected static int native_getSaveCount(long nativeCanvas) {
        return state(nativeCanvas)[2];
    }

    @Implementation
    protected static void native_restore(long nativeCanvas, boolean strict) {
        native_restoreToCount(nativeCanvas, state(nativeCanvas)[2] - 1, strict);
    }

    @Implementation
    protected static void native_restoreToCount(long nativeCanvas, int saveCount, boolean strict) {
        int[] s = state(nativeCanvas);
        s[2] = Math.max(1, Math.min(s[2], saveCount));
    }

    private static int[] state(long handle) {
        int[] s = canvases.get(handle);
        if (s == null)
            throw new IllegalStateException("Canvas already released");
        return s;
    }
}
