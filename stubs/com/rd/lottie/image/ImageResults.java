/*
 * Replacement for the animation library com.rd.lottie, an outside library that can't be had: the
 * kinds of picture an ImageProvider hands back, with the layer information of the asset.
 */
package com.rd.lottie.image;

import com.rd.lottie.ImageProvider;

public class ImageResults {

    /** A still bitmap. */
    public static class BitmapResult implements ImageProvider.Result {
        public final Object bitmap;
        public final Object layerInfo;

        public BitmapResult(Object bitmap, Object layerInfo) {
            this.bitmap = bitmap;
            this.layerInfo = layerInfo;
        }
    }

    /** A group of media played in the asset's place. */
    public static class GroupResult implements ImageProvider.Result {
        public final Object group;
        public final Object layerInfo;

        public GroupResult(Object group, Object layerInfo) {
            this.group = group;
            this.layerInfo = layerInfo;
        }
    }
}
