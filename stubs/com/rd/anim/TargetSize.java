/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: an
 * image asset of a composition, its id, file name and size; it is what an ImageProvider of
 * com.rd.lottie is asked for.
 */
package com.rd.anim;

public class TargetSize extends com.rd.lottie.TargetSize {

    public TargetSize(String refId, String fileName, int width, int height) {
        super(refId, fileName, width, height);
    }
}
