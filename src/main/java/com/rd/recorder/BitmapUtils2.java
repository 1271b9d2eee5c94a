package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.rd.lib.utils.BitmapUtils;

import java.io.IOException;

/**
 * Mirroring and saving of captured frames.
 */
final class BitmapUtils2 {
    private BitmapUtils2() {
    }

    /**
     * Flips the frame when it was captured mirrored and the snapshot asks for no mirror, or the
     * other way round; otherwise returns it as it is.
     */
    static Bitmap transform(Bitmap bitmap, boolean front, int cameraOrientation, boolean capturedMirror, boolean mirror) {
        if (!front || capturedMirror == mirror) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** Writes the bitmap at the settings' quality; a failure is only logged. */
    static void save(Bitmap bitmap, Bitmap.CompressFormat format, String path, CameraCoderBaseView.RecordSettings settings) {
        try {
            BitmapUtils.saveBitmapToFile(bitmap, format == Bitmap.CompressFormat.PNG, settings.quality, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
