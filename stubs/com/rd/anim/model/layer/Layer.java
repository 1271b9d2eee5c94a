/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: a
 * layer of a composition, copied from the Lottie library's layer model. The Lottie getters it
 * reads are package-private there and are reached by reflection.
 */
package com.rd.anim.model.layer;

import com.airbnb.lottie.model.animatable.AnimatableTransform;
import com.rd.anim.Composition;
import com.rd.anim.value.Keyframe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Layer {

    public enum LayerType {
        PRE_COMP, SOLID, IMAGE, NULL, SHAPE, TEXT, UNKNOWN
    }

    private final Composition composition;
    private final String name;
    private final String refId;
    private final LayerType type;
    private final List<Keyframe<Float>> visibility = new ArrayList<Keyframe<Float>>();
    private final com.rd.anim.model.animatable.AnimatableTransform transform;

    @SuppressWarnings("unchecked")
    public Layer(Composition composition, com.airbnb.lottie.model.layer.Layer layer) {
        this.composition = composition;
        name = (String) get(layer, "getName");
        refId = (String) get(layer, "getRefId");
        type = LayerType.valueOf(layer.getLayerType().name());
        // Lottie marks the frames where the layer shows with 1, the others with 0
        for (com.airbnb.lottie.value.Keyframe<Float> keyframe : (List<com.airbnb.lottie.value.Keyframe<Float>>) get(layer, "getInOutKeyframes")) {
            visibility.add(new Keyframe<Float>(composition, keyframe.startValue, keyframe.startFrame,
                    keyframe.endFrame != null ? keyframe.endFrame : keyframe.startFrame));
        }
        transform = new com.rd.anim.model.animatable.AnimatableTransform(composition, (AnimatableTransform) get(layer, "getTransform"));
    }

    private static Object get(com.airbnb.lottie.model.layer.Layer layer, String getter) {
        try {
            Method method = com.airbnb.lottie.model.layer.Layer.class.getDeclaredMethod(getter);
            method.setAccessible(true);
            return method.invoke(layer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    /** The id of the image or precomp asset that the layer shows. */
    public String getRefId() {
        return refId;
    }

    public LayerType getType() {
        return type;
    }

    /** The composition the layer belongs to, which holds its assets. */
    public Composition getAsset() {
        return composition;
    }

    /** Keyframes of value 1 where the layer shows and 0 where it doesn't. */
    public List<Keyframe<Float>> getVisibility() {
        return visibility;
    }

    public com.rd.anim.model.animatable.AnimatableTransform getTransform() {
        return transform;
    }
}
