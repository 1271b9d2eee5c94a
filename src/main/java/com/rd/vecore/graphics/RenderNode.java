package com.rd.vecore.graphics;

/**
 * A display list that the engine's native library renders. start() hands out a canvas that
 * records into it, end() stores what was recorded.
 */
public class RenderNode {
    private final String name;
    private long nativeRenderNode;

    private RenderNode(String name) {
        this.name = name;
        nativeRenderNode = nCreate(name);
    }

    /**
     * @param name  name of the node, for debugging
     * @param owner the view that owns the node, or null
     */
    public static RenderNode create(String name, Object owner) {
        return new RenderNode(name);
    }

    /**
     * Starts recording with a canvas of the given size. Pass the canvas to end() when done.
     */
    public Canvas start(int width, int height) {
        Canvas canvas = Canvas.obtain(this);
        canvas.setViewport(width, height);
        canvas.onPreDraw(null);
        return canvas;
    }

    /**
     * Stores what the canvas recorded and hands the canvas back to the pool.
     */
    public void end(Canvas canvas) {
        if (!canvas.isRecordingFor(this)) {
            throw new IllegalArgumentException("Canvas not recording for " + name);
        }
        canvas.onPostDraw();
        long displayList = canvas.finishRecording();
        nSetDisplayList(nativeRenderNode, displayList);
        canvas.recycle();
    }

    /**
     * Frees the native node. Repeated calls do nothing more.
     */
    public void destroy() {
        if (nativeRenderNode != 0) {
            nDestroy(nativeRenderNode);
            nativeRenderNode = 0;
        }
    }

    private static native long nCreate(String name);

    private static native void nSetDisplayList(long renderNode, long displayList);

    private static native void nDestroy(long renderNode);
}
