/*
 * Contract for a custom shader effect: vertex and fragment source, a name, an id, a duration,
 * textures and named attributes and uniforms. The setters return a ShaderEffect, which allows
 * chained calls. marshall returns the effect as a byte array.
 */
package com.rd.xpk.editor.modal;

import android.renderscript.Matrix4f;

import com.rd.vecore.customFilter.TextureResource;
import com.rd.vecore.customFilter.UniformValue;

public interface ShaderEffect
{

    public abstract float[] getAttribute(String name);

    public abstract float getDuration();

    public abstract float[] getFloatArrayUniform(String name);

    public abstract String getFragmentShader();

    public abstract int getId();

    public abstract int getIntegerUniform(String name);

    public abstract Matrix4f getMat4Uniform(String name);

    public abstract String getName();

    public abstract String[] getTextureNames();

    public abstract TextureResource[] getTextureResources();

    public abstract UniformValue[] getUniformValues(String name);

    public abstract boolean getUniformValuesRepeat(String name);

    public abstract String getVertexShader();

    public abstract byte[] marshall();

    /**
     * Attributes and uniforms are keyed by name, and each setUniform overload has a getter of the
     * matching type that takes the same name.
     */
    public abstract ShaderEffect setAttribute(String name, float values[]);

    public abstract ShaderEffect setDuration(float duration);

    public abstract ShaderEffect setFragmentShader(String shader);

    public abstract ShaderEffect setName(String name);

    public abstract ShaderEffect setTextureNames(String names[]);

    public abstract ShaderEffect setTextureResources(TextureResource resources[]);

    public abstract ShaderEffect setUniform(String name, int value);

    public abstract ShaderEffect setUniform(String name, Matrix4f value);

    public abstract ShaderEffect setUniform(String name, float value[]);

    public abstract ShaderEffect setUniform(String name, UniformValue values[]);

    /**
     * The repeat flag is what getUniformValuesRepeat later reports for this uniform name.
     */
    public abstract ShaderEffect setUniform(String name, UniformValue values[], boolean repeat);

    public abstract ShaderEffect setVertexShader(String shader);
}
