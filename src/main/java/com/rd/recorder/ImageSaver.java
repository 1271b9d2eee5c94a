package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one rendered frame back from its frame buffer on the GL thread and hands it on as a
 * bitmap for saving to the path.
 */
class ImageSaver {
    interface SaveCallback {
        void onSaved(Bitmap bitmap);
    }

    private final SaveCallback callback;
    private final String path;
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

    ImageSaver(SaveCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    /** Must run on the GL thread of the context; the frame's size is the renderer's view size. */
    void capture(EGLContext context, int textureId, int frameBufferId, Bitmap.CompressFormat format,
                 int quality, FaceState state) {
        outputFormat = format;
        int width = state.renderer.viewWidth;
        int height = state.renderer.viewHeight;
        if (width <= 0 || height <= 0) {
            callback.onSaved(null);
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // GL rows run bottom-up: turn the image the right way up.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.postScale(1, -1);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        if (upright != bitmap) {
            bitmap.recycle();
        }
        callback.onSaved(upright);
    }

    Bitmap.CompressFormat getOutputFormat() {
        return outputFormat;
    }

    String getPath() {
        return path;
    }
}
