/*
 * Describes a texture for custom filters by name, source kind and wrap mode, with no setters after
 * construction. The one-argument constructor makes an internal texture with no path; the
 * two-string one makes a path-based texture clamped at its edges.
 */
package com.rd.vecore.customFilter;

/**
 * 纹理资源
 */
public final class TextureResource {
    /**
     * 包内纹理，应用内部集成的纹理，只需指定纹理名称
     */
    public final static int TEXTURE_RES_TYPE_INTERNAL = 1;
    /**
     * 某个文件的文件路径
     */
    public final static int TEXTURE_RES_TYPE_PATH = 2;
    /**
     * Stays TEXTURE_RES_TYPE_INTERNAL unless a constructor sets it; the four-argument one accepts
     * any int unchecked.
     */
    private int resourceType = TEXTURE_RES_TYPE_INTERNAL;
    private String textureName;//纹理名称

    private String resourcePath;
    private TextureWarpMode warpMode = TextureWarpMode.ClampToEdge;

    /**
     * @param textureName 指定纹理名称
     */
    public TextureResource(String textureName) {
        this.textureName = textureName;
    }

    public TextureResource(String textureName,
                           int resourceType,
                           String resourcePath,
                           TextureWarpMode warpMode) {
        this.textureName = textureName;
        this.resourceType = resourceType;
        this.resourcePath = resourcePath;
        this.warpMode = warpMode;
    }

    public TextureResource(String textureName, String resourcePath) {
        this(textureName, TEXTURE_RES_TYPE_PATH, resourcePath, TextureWarpMode.ClampToEdge);
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public int getResourceType() {
        return resourceType;
    }

    public String getTextureName() {
        return textureName;
    }

    public TextureWarpMode getWarpMode() {
        // A null warp mode from the four-argument constructor reads as ClampToEdge.
        return warpMode == null ? TextureWarpMode.ClampToEdge : warpMode;
    }

    public enum TextureWarpMode {
        ClampToEdge, Repeat, MirroredRepeat,
    }
}
