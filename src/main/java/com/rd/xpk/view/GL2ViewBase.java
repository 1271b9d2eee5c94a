package com.rd.xpk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 view of the engine. Its renderer is also told, on the GL thread, when the surface
 * goes away.
 */
public class GL2ViewBase extends GLSurfaceView {

    public interface Renderer extends GLSurfaceView.Renderer {
        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer renderer;

    public GL2ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderer != null) {
            // Queued before the GL thread lets the surface go, so the renderer still has its
            // context when it releases its textures.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.onSurfaceDestroyed(null);
                }
            });
        }
        super.surfaceDestroyed(holder);
    }
}
