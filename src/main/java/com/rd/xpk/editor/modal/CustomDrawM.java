/*
 * Base for media objects whose frames come from a subclass's draw callback rather than from a file
 * or pixel buffer. The constructor stores the current id as four little-endian bytes through the
 * parent's byte setter and marks the object static, unlaid-out and flagged with bit 0x2. The
 * public byte setter is overridden to do nothing, so that source cannot be replaced afterwards. At
 * render time onDraw rescales the integer time and forwards it to draw.
 */
package com.rd.xpk.editor.modal;

import com.rd.vecore.graphics.Canvas;
import com.rd.xpk.editor.EnhanceVideoEditor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CustomDrawM extends ImageObject {
    private final float timeScale = 1E08F;

    private CustomDrawM() {
    }

    public CustomDrawM(int duration) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) byteBuffer).rewind();
        byteBuffer.putInt(getId());
        // Calls the parent's setter directly because this class's override discards data; the 1x1
        // size is replaced by the output size in applyOutputRectangle.
        super.setMediaSourceBytes(byteBuffer.array(), 1, 1);
        setIntrinsicDuration(duration);
        setLayoutMode(MEDIA_LAYOUT_MODE_NONE);
        setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        enableMainMedia(true);
    }

    public abstract void draw(Canvas canvas, float time);

    /**
     * 不允许设置
     */
    @Override
    public final void setMediaSourceBytes(byte[] data, int type, int format) {
    }


    @Override
    public void applyOutputRectangle(int outWidth, int outHeight, EnhanceVideoEditor editor) {
        // The parent pass does no resizing here because layout mode is NONE and the animation is
        // static, so only width and height change.
        super.applyOutputRectangle(outWidth, outHeight, editor);
        setWidth(outWidth);
        setHeight(outHeight);
    }

    public void enableMainMedia(boolean enable) {
        if (enable) {
            appendFlag(0x2L);
        } else {
            removeFlag(0x2L);

        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    @Override
    public int getMediaObjectType() {
        setId(hashCode());
        return MO_TYPE_CUSTOM_DRAW;
    }

    //回调
    public final void onDraw(Canvas canvas, int time) {
        // Divides by 1E08, so for example 50,000,000 becomes 0.5.
        float timeNs = time / timeScale;
        draw(canvas, timeNs);
    }
}
