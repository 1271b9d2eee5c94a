package com.rd.recorder.api;

/**
 * Processes the camera texture on the GL thread and returns the texture to show and record
 * instead (or the same id to keep it).
 */
public interface IRecorderTextureCallBack {
    int onDrawFrame(int textureId, float[] transformMatrix, int type);
}
