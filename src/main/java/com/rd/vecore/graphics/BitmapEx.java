package com.rd.vecore.graphics;

import android.graphics.Bitmap;

/**
 * A bitmap handed to the engine canvas and to AE layers. Replacement for the engine's native
 * bitmap, which can't be had: its pixels are held in an android.graphics.Bitmap.
 */
public final class BitmapEx {

    /**
     * Pixel formats.
     */
    public enum Config {
        ARGB_8888
    }

    private final Bitmap bitmap;
    int density;

    private BitmapEx(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.density = bitmap.getDensity();
    }

    static BitmapEx wrap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapEx(bitmap);
    }

    /**
     * A mutable ARGB_8888 copy of the bitmap; null when it cannot be copied.
     */
    public static BitmapEx createBitmap(Bitmap src) {
        return wrap(src.copy(Bitmap.Config.ARGB_8888, true));
    }

    /**
     * The given part of the source; the source itself when the part is all of it.
     */
    public static BitmapEx createBitmap(BitmapEx src, int x, int y, int width, int height) {
        return createBitmap(src, x, y, width, height, null, false);
    }

    /**
     * The given part of the source transformed by the matrix; the source itself when the part is
     * all of it and the matrix changes nothing.
     */
    public static BitmapEx createBitmap(BitmapEx src, int x, int y, int width, int height,
                                        Matrix m, boolean filter) {
        Bitmap result = Bitmap.createBitmap(src.bitmap, x, y, width, height, m, filter);
        return result == src.bitmap ? src : wrap(result);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getDensity() {
        return density;
    }

    public Config getConfig() {
        return bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? Config.ARGB_8888 : null;
    }

    public boolean hasAlpha() {
        return bitmap.hasAlpha();
    }

    public boolean isMutable() {
        return bitmap.isMutable();
    }

    public boolean isPremultiplied() {
        return bitmap.isPremultiplied();
    }

    public boolean isRecycled() {
        return bitmap.isRecycled();
    }

    public void recycle() {
        bitmap.recycle();
    }

    @Override
    public String toString() {
        return "BitmapEx{" + getWidth() + "x" + getHeight() + "}";
    }
}
