/*
 * Replacement for the animation library com.rd.lottie, an outside library that can't be had: what
 * the animation's player asks for the picture of each image asset (see image.ImageResults).
 */
package com.rd.lottie;

public interface ImageProvider {

    /** A picture for an image asset. */
    interface Result {
    }

    /** The picture drawn while playing, or null for none. */
    Result loadImage(TargetSize target);

    /** The picture drawn in a still preview, or null for none. */
    Result loadThumbnail(TargetSize target);
}
