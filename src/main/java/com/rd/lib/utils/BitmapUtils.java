package com.rd.lib.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scaling and saving of bitmaps.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap getScaleBitmap(Bitmap src, int width, int height) {
        if (src.getWidth() == width && src.getHeight() == height) {
            return src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** Saves as JPEG with the given quality. */
    public static void saveBitmapToFile(Bitmap bitmap, int quality, String path) throws IOException {
        saveBitmapToFile(bitmap, false, quality, path);
    }

    /** Saves as PNG when png is true, else as JPEG with the given quality; makes the folder. */
    public static void saveBitmapToFile(Bitmap bitmap, boolean png, int quality, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("compress failed: " + path);
            }
        }
    }
}
