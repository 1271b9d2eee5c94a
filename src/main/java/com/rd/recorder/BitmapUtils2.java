package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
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
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, settings.quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
