package com.rd.vecore.graphics;

/**
 * Path of the engine canvas, kept by the engine's native library. A path that holds only
 * rectangles is simple and drawn from its rectangle region; an empty path is simple with no
 * region and draws nothing.
 */
public class Path {
    private final long nativePath;
    boolean isSimplePath = true;
    Region rects;

    public Path() {
        nativePath = nInit();
    }

    public long getNativeInstance() {
        return nativePath;
    }

    private static native long nInit();
}
