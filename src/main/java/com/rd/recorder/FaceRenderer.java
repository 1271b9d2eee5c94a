/*
 * Draws camera face-detection results into a transparent overlay bitmap, using state held in
 * static fields shared by the whole process. init must run first: it creates the overlay, the
 * paint and the matrix that maps the camera's face coordinates into view pixels, and release
 * removes that state again. Each drawFaces call copies the faces, maps the first face's rectangle
 * and landmarks through the matrix, lets the overlay draw at the face's centre and tilt, and
 * returns the drawing at half size. It returns null when disabled, not initialised, given no faces
 * or facing a head tilted too far.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;

class FaceRenderer {
    private static FaceOverlay faceOverlay;
    /**
     * Clears detectedFaces. drawFaces cancels any pending run of it whenever faces arrive.
     */
    private static Runnable clearFacesTask = new ClearFacesTask();
    private static boolean enabled = true;
    private static RectF faceRect = null;
    private static Matrix faceMatrix = null;
    private static int height;
    private static int facingMode;
    private static Paint paint;
    private static Paint bitmapPaint;
    private static boolean active;
    private static int backgroundColor;
    private static boolean mirrored;
    private static int width;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses this
     * class.
     */
    private static Handler handler = new Handler();
    public static Camera.Face[] detectedFaces;

    static void showMessage(String s) {
        if (faceOverlay != null) {
            faceOverlay.clear();
            faceOverlay.showMessage(s);
        }
    }

    static void init(Context context, int facingMode, int rotation, int width, int height) {
        setEnabled(true);
        if (faceOverlay == null) {
            faceOverlay = new FaceOverlay(context);
        }
        FaceRenderer.width = width;
        FaceRenderer.height = height;
        initPaint();
        backgroundColor = context.getResources().getColor(android.R.color.transparent);
        FaceRenderer.facingMode = facingMode;
        // Facing mode 0 draws unmirrored and 1 draws mirrored; any other value keeps the mirroring
        // from the previous init.
        if (FaceRenderer.facingMode == 0) {
            mirrored = false;
        } else if (FaceRenderer.facingMode == 1) {
            mirrored = true;
        }
        faceMatrix = new Matrix();
        faceRect = new RectF();
        configureMatrix(faceMatrix, mirrored, rotation, FaceRenderer.width, FaceRenderer.height);
    }

    static void release() {
        active = false;
        if (faceOverlay != null) {
            faceOverlay.clear();
            faceOverlay = null;
        }
        if (paint != null) {
            paint.reset();
            paint = null;
        }
        if (faceMatrix != null) {
            // With faceMatrix null, drawFaces returns null until init runs again.
            faceMatrix = null;
        }
        if (faceRect != null) {
            faceRect = null;
        }
        if (detectedFaces != null) {
            detectedFaces = null;
        }
        if (bitmapPaint != null) {
            bitmapPaint = null;
        }
    }

    static void setEnabled(boolean enabled) {
        if (FaceRenderer.enabled != enabled) {
            FaceRenderer.enabled = enabled;
        }
    }

    //实时进行人脸识别绘制面部贴纸程序
    static Bitmap drawFaces(Camera.Face[] faces) {
        if (enabled && faceMatrix != null) {
            boolean hasFace = true;
            if (faces == null || faces.length < 1) {
                hasFace = false;
            }
            if (hasFace) {
                Camera.Face firstFace;
                if (hasFace) {
                    handler.removeCallbacks(clearFacesTask);
                    int length = faces.length;
                    if (detectedFaces != null) {
                        detectedFaces = null;
                    }
                    // A new array is filled with the same Face objects, a shallow copy of the
                    // caller's array.
                    detectedFaces = new Camera.Face[length];
                    for (int i = 0; i < length; i++) {
                        detectedFaces[i] = faces[i];
                    }
                }
                firstFace = detectedFaces[0];
                //创建位图Bitmap
                Bitmap faceBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas nCanvas = new Canvas(faceBmp);
                // transparent background
                nCanvas.drawColor(backgroundColor);
                // Scaling x by -1 and then shifting by the bitmap width flips the drawing
                // horizontally while keeping it on the bitmap: x 0 lands at the width and x at the
                // width lands at 0.
                if (mirrored) {
                    Matrix matrixMirrorY = new Matrix();
                    matrixMirrorY.postScale(-1.0f, 1.0f);
                    matrixMirrorY.postTranslate((float) faceBmp.getWidth(), 0.0f);
                    nCanvas.setMatrix(matrixMirrorY);
                }
                faceMatrix.postRotate(0.0f);
                nCanvas.rotate(0.0f);
                if (firstFace != null) {
                    //maps 识别后自定义Matrix信息数据
                    faceRect.set(firstFace.rect);
                    // Converts the rectangle from camera face coordinates to view pixels.
                    faceMatrix.mapRect(faceRect);
                    if (faceOverlay.isVisible()) {
                        // Camera.Face landmarks are optional. Without all three, the overlay draws
                        // with zero tilt and no points.
                        if ((firstFace.leftEye == null || firstFace.rightEye == null || firstFace.mouth == null) ? false : true) {
                            // draw overlay
                            float[] left_eye = new float[2];
                            float[] right_eye = new float[2];
                            float[] mouth = new float[2];
                            float[] orgCoordinatesRightEye = new float[]{(float) firstFace.rightEye.x, (float) firstFace.rightEye.y};
                            faceMatrix.mapPoints(left_eye, new float[]{(float) firstFace.leftEye.x, (float) firstFace.leftEye.y});
                            faceMatrix.mapPoints(right_eye, orgCoordinatesRightEye);
                            //获取旋转角度
                            int rotation = computeAngle(left_eye, right_eye);
                            // A face tilted more than 30 degrees gets no overlay: the bitmap is
                            // recycled and null is returned.
                            if (Math.abs(rotation) > 30) {
                                nCanvas.save();
                                faceBmp.recycle();
                                return null;
                            }
                            faceMatrix.mapPoints(mouth, new float[]{(float) firstFace.mouth.x, (float) firstFace.mouth.y});
                            // Unmirrored output uses the negated angle; mirrored output keeps it
                            // as computed.
                            if (!mirrored) {
                                rotation = -rotation;
                            }
                            //开启自定义人脸形状或者眼影绘制程序
                            if (!faceOverlay.isActive()) {
                                faceOverlay.start();
                            }
                            faceOverlay.draw(nCanvas, rotation, width, height, (int) (faceRect.left + (faceRect.width() / 2.0f)), (int) (faceRect.top + (faceRect.height() / 2.0f)), new int[]{(int) left_eye[0], (int) left_eye[1]}, new int[]{(int) right_eye[0], (int) right_eye[1]}, new int[]{(int) mouth[0], (int) mouth[1]}, faceRect);
                        } else {
                            if (!faceOverlay.isActive()) {
                                faceOverlay.start();
                            }
                            faceOverlay.draw(nCanvas, 0, width, height, (int) (faceRect.left + (faceRect.width() / 2.0f)), (int) (faceRect.top + (faceRect.height() / 2.0f)), null, null, null, faceRect);
                        }
                    }
                }
                nCanvas.save();
                if (!(faceBmp == null || faceBmp.isRecycled())) {
                    // The half-size copy replaces the full bitmap, which is recycled. If the copy
                    // is null, the full-size bitmap is returned instead.
                    Bitmap newFaceBmp = downscale(faceBmp);
                    if (newFaceBmp != null) {
                        faceBmp.recycle();
                        return newFaceBmp;
                    }
                }
                return faceBmp;
            }
            // With no faces, the renderer is marked inactive and null is returned.
            active = false;
        }
        return null;
    }

    private static Bitmap downscale(Bitmap faceBmp) {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
        }
        // Halving uses integer division, so a 721x1281 bitmap becomes 360x640.
        Bitmap newFaceBmp = Bitmap.createBitmap(faceBmp.getWidth() / 2, faceBmp.getHeight() / 2, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(newFaceBmp);
        Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.postScale(0.5f, 0.5f);
        bitmapCanvas.drawBitmap(faceBmp, bitmapMatrix, bitmapPaint);
        bitmapCanvas.save();
        return newFaceBmp;
    }

    private static int computeAngle(float[] p1, float[] p2) {
        int x2 = (int) Math.abs(p1[0] - p2[0]);
        int y2 = (int) Math.abs(p1[1] - p2[1]);
        // The tilt of the line between the two points, in degrees, from asin(dy / distance) on the
        // truncated differences. For (100,100) and (200,150): dx 100, dy 50, asin(50/111.8) is
        // about 26.6, which rounds to 27 and is returned as -27 because p1 is higher. Equal points
        // give NaN, which Math.round turns into 0.
        int rotation = Math.round((float) (Math.asin(((double) y2) / Math.sqrt((double) ((x2 * x2) + (y2 * y2)))) / 3.141592653589793d * 180.0d));
        if (p1[1] < p2[1]) {
            return -rotation;
        }
        return rotation;
    }

    static class ClearFacesTask implements Runnable {
        ClearFacesTask() {
        }

        @Override
        public void run() {
            detectedFaces = null;
        }
    }

    private static void initPaint() {
        paint = new Paint(1);
        paint.setColor(Color.rgb(98, 212, 68));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0f);
        paint.setAlpha(180);
        paint.setTextSize(40.0f);
    }

    public static void configureMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {
        // Camera.Face coordinates run from -1000 to 1000 on each axis. The matrix mirrors, rotates
        // by the display orientation, scales 2000 units to the view size and moves the origin to
        // the centre. In a 720-wide view with no rotation, x -1000 maps to 0, x 0 to 360 and x
        // 1000 to 720.
        matrix.setScale(mirror ? -1.0f : 1.0f, 1.0f);
        matrix.postRotate((float) displayOrientation);
        matrix.postScale(((float) viewWidth) / 2000.0f, ((float) viewHeight) / 2000.0f);
        matrix.postTranslate(((float) viewWidth) / 2.0f, ((float) viewHeight) / 2.0f);
    }
}
