/*
 * Collects a custom shader effect's description through chaining setters and reads each piece back
 * through typed getters. Uniforms of all four kinds share one map keyed by name. Setting a name
 * again replaces its earlier value whatever its type. A getter returns null or 0 when the stored
 * value is of another type. Uniforms and attributes keep the order in which their names were first
 * set, and marshall writes them in that order.
 */
package com.rd.xpk.core.filter;

import android.renderscript.Matrix4f;

import com.rd.vecore.customFilter.TextureResource;
import com.rd.vecore.customFilter.UniformValue;
import com.rd.xpk.editor.modal.ShaderEffect;
import com.rd.xpk.editor.utils.ParcelWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's custom shader filter. Its id is -1 until it is registered. marshall() hands the
 * whole description to the native side in one ParcelWriter buffer: id, name, duration, vertex and
 * fragment shader, texture names, texture resources, uniforms, attributes.
 */
public class CustomFilterImpl implements ShaderEffect {
    /**
     * Indexes into shaders. setShader uses its type argument directly as the index, so any value
     * other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final int SHADER_VERTEX = 0;
    private static final int SHADER_FRAGMENT = 1;

    private int id = -1;
    private String name;
    private float duration;
    private final String[] shaders = new String[2];
    private String[] textureNames;
    private TextureResource[] textureResources;
    /**
     * LinkedHashMap keeps first-insertion order, so re-setting a name keeps its original position
     * in the marshalled output.
     */
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    /**
     * Written only by the three-argument UniformValue[] setter. Setting the same name later as
     * another type leaves this entry in place, and marshall writes whatever flag is stored, or
     * false when there is none.
     */
    private final Map<String, Boolean> uniformRepeats = new HashMap<>();
    private final Map<String, float[]> attributes = new LinkedHashMap<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * type 0 is the vertex shader, 1 the fragment shader; the text is the source or where it lies
     * (a file path or asset:// name).
     */
    public void setShader(int type, String shader) {
        shaders[type] = shader;
    }

    @Override
    public float[] getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public float[] getFloatArrayUniform(String name) {
        Object value = uniforms.get(name);
        return value instanceof float[] ? (float[]) value : null;
    }

    @Override
    public String getFragmentShader() {
        return shaders[SHADER_FRAGMENT];
    }

    @Override
    public int getIntegerUniform(String name) {
        Object value = uniforms.get(name);
        // A missing or non-integer uniform reads as 0, which looks the same as a stored 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Override
    public Matrix4f getMat4Uniform(String name) {
        Object value = uniforms.get(name);
        return value instanceof Matrix4f ? (Matrix4f) value : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getTextureNames() {
        return textureNames;
    }

    @Override
    public TextureResource[] getTextureResources() {
        return textureResources;
    }

    @Override
    public UniformValue[] getUniformValues(String name) {
        Object value = uniforms.get(name);
        return value instanceof UniformValue[] ? (UniformValue[]) value : null;
    }

    @Override
    public boolean getUniformValuesRepeat(String name) {
        Boolean repeat = uniformRepeats.get(name);
        // A name with no recorded flag reads as false.
        return repeat != null && repeat;
    }

    @Override
    public String getVertexShader() {
        return shaders[SHADER_VERTEX];
    }

    @Override
    public byte[] marshall() {
        // The writer comes from obtain, and the finally block recycles it after marshall has
        // produced the bytes, and also when a write throws.
        ParcelWriter writer = ParcelWriter.obtain();
        try {
            writer.writeInt(id);
            writer.writeString(name);
            writer.writeFloat(duration);
            writer.writeString(shaders[SHADER_VERTEX]);
            writer.writeString(shaders[SHADER_FRAGMENT]);
            // Each list is preceded by its count. A null array is written as count 0 with no
            // entries, the same as an empty array.
            writer.writeInt(textureNames == null ? 0 : textureNames.length);
            if (textureNames != null) {
                for (String textureName : textureNames) {
                    writer.writeString(textureName);
                }
            }
            writer.writeInt(textureResources == null ? 0 : textureResources.length);
            if (textureResources != null) {
                for (TextureResource resource : textureResources) {
                    // Each resource takes four fields: name, type, path and the wrap mode's
                    // ordinal. The output therefore depends on that enum's declaration order.
                    writer.writeString(resource.getTextureName());
                    writer.writeInt(resource.getResourceType());
                    writer.writeString(resource.getResourcePath());
                    writer.writeInt(resource.getWarpMode().ordinal());
                }
            }
            // Each uniform is written as its name, then the tagged value from writeUniform, then
            // its repeat flag.
            writer.writeInt(uniforms.size());
            for (Map.Entry<String, Object> entry : uniforms.entrySet()) {
                writer.writeString(entry.getKey());
                writeUniform(writer, entry.getValue());
                writer.writeBoolean(getUniformValuesRepeat(entry.getKey()));
            }
            // Each attribute is written as its name followed by its float array.
            writer.writeInt(attributes.size());
            for (Map.Entry<String, float[]> entry : attributes.entrySet()) {
                writer.writeString(entry.getKey());
                writer.writeFloatArray(entry.getValue());
            }
            return writer.marshall();
        } finally {
            writer.recycle();
        }
    }

    /**
     * Tag 0 an int, 1 a float vector, 2 a 4x4 matrix, 3 a list of timed values (time range,
     * interpolation, then the value as tag 0 or 1).
     */
    private static void writeUniform(ParcelWriter writer, Object value) {
        // Any value that is not an Integer, float[] or Matrix4f falls to the UniformValue[]
        // branch. A null stored through the UniformValue[] setter is written as tag 3 with count
        // 0.
        if (value instanceof Integer) {
            writer.writeInt(0).writeInt((Integer) value);
        } else if (value instanceof float[]) {
            writer.writeInt(1).writeFloatArray((float[]) value);
        } else if (value instanceof Matrix4f) {
            // The matrix is written through its float array, 16 values for a 4x4.
            writer.writeInt(2).writeFloatArray(((Matrix4f) value).getArray());
        } else {
            UniformValue[] values = (UniformValue[]) value;
            writer.writeInt(3).writeInt(values == null ? 0 : values.length);
            if (values != null) {
                for (UniformValue v : values) {
                    writer.writeInt(v.getTimelineFrom()).writeInt(v.getTimelineTo())
                            .writeInt(v.getInterpolation().ordinal());
                    // A timed value that is not an Integer is written as a float array. For
                    // example, Integer 5 from 0 to 30 is written as 0, 30, the interpolation
                    // ordinal, tag 0, then 5.
                    if (v.getValue() instanceof Integer) {
                        writer.writeInt(0).writeInt(v.getIntegerValue());
                    } else {
                        writer.writeInt(1).writeFloatArray(v.getFloatArrayValue());
                    }
                }
            }
        }
    }

    @Override
    public ShaderEffect setAttribute(String name, float[] values) {
        // Re-setting a name replaces its array and keeps its original position.
        attributes.put(name, values);
        return this;
    }

    @Override
    public ShaderEffect setDuration(float duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public ShaderEffect setFragmentShader(String shader) {
        setShader(SHADER_FRAGMENT, shader);
        return this;
    }

    @Override
    public ShaderEffect setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ShaderEffect setTextureNames(String[] names) {
        textureNames = names;
        return this;
    }

    @Override
    public ShaderEffect setTextureResources(TextureResource[] resources) {
        textureResources = resources;
        return this;
    }

    @Override
    public ShaderEffect setUniform(String name, int value) {
        uniforms.put(name, value);
        return this;
    }

    @Override
    public ShaderEffect setUniform(String name, Matrix4f value) {
        uniforms.put(name, value);
        return this;
    }

    @Override
    public ShaderEffect setUniform(String name, float[] value) {
        uniforms.put(name, value);
        return this;
    }

    @Override
    public ShaderEffect setUniform(String name, UniformValue[] values) {
        // Records repeat as false, replacing any earlier flag for the same name.
        return setUniform(name, values, false);
    }

    @Override
    public ShaderEffect setUniform(String name, UniformValue[] values, boolean repeat) {
        uniforms.put(name, values);
        uniformRepeats.put(name, repeat);
        return this;
    }

    @Override
    public ShaderEffect setVertexShader(String shader) {
        setShader(SHADER_VERTEX, shader);
        return this;
    }
}
