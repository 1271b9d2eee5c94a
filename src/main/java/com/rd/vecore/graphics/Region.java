package com.rd.vecore.graphics;

/**
 * Region of the engine canvas, kept by the engine's native library.
 */
public class Region {
    final long nativePtr;

    public Region() {
        nativePtr = nInit();
    }

    public long getNativeInstance() {
        return nativePtr;
    }

    private static native long nInit();

    /**
     * How a clip combines with the current one; nativeInt is the value handed to native code.
     */
    public enum RegionOp {
        INTERSECT(1);

        public final int nativeInt;

        RegionOp(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }
}
