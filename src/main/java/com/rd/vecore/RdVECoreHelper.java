/*
 * Exposes three helpers backed by native code: a lazily created m3u8 downloader shared by all
 * callers, a perspective crop that turns the raw bytes from a native transform into a bitmap, and
 * a two-layer bitmap merge done in Java on a Canvas. The static initializer loads the native
 * libraries before any member can be used. The "m3u8downloader" library is optional, but
 * "RdVECoreHelper" is required. In imageTransform the native call fills a four-float bounds array,
 * and both the output bitmap size and the optional transMatrix come from that array.
 */
package com.rd.vecore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class RdVECoreHelper {

    /**
     * The private constructor means the class is used only through its static members.
     */
    private RdVECoreHelper() {

    }

    /**
     * m3u8拉流支持
     *
     * @return M3U8Downloader
     */
    public static M3U8Downloader getDownloader() {
        // The field is static, so the first call creates the instance and every later caller gets
        // that same object.
        if (downloader == null) {
            downloader = new M3U8DownloaderImpl();
        }
        return downloader;
    }

    private static M3U8Downloader downloader;
    static {
        try {
            // An UnsatisfiedLinkError here is swallowed, so the class still loads when this
            // library is absent.
            System.loadLibrary("m3u8downloader");
        }catch (UnsatisfiedLinkError error) {
            // m3u8下载库加载失败时忽略
        }
        // This load is not guarded, so a failure propagates out of the static initializer and the
        // class cannot be initialized.
        System.loadLibrary("RdVECoreHelper");
    }

    /**
     * 下载进度回调
     */
    public interface DownloadListener {
        void onDownload(int progress);
    }

    public interface M3U8Downloader {

        void setOnDownloadListener(DownloadListener downloadListener);

        boolean OpenM3U8(String output);

        boolean StartDownload(String url,
                              double Duration, double SegmentPreload);

        void StopDownload();

        void CloseM3U8();

        boolean IsOpened();

        boolean PlaylistEof();

        double Duration(int reserved);
    }

    /**
     * 透视、裁剪bitmap
     *
     * @param rawBitmap   原始bitmap
     * @param rectPoints  在原始图片中裁剪出虚线框内的图像
     * @param leftTop     裁剪生成的图像的左上
     * @param rightTop    裁剪生成的图像的右上
     * @param rightBottom 裁剪生成的图像的右下
     * @param leftBottom  裁剪生成的图像的左下
     * @param transMatrix 输出最终图像矩阵，四个元素（left,top,right,bottom）
     * @return 透视后的bitmap
     */
    public static Bitmap imageTransform(Bitmap rawBitmap,
                                        Rect rectPoints,
                                        Point leftTop,
                                        Point rightTop,
                                        Point rightBottom,
                                        Point leftBottom,
                                        Rect transMatrix) {
        // The native call writes left, top, right and bottom of the output bounds into this array,
        // in that order.
        float tmp[] = new float[4];
        byte[] out = apiImageTransform(rawBitmap,
                (rectPoints.left * 1f), (rectPoints.top * 1f), (rectPoints.right * 1f),
                (rectPoints.bottom * 1f), (leftTop.x * 1f),
                (leftTop.y * 1f), (rightTop.x * 1f),
                (rightTop.y * 1f), (rightBottom.x * 1f),
                (rightBottom.y * 1f), (leftBottom.x * 1f),
                (leftBottom.y * 1f), tmp);
        // The bounds are inclusive. For example, tmp = {10, 20, 109, 219} gives ww = 100 and hh =
        // 200, and transMatrix becomes (10, 20, 110, 220), with exclusive right and bottom.
        int ww = (int) (tmp[2] - tmp[0] + 1);
        int hh = (int) (tmp[3] - tmp[1] + 1);
        if (transMatrix != null) {
            transMatrix.left = (int) tmp[0];
            transMatrix.top = (int) tmp[1];
            transMatrix.right = (int) tmp[2] + 1;
            transMatrix.bottom = (int) tmp[3] + 1;
        }
        // The bytes are copied as ARGB_8888 pixels at 4 bytes each, so out must hold ww * hh * 4
        // bytes, laid out row by row.
        Bitmap ret = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        ret.copyPixelsFromBuffer(ByteBuffer.wrap(out));
        return ret;
    }

    /**
     * The floats are the source rect, then the corner points in the order left-top, right-top,
     * right-bottom, left-bottom. outRectPoints receives the output bounds.
     */
    private static native byte[] apiImageTransform(Bitmap rawBitmap, float rectLeft,
                                                   float rectTop, float rectRight,
                                                   float rectBottom, float lxPoint,
                                                   float lyPoint, float txPoint,
                                                   float tyPoint, float rxPoint,
                                                   float ryPoint, float bxPoint,
                                                   float byPoint, float[] outRectPoints);

    /**
     * Returns null if either bitmap is null or recycled. The result has the background's size: the
     * background is drawn to fill it, and the whole top bitmap is scaled into rect.
     */
    public static Bitmap mergeBitmap(Bitmap bitmapBg, Bitmap bitmapTop, Rect rect) {
        if (bitmapBg == null || bitmapBg.isRecycled() || bitmapTop == null || bitmapTop.isRecycled()) {
            return null;
        }
        Bitmap bmp;
        Canvas canvas;
        bmp = Bitmap.createBitmap(bitmapBg.getWidth(), bitmapBg.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        canvas.drawBitmap(bitmapBg, null, new Rect(0, 0, bitmapBg.getWidth(), bitmapBg.getHeight()), null);
        canvas.drawBitmap(bitmapTop, null, rect, null);
        return bmp;
    }
}
