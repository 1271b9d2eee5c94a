package com.rd.vecore.graphics;

/**
 * A value (float or paint) of the engine canvas that can change after it was recorded, kept by
 * the engine's native library.
 */
public final class CanvasProperty<T> {
    private final long nativeContainer;

    CanvasProperty(long nativeContainer) {
        this.nativeContainer = nativeContainer;
    }

    long getNativeInstance() {
        return nativeContainer;
    }
}
