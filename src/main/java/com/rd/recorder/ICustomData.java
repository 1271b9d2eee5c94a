package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * Supplies the bitmap drawn over each frame (or null for none).
 */
interface ICustomData {
    Bitmap getBmp();
}
