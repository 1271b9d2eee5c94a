/*
 * Holds a handle to a paint created natively at construction. Each setter forwards that handle
 * with the new value, and getNativeInstance hands the handle to other native calls.
 */
package com.rd.vecore.graphics;

/**
 * Paint of the engine canvas, kept by the engine's native library.
 */
public class Paint {
    private final long nativePaint;

    public Paint() {
        nativePaint = nInit();
    }

    public long getNativeInstance() {
        return nativePaint;
    }

    public void setAntiAlias(boolean aa) {
        nSetAntiAlias(nativePaint, aa);
    }

    public void setColor(int color) {
        nSetColor(nativePaint, color);
    }

    private static native long nInit();

    private static native void nSetAntiAlias(long paint, boolean aa);

    private static native void nSetColor(long paint, int color);
}
