/*
 * Builds a custom OpenGL shader effect by sending each setter and getter to one ShaderEffect, made
 * by EnhanceVideoEditor.createCustomFilter in the constructor. Setters return this, so name,
 * duration, shader sources, attributes, uniforms and textures can be chained. Uniforms are set and
 * read by kind: 4x4 matrix, float array, int, or UniformValue array. A single float goes through
 * the float-array path. getFilterInternl hands out the wrapped effect itself, for code that works
 * on the effect directly.
 */
package com.rd.vecore.models;

import android.renderscript.Matrix4f;

import com.rd.vecore.customFilter.TextureResource;
import com.rd.vecore.customFilter.UniformValue;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ShaderEffect;

/**
 * OpenGL自定义Shader脚本特效<br/>
 * 特效参数：<br/>
 * 1. name:特效名字 <br/>
 * 2. duration:特效时长<br/>
 * 3. textureNames: 需要的纹理名字<br/>
 * 4.textureResources:纹理资源<br/>
 * 5.uniform:变量参数集合<br/>
 * <b>5.1 负责为特效中的uniform变量进行赋值</b><br/>
 * 6.attribte:属性参数集合<br/>
 * <b>6.1 负责为特效中的attribute变量进行赋值</b><br/>
 * 7.vertexShader:顶点着色器脚本<br/>
 * 8.fragmentShader:片段着色器脚本
 */
public final class VisualCustomFilter {
    /**
     * The only state of this wrapper; it is assigned only in the constructor, so every call on one
     * instance reaches the same effect.
     */
    private ShaderEffect shaderEffect;

    public VisualCustomFilter() {
        // The effect comes from the editor's factory, so getId reports the id that the factory
        // gave it.
        shaderEffect = EnhanceVideoEditor.createCustomFilter();
    }

    public int getId() {
        return shaderEffect.getId();
    }

    public VisualCustomFilter setName(String name) {
        shaderEffect.setName(name);
        return this;
    }

    public String getName() {
        return shaderEffect.getName();
    }

    /**
     * 设置特效时长
     *
     * @param duration
     * @return VisualCustomFilter
     */
    public VisualCustomFilter setDuration(float duration) {
        shaderEffect.setDuration(duration);
        return this;
    }

    public float getDuration() {
        return shaderEffect.getDuration();
    }

    public VisualCustomFilter setVertexShader(String vertexShader) {
        shaderEffect.setVertexShader(vertexShader);
        return this;
    }

    public String getVertexShader() {
        return shaderEffect.getVertexShader();
    }

    public VisualCustomFilter setFragmentShader(String fragmentShader) {
        shaderEffect.setFragmentShader(fragmentShader);
        return this;
    }

    public String getFragmentShader() {
        return shaderEffect.getFragmentShader();
    }

    /**
     * 设置片段属性变量
     *
     * @param name   属性名称，必须和顶点着色器中attribute变量名称一样
     * @param values 属性值数组
     */
    public VisualCustomFilter setAttribute(String name, float[] values) {
        // The name must match an attribute declared in the vertex shader source set on this
        // effect.
        shaderEffect.setAttribute(name, values);
        return this;
    }

    public float[] getAttribute(String name) {
        return shaderEffect.getAttribute(name);
    }

    public VisualCustomFilter setUniform(String name, Matrix4f var) {
        shaderEffect.setUniform(name, var);
        return this;
    }

    public Matrix4f getMat4Uniform(String attrib) {
        return shaderEffect.getMat4Uniform(attrib);
    }

    public VisualCustomFilter setUniform(String name, float var) {
        // Wraps the value in a one-element array, so setUniform("alpha", 0.5f) takes the float[]
        // path with {0.5f}; read it back with getFloatArrayUniform, not a single-float getter.
        return setUniform(name, new float[]{var});
    }

    public VisualCustomFilter setUniform(String name, float[] var) {
        shaderEffect.setUniform(name, var);
        return this;
    }

    public float[] getFloatArrayUniform(String name) {
        return shaderEffect.getFloatArrayUniform(name);
    }

    public VisualCustomFilter setUniform(String name, int var) {
        shaderEffect.setUniform(name, var);
        return this;
    }

    public int getIntegerUniform(String name) {
        return shaderEffect.getIntegerUniform(name);
    }

    public VisualCustomFilter setUniform(String name, UniformValue[] uniformValues) {
        // Passes recycle as false, so the effect is not told to recycle resources held by the
        // previous values under this name.
        return setUniform(name, uniformValues, false);
    }

    /**
     * 设置特效的参数值
     *
     * @param name         参数名称
     * @param uniformValue 实际参数值
     * @param recycle      是否回收旧资源
     */
    public VisualCustomFilter setUniform(String name, UniformValue[] uniformValue, boolean recycle) {
        // The recycle flag goes to the effect unchanged; pass true when the old UniformValue
        // resources for this name should be released on replacement.
        shaderEffect.setUniform(name, uniformValue, recycle);
        return this;
    }

    public UniformValue[] getUniformValues(String name) {
        return shaderEffect.getUniformValues(name);
    }

    public VisualCustomFilter setTextureNames(String[] names) {
        shaderEffect.setTextureNames(names);
        return this;
    }

    public String[] getTextureNames() {
        return shaderEffect.getTextureNames();
    }

    public VisualCustomFilter setTextureResources(TextureResource[] resources) {
        shaderEffect.setTextureResources(resources);
        return this;
    }

    public TextureResource[] getTextureResources() {
        return shaderEffect.getTextureResources();
    }

    /**
     * Returns the wrapped ShaderEffect itself, not a copy, so settings made on it and on this
     * wrapper act on the same object.
     */
    public ShaderEffect getFilterInternl() {
        return shaderEffect;
    }
}
