/*
 * Decodes an image file into a BitmapEx that covers a TargetSize, either from a bare path or from
 * a MediaObject whose rotation, flip and clip rectangle are also applied. Both load methods clamp
 * the target to 720 pixels on its longer side only to pick a decode sample size. They decode with
 * BitmapExFactory, fall back to the platform decoder in decodeBitmap, and end in scaleBitmap
 * against the unclamped target. Each step recycles the bitmap it replaces, so the caller owns only
 * the returned one.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.common.TargetSize;
import com.rd.vecore.graphics.BitmapEx;
import com.rd.vecore.graphics.BitmapExFactory;
import com.rd.vecore.graphics.Matrix;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.utils.MiscUtils;

class BitmapLoader {
    /**
     * Fallback used when BitmapExFactory returns null: the platform decoder reads the file at the
     * given sample size, the result is wrapped with BitmapEx.createBitmap, and the platform Bitmap
     * is recycled. Null comes back if decoding fails or the BitmapEx is null or recycled.
     */
    private static BitmapEx decodeBitmap(String imagePath, int scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        if (bitmap != null) {
            BitmapEx bitmapEx = BitmapEx.createBitmap(bitmap);
            bitmap.recycle();
            if (bitmapEx == null || bitmapEx.isRecycled())
                return null;
            return bitmapEx;
        }
        return null;
    }

    /**
     * A bounds-only pass fills outWidth and outHeight, MiscUtils.getInSampleSize picks the sample
     * size against the clamped size, and a second pass decodes. For a 1440x810 target, sampling
     * aims at 720x405, yet scaleBitmap still scales the result to cover 1440x810.
     */
    static BitmapEx load(String imagePath, TargetSize targetSize) {
        int[] samplesize = clampSize(targetSize);
        int tw = samplesize[0];
        int th = samplesize[1];

        BitmapExFactory.Options opts = new BitmapExFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapExFactory.decodeFile(imagePath, opts);
        opts.inSampleSize = MiscUtils.getInSampleSize(opts.outWidth, opts.outHeight, tw, th);
        BitmapEx bitMap;

        opts.inJustDecodeBounds = false;
        bitMap = BitmapExFactory.decodeFile(imagePath, opts);

        if (bitMap == null) {
            bitMap = decodeBitmap(imagePath, opts.inSampleSize);
            if (bitMap == null)
                return null;

        }
        return scaleBitmap(bitMap, targetSize.getWidth(), targetSize.getHeight());
    }

    /**
     * There is no bounds pass here: the sample size comes from the width and height the
     * MediaObject reports. transformBitmap then rotates, flips and crops before scaleBitmap runs.
     * Null is returned only when both decoders fail.
     */
    static BitmapEx load(MediaObject mo, TargetSize targetSize) {
        int[] samplesize = clampSize(targetSize);
        int tw = samplesize[0];
        int th = samplesize[1];
        int mH = mo.getHeightInternal();
        int mW = mo.getWidthInternal();
        int scale = MiscUtils.getInSampleSize(mW, mH, tw, th);
        BitmapEx bitMap;
        BitmapExFactory.Options options = new BitmapExFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bitMap = BitmapExFactory.decodeFile(mo.getMediaPath(), options);
        if (bitMap == null) {
            bitMap = decodeBitmap(mo.getMediaPath(), scale);
            if (bitMap == null)
                return null;
        }

        Rect clip = null;
        RectF clipF = mo.getClipRectF();
        if (clipF != null && !clipF.isEmpty()) {
            // The clip is in the media's own pixels, so it is scaled by decoded width over media
            // width: 4000 media pixels decoded to 1000 give ddi 4 and a factor of 0.25.
            float ddi = (mW + 0f) / bitMap.getWidth();
            clip = scaleRect(clipF, (1.0f / ddi));
        }
        BitmapEx tb = transformBitmap(targetSize, bitMap, mo.getAngleInternal(), clip, mo.getFlipType());
        // transformBitmap already recycles its input whenever it makes a new bitmap, so the
        // isRecycled test keeps this bitmap from being recycled a second time.
        if (bitMap != tb && !bitMap.isRecycled()) {
            bitMap.recycle();
        }
        bitMap = tb;
        return scaleBitmap(bitMap, targetSize.getWidth(), targetSize.getHeight());
    }

    /**
     * Both axis factors become the larger one, so the result covers tw x th and may overflow one
     * side; an exact size match is returned untouched. Example: 1000x500 to 720x405 gives 0.72 and
     * 0.81, both become 0.81, and the result is 810x405.
     */
    private static BitmapEx scaleBitmap(BitmapEx bitMap, int tw, int th) {
        int w = bitMap.getWidth();
        int h = bitMap.getHeight();
        if (w == tw && h == th) {
            return bitMap;
        }
        float scal = 1;
        float scaleWidth = (float) ((tw + 0.0) / w * scal);
        float scaleHeight = (float) ((th + 0.0) / h * scal);
        // scale uniformly by the larger factor
        if (scaleWidth <= scaleHeight) {
            scaleWidth = scaleHeight;
        } else {
            scaleHeight = scaleWidth;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        BitmapEx result = BitmapEx.createBitmap(bitMap, 0, 0, w, h,
                matrix, true);
        if (result != bitMap) {
            bitMap.recycle();
        }
        return result;
    }

    /**
     * Rotation and flip go into one matrix. The result is then cropped to the clip if one is
     * given, or else to the target's aspect ratio through MiscUtils.fixClipRect, with ratio 1 when
     * targetSize is null.
     */
    private static BitmapEx transformBitmap(TargetSize targetSize, BitmapEx b, int rotateRotation, Rect clip,
                                            FlipType type) {
        // Rotation and flip are applied together through one matrix.
        if (rotateRotation != 0 || type == FlipType.FLIP_TYPE_VERTICAL
                || type == FlipType.FLIP_TYPE_HORIZONTAL) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotateRotation);
                if (type == FlipType.FLIP_TYPE_VERTICAL) {
                    matrix.postScale(1, -1);
                } else if (type == FlipType.FLIP_TYPE_HORIZONTAL) {
                    matrix.postScale(-1, 1);
                }
                BitmapEx temp = BitmapEx.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                if (temp != b && !b.isRecycled()) {
                    b.recycle();
                }
                b = temp;
            } catch (OutOfMemoryError e) {
                return b;
            }
        }
        if (clip != null && !clip.isEmpty()) {
            int clipX = Math.max(0, clip.left);
            int clipY = Math.max(0, clip.top);
            int clipW = Math.min(b.getWidth(), clip.width());
            int clipH = Math.min(clip.height(), b.getHeight());

            BitmapEx temp = BitmapEx.createBitmap(b, clipX, clipY, clipW, clipH);
            if (temp != b) {
                b.recycle();
            }
            return temp;
        } else {
            int width = b.getWidth();
            int height = b.getHeight();
            float sw = 1.f;
            if (targetSize != null) {
                sw = ((targetSize.getWidth() + 0.0f) / (targetSize
                        .getHeight()));
                // The ratio test is exact float equality, so a ratio that differs only slightly
                // still goes through fixClipRect.
                if (sw == (width + 0.0f) / height) {
                    return b;
                }
            }
            Rect rc = new Rect();
            MiscUtils.fixClipRect(sw, width, height, rc);
            int clipX = Math.max(0, rc.left);
            int clipY = Math.max(0, rc.top);
            int clipW = Math.min(width, rc.width());
            int clipH = Math.min(rc.height(), height);
            BitmapEx temp = BitmapEx
                    .createBitmap(b, clipX, clipY, clipW, clipH);
            if (temp != b) {
                b.recycle();
            }
            return temp;
        }
    }

    /**
     * A negative factor skips scaling and only truncates the float rect. Otherwise the edges are
     * scaled about the origin and truncated: (100.6, 40, 300, 200) at 0.5 becomes (50, 20, 150,
     * 100).
     */
    private static Rect scaleRect(RectF clipF, float sacle) {
        if (sacle < 0) {
            return new Rect((int) clipF.left, (int) clipF.top, (int) clipF.right, (int) clipF.bottom);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(sacle, sacle, 0, 0);
        RectF srcRect = new RectF();
        matrix.mapRect(srcRect, clipF);
        return new Rect((int) srcRect.left, (int) srcRect.top, (int) srcRect.right, (int) srcRect.bottom);
    }

    // limits the larger side to 720 keeping the aspect ratio
    private static int[] clampSize(TargetSize targetSize) {
        int tw = targetSize.getWidth();
        int th = targetSize.getHeight();
        // Example: 1920x1080 gives bw 2.67 and bh 1.5, so width wins; tw becomes 720 and th
        // becomes (int)(720 / 1.78) = 405. A 720x720 target stays as it is.
        if (tw > 720 || th > 720) {
            final float sw = (tw + 0f) / th;
            final float bw = (tw + 0f) / 720;
            final float bh = (th + 0f) / 720;
            if (bw >= bh) {
                tw = 720;
                th = (int) (tw / sw);
            } else {
                th = 720;
                tw = (int) (th * sw);
            }
        }
        int[] size = new int[]{tw, th};
        return size;
    }
}
