package com.rd.xpk.editor.modal;

import android.renderscript.Matrix4f;

import com.rd.vecore.customFilter.TextureResource;
import com.rd.vecore.customFilter.UniformValue;

/**
 * Custom shader description: vertex and fragment source, named uniforms and attributes, textures
 * and a duration. Setters return ShaderEffect so calls can be chained.
 */
public interface ShaderEffect
{

    public abstract float[] getAttribute(String s);

    public abstract float getDuration();

    public abstract float[] getFloatArrayUniform(String s);

    public abstract String getFragmentShader();

    public abstract int getId();

    public abstract int getIntegerUniform(String s);

    public abstract Matrix4f getMat4Uniform(String s);

    public abstract String getName();

    public abstract String[] getTextureNames();

    public abstract TextureResource[] getTextureResources();

    public abstract UniformValue[] getUniformValues(String s);

    public abstract boolean getUniformValuesRepeat(String s);

    public abstract String getVertexShader();

    /**
     * Serialized form of this effect as bytes.
     */
    public abstract byte[] marshall();

    public abstract ShaderEffect setAttribute(String s, float af[]);

    public abstract ShaderEffect setDuration(float f);

    public abstract ShaderEffect setFragmentShader(String s);

    public abstract ShaderEffect setName(String s);

    public abstract ShaderEffect setTextureNames(String as[]);

    public abstract ShaderEffect setTextureResources(TextureResource atextureresource[]);

    public abstract ShaderEffect setUniform(String s, int i);

    public abstract ShaderEffect setUniform(String s, Matrix4f matrix4f);

    public abstract ShaderEffect setUniform(String s, float af[]);

    public abstract ShaderEffect setUniform(String s, UniformValue auniformvalue[]);

    /**
     * The flag is what getUniformValuesRepeat later reports for this uniform name.
     */
    public abstract ShaderEffect setUniform(String s, UniformValue auniformvalue[], boolean flag);

    public abstract ShaderEffect setVertexShader(String s);
}
