package com.rd.stubs.natives;

import android.graphics.Bitmap;

import com.rd.vecore.RdVECoreHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for libRdVECoreHelper's image transform, a renderer: no perspective is computed. The
 * output rectangle is the bounding box of the four target corners, and its pixels are the crop
 * rectangle of the source scaled to it (nearest pixel), as ARGB_8888 bytes.
 */
@Implements(RdVECoreHelper.class)
public class ShadowRdVECoreHelper {

    @Implementation
    protected static byte[] apiImageTransform(Bitmap raw, float rectLeft, float rectTop, float rectRight,
                                              float rectBottom, float lx, float ly, float tx, float ty,
                                              float rx, float ry, float bx, float by, float[] outRect) {
        outRect[0] = Math.min(Math.min(lx, tx), Math.min(rx, bx));
        outRect[1] = Math.min(Math.min(ly, ty), Math.min(ry, by));
        outRect[2] = Math.max(Math.max(lx, tx), Math.max(rx, bx));
        outRect[3] = Math.max(Math.max(ly, ty), Math.max(ry, by));
        int w = (int) (outRect[2] - outRect[0] + 1), h = (int) (outRect[3] - outRect[1] + 1);
        ByteBuffer out = ByteBuffer.allocate(w * h * 4);
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sx = clamp(rectLeft + x * (rectRight - rectLeft) / w, raw.getWidth());
                int sy = clamp(rectTop + y * (rectBottom - rectTop) / h, raw.getHeight());
                dst.setPixel(x, y, raw.getPixel(sx, sy));
            }
        dst.copyPixelsToBuffer(out);
        return out.array();
    }

    private static int clamp(float v, int size) {
        return Math.max(0, Math.min(size - 1, (int) v));
    }
}
