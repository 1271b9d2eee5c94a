package com.rd.xpk.editor;

import android.graphics.SurfaceTexture;

/**
 * A texture that the native renderer decodes into, as SurfaceRenderer hands it out.
 */
interface TextureProvider {

    SurfaceTexture getSurfaceTexture();

    void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener);
}
