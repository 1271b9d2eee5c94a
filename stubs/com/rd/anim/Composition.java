/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: an
 * animation read by CompositionParser, made from the Lottie library's composition. Its layers and
 * their keyframes are copies that can be retimed; frames are the animation's own, times are in
 * seconds and durations in milliseconds.
 */
package com.rd.anim;

import android.graphics.Rect;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.rd.anim.model.layer.Layer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Composition {

    private final Rect bounds;
    private final float frameRate;
    private float durationFrames;
    private final List<Layer> layers;
    private final Map<String, List<Layer>> precomps = new HashMap<String, List<Layer>>();
    private final Map<String, TargetSize> imageSizes = new HashMap<String, TargetSize>();

    Composition(LottieComposition composition) {
        bounds = new Rect(composition.getBounds());
        frameRate = composition.getFrameRate();
        durationFrames = composition.getDurationFrames();
        for (Map.Entry<String, LottieImageAsset> image : composition.getImages().entrySet()) {
            LottieImageAsset asset = image.getValue();
            imageSizes.put(image.getKey(), new TargetSize(asset.getId(), asset.getFileName(), asset.getWidth(), asset.getHeight()));
        }
        layers = copy(composition.getLayers());
        addPrecomps(composition, layers);
    }

    /** Copies the layers of the precomps that the layers use, and of theirs, once each. */
    private void addPrecomps(LottieComposition composition, List<Layer> list) {
        for (Layer layer : list) {
            String refId = layer.getRefId();
            if (layer.getType() == Layer.LayerType.PRE_COMP && refId != null && !precomps.containsKey(refId)) {
                List<Layer> children = copy(composition.getPrecomps(refId));
                precomps.put(refId, children);
                if (children != null) {
                    addPrecomps(composition, children);
                }
            }
        }
    }

    private List<Layer> copy(List<com.airbnb.lottie.model.layer.Layer> lottieLayers) {
        if (lottieLayers == null) {
            return null;
        }
        List<Layer> copies = new ArrayList<Layer>();
        for (com.airbnb.lottie.model.layer.Layer lottieLayer : lottieLayers) {
            copies.add(new Layer(this, lottieLayer));
        }
        return copies;
    }

    /** The canvas, in pixels. */
    public Rect getBounds() {
        return bounds;
    }

    public float getFrameRate() {
        return frameRate;
    }

    /** The length in milliseconds. */
    public float getDuration() {
        return durationFrames / frameRate * 1000f;
    }

    /** Sets the length, in frames. */
    public void setDuration(float frames) {
        durationFrames = frames;
    }

    /** The top-level layers, first drawn last. */
    public List<Layer> getLayers() {
        return layers;
    }

    /** The layers of the precomp asset refId, or null if there is none. */
    public List<Layer> getLayers(String refId) {
        return precomps.get(refId);
    }

    /** The size of each image asset by its id (the refId of its layers). */
    public Map<String, TargetSize> getImageSizes() {
        return imageSizes;
    }
}
