package com.rd.vecore.graphics;

/**
 * Blend modes of the engine canvas.
 */
public class PorterDuff {

    /**
     * nativeInt is the value handed to native code.
     */
    public enum Mode {
        SRC_OVER(3);

        public final int nativeInt;

        Mode(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }
}
