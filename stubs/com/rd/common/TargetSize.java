/*
 * Replacement for com.rd.common, an outside library that can't be had: the size in pixels that an
 * image of an animation is drawn at.
 */
package com.rd.common;

public class TargetSize {

    private final int width;
    private final int height;

    public TargetSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
