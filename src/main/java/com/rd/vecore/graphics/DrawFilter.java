package com.rd.vecore.graphics;

/**
 * A filter applied to every draw of the engine canvas, kept by the engine's native library.
 */
public class DrawFilter {
    long nativePtr;
}
