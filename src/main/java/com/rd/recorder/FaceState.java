package com.rd.recorder;

/**
 * Plain holder for one face's drawing values. Its fields are set directly.
 */
class FaceState {
    public int angle;
    public double ratio;
    public GL2Renderer renderer;
    public float[] rect;
    public int[] mouthPoints;
    public int[] eyePoints;
    public int frameIndex;
    /** The frame's texture transform, filters and texture type for the encoder. */
    public float[] matrix;
    public int[] filterIds;
    public int[] secondaryFilterIds;
    public int frameType;
    public int[] textureIds;
    public int[] previewTextureIds;
    public float[] points;
    public int lastPosition;
}
