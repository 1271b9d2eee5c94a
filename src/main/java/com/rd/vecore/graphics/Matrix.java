package com.rd.vecore.graphics;

/**
 * 3x3 transform of the engine canvas and of BitmapEx. The math is android.graphics.Matrix's; the
 * engine's native library gets the handle.
 */
public class Matrix extends android.graphics.Matrix {
    final long nativePtr;

    public Matrix() {
        nativePtr = nInit();
    }

    public long getNativeInstance() {
        return nativePtr;
    }

    private static native long nInit();
}
