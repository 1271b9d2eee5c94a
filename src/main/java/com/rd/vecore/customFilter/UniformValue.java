/*
 * Holds one shader uniform value for a timeline span from timelineFrom to timelineTo, with an
 * interpolation type that defaults to linear. The value is stored as an Object that is either a
 * boxed Integer or a float array, and each typed getter checks that kind, giving null or 0 on a
 * mismatch instead of throwing. Setters return this, so calls can be chained after any
 * constructor.
 */
package com.rd.vecore.customFilter;

import android.renderscript.Matrix4f;

import com.rd.xpk.editor.modal.M;

/**
 * 常量的设置，具体某个时间段的相关属性
 */
public final class UniformValue {
    private M.InterpolationType interpolation = M.InterpolationType.LINER;//插值类型:默认线性
    /**
     * Null after the two-int timeline constructor until a setValue call.
     */
    private Object value;//常量的值
    /**
     * Both ends stay 0 when only a value is given.
     */
    private int timelineFrom;//起始位置
    private int timelineTo;//结束位置

    /**
     * A single int is a value, while two ints are a timeline span with no value.
     */
    public UniformValue(int value) {
        this.value = value;
    }

    public UniformValue(int timelineFrom, int timelineTo) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
    }

    public UniformValue(int timelineFrom, int timelineTo,
                        int value) {
        this(timelineFrom, timelineTo, M.InterpolationType.LINER, value);
    }

    public UniformValue(int timelineFrom, int timelineTo,
                        M.InterpolationType interpolation, int value) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        this.interpolation = interpolation;
        this.value = value;
    }

    public UniformValue(int timelineFrom, int timelineTo,
                        M.InterpolationType interpolation, float[] value) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        this.interpolation = interpolation;
        this.value = value;
    }

    public UniformValue(int timelineFrom, int timelineTo, float[] value) {
        this(timelineFrom, timelineTo, M.InterpolationType.LINER, value);
    }

    public UniformValue(float[] mat4x4Value) {
        this.value = mat4x4Value;
    }

    public float[] getFloatArrayValue() {
        if (value instanceof float[])
            return (float[]) value;
        return null;
    }

    /**
     * Returns 0 both for a stored 0 and for a missing or array value, so only getValue tells them
     * apart.
     */
    public int getIntegerValue() {
        if (value instanceof Integer)
            return (int) value;
        return 0;
    }

    public M.InterpolationType getInterpolation() {
        return interpolation == null ? M.InterpolationType.LINER : interpolation;
    }

    /**
     * Only a 16-element array forms a matrix, so a 4-element vector gives null; a new Matrix4f is
     * built on each call.
     */
    public Matrix4f getMat4Value() {
        if (value instanceof float[]) {
            float[] array = (float[]) value;
            if (array.length == 16)
                return new Matrix4f(array);
        }
        return null;
    }

    public int getTimelineFrom() {
        return timelineFrom;
    }

    public int getTimelineTo() {
        return timelineTo;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 设置插值类型（默认已经为线性，无需调用）
     *
     * @param interpolation
     */
    public UniformValue setInterpolation(M.InterpolationType interpolation) {
        this.interpolation = interpolation;
        return this;
    }

    public UniformValue setTimeline(int timelineFrom, int timelineTo) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        return this;
    }

    public UniformValue setValue(int intUniformValue) {
        this.value = intUniformValue;
        return this;
    }

    public UniformValue setValue(Matrix4f matr4x4UniformValue) {
        // Stores the array from the matrix's getArray, so later reads see a float array, including
        // through getFloatArrayValue.
        this.value = matr4x4UniformValue.getArray();
        return this;
    }

    public UniformValue setValue(float[] vector4UniformValue) {
        this.value = vector4UniformValue;
        return this;
    }
}
