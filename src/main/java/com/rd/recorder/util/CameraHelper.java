package com.rd.recorder.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera parameter helpers: supported values, sizes, frame rate, exposure and orientation.
 */
public final class CameraHelper {
    /** The preview area looked for when no size is preferred: 1280x720. */
    private static final int DEFAULT_AREA = 1280 * 720;

    private CameraHelper() {
    }

    public static boolean isSupported(String value, List<String> supported) {
        return value != null && supported != null && supported.contains(value);
    }

    /**
     * The preferred size when the camera supports it, else the largest supported size that is no
     * larger than 1280x720, else the smallest one.
     */
    public static Camera.Size choosePreviewSize(Camera.Size preferred, List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return preferred;
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            if (preferred != null && s.width == preferred.width && s.height == preferred.height) {
                return s;
            }
            int area = s.width * s.height;
            if (area <= DEFAULT_AREA && (best == null || area > best.width * best.height)) {
                best = s;
            }
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = s;
            }
        }
        return best != null ? best : smallest;
    }

    /** Picks the supported fps range that holds the rate (in 1/1000 fps) and is the narrowest. */
    public static void setFpsRange(Camera.Parameters parameters, int rate) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null) {
            return;
        }
        int[] chosen = null;
        for (int[] r : ranges) {
            if (r[0] <= rate && rate <= r[1]
                    && (chosen == null || r[1] - r[0] < chosen[1] - chosen[0])) {
                chosen = r;
            }
        }
        if (chosen != null) {
            parameters.setPreviewFpsRange(chosen[0], chosen[1]);
        }
    }

    /** Sets the exposure compensation, clamped to the camera's range. */
    public static void setExposure(Camera camera, int value) {
        Camera.Parameters parameters = camera.getParameters();
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        if (min == 0 && max == 0) {
            return;
        }
        parameters.setExposureCompensation(Math.max(min, Math.min(max, value)));
        camera.setParameters(parameters);
    }

    /** The display's rotation in degrees. */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The clockwise rotation that shows the camera's image upright on the display. */
    public static int getCameraOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotation(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rounds a device orientation to a multiple of 90; the previous value is kept until the
     * orientation is more than 50 degrees away from it.
     */
    public static int roundOrientation(int orientation, int previous) {
        boolean change = previous == -1;
        if (!change) {
            int dist = Math.abs(orientation - previous);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + 5;
        }
        return change ? ((orientation + 45) / 90 * 90) % 360 : previous;
    }
}
