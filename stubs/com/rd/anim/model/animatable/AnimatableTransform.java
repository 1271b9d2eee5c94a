/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: the
 * animated position, anchor, scale and rotation of a layer, copied from the Lottie library's
 * transform.
 */
package com.rd.anim.model.animatable;

import android.graphics.PointF;

import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatablePathValue;
import com.airbnb.lottie.model.animatable.AnimatableSplitDimensionPathValue;
import com.airbnb.lottie.value.ScaleXY;
import com.rd.anim.Composition;
import com.rd.anim.model.keyframe.BaseKeyframeAnimation;
import com.rd.anim.model.keyframe.PathKeyframeAnimation;
import com.rd.anim.value.Keyframe;

import java.lang.reflect.Field;
import java.util.List;

public class AnimatableTransform {

    private static final AnimatableValue.Converter<PointF, PointF> POINT = new AnimatableValue.Converter<PointF, PointF>() {
        @Override
        public PointF convert(PointF value) {
            return value != null ? new PointF(value.x, value.y) : null;
        }
    };
    private static final AnimatableValue.Converter<Float, Float> FLOAT = new AnimatableValue.Converter<Float, Float>() {
        @Override
        public Float convert(Float value) {
            return value;
        }
    };

    private final AnimatableValue<PointF> position;
    private final AnimatableValue<PointF> anchor;
    private final AnimatableValue<PointF> scale;
    private final AnimatableValue<Float> rotation;
    private final BaseKeyframeAnimation<PointF, PointF> path;

    public AnimatableTransform(Composition composition, com.airbnb.lottie.model.animatable.AnimatableTransform transform) {
        com.airbnb.lottie.model.animatable.AnimatableValue<PointF, PointF> lottiePosition =
                transform != null ? transform.getPosition() : null;
        if (lottiePosition instanceof AnimatableSplitDimensionPathValue) {
            position = splitPosition(composition, (AnimatableSplitDimensionPathValue) lottiePosition);
        } else {
            position = new AnimatableValue<PointF>(composition, lottiePosition, POINT);
        }
        anchor = new AnimatableValue<PointF>(composition, transform != null ? transform.getAnchorPoint() : null, POINT);
        scale = new AnimatableValue<PointF>(composition, transform != null ? transform.getScale() : null,
                new AnimatableValue.Converter<ScaleXY, PointF>() {
                    @Override
                    public PointF convert(ScaleXY value) {
                        return value != null ? new PointF(value.getScaleX(), value.getScaleY()) : null;
                    }
                });
        rotation = new AnimatableValue<Float>(composition, transform != null ? transform.getRotation() : null, FLOAT);
        // A position moving along a path also animates as one, over keyframes of its own
        if (lottiePosition instanceof AnimatablePathValue && !lottiePosition.isStatic()) {
            path = new PathKeyframeAnimation(new AnimatableValue<PointF>(composition, lottiePosition, POINT).getKeyframes());
        } else {
            path = null;
        }
    }

    /** A position animated by x and y apart: the keyframes of x, each with the y of the same index. */
    private static AnimatableValue<PointF> splitPosition(Composition composition, AnimatableSplitDimensionPathValue value) {
        AnimatableValue<Float> x = new AnimatableValue<Float>(composition, dimension(value, "animatableXDimension"), FLOAT);
        AnimatableValue<Float> y = new AnimatableValue<Float>(composition, dimension(value, "animatableYDimension"), FLOAT);
        AnimatableValue<PointF> position = new AnimatableValue<PointF>(composition, null, POINT);
        List<Keyframe<Float>> ys = y.getKeyframes();
        for (int i = 0; i < x.getKeyframes().size(); i++) {
            Keyframe<Float> keyframe = x.getKeyframes().get(i);
            Float yValue = i < ys.size() ? ys.get(i).value : null;
            position.getKeyframes().add(new Keyframe<PointF>(composition, new PointF(keyframe.value != null ? keyframe.value : 0f,
                    yValue != null ? yValue : 0f), keyframe.startFrame, keyframe.endFrame));
        }
        return position;
    }

    private static AnimatableFloatValue dimension(AnimatableSplitDimensionPathValue value, String name) {
        try {
            Field field = AnimatableSplitDimensionPathValue.class.getDeclaredField(name);
            field.setAccessible(true);
            return (AnimatableFloatValue) field.get(value);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public AnimatableValue<PointF> getPosition() {
        return position;
    }

    public AnimatableValue<PointF> getAnchor() {
        return anchor;
    }

    public AnimatableValue<PointF> getScale() {
        return scale;
    }

    public AnimatableValue<Float> getRotation() {
        return rotation;
    }

    /** The position's animation along its path, or null if it does not move along one. */
    public BaseKeyframeAnimation<PointF, PointF> getPath() {
        return path;
    }
}
