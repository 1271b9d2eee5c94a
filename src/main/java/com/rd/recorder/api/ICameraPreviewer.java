/*
 * Declares a camera previewer that renders the camera with filters and beautify and hands frames
 * to the app, with no recorder attached. initialize takes the context, a PreviewerConfig, a
 * callback and the SurfaceView to render to. startPreview, stopPreview, onPause, onResume and
 * onDestroy control its life. The callback hears of preparation, camera events and each preview
 * frame.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.view.SurfaceView;

import java.util.List;

/**
 * A camera previewer without a recorder: renders the camera with filters and beautify, to a
 * SurfaceView if one is given, and hands the frames to the app.
 */
public interface ICameraPreviewer {

    interface ICameraPreviewerCallback {
        void onPrepared(ICameraPreviewer previewer, int result, String info);

        void onCamera(ICameraPreviewer previewer, int result, String info);

        void onPreviewFrame(ICameraPreviewer previewer, int format, byte[] data, int width, int height);
    }

    /**
     * The defaults ask for an output 720 wide and 1280 high, which is portrait, using the front
     * camera. The fields are public and are read as they are set.
     */
    class PreviewerConfig {
        public int outputWidth = 720;
        public int outputHeight = 1280;
        public boolean isEnableFront = true;
    }

    void initialize(Context context, PreviewerConfig config, ICameraPreviewerCallback callback, SurfaceView surfaceView);

    void startPreview();

    void stopPreview();

    void onDestroy();

    boolean switchCamera();

    void cameraAutoFocus();

    /**
     * Setters that return ICameraPreviewer can be chained on one previewer.
     */
    ICameraPreviewer enableBeautify(boolean enable);

    boolean isBeautifyEnabled();

    ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler zoomHandler);

    boolean isFacingFront();

    boolean getFlashMode();

    boolean setFlashMode(boolean on);

    List<String> getSupportedColorEffects();

    ICameraPreviewer setColorEffect(String colorValue);

    ICameraPreviewer setColorEffect(String color1Value, String color2Value, double offset);

    int getMinExposureCompensation();

    int getMaxExposureCompensation();

    boolean setExposureCompensation(int value);

    int getExposureCompensation();

    /**
     * The frame and texture callbacks are the same ones the recorder uses, so one handler can
     * serve both.
     */
    ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack previewCallBack);

    ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack textureCallBack);

    ICameraPreviewer setBeautifyLevel(int level);

    void setMixAudioEnabled(boolean enable);

    void onPause();

    void onResume();

    boolean isRecording();

    boolean isTorchSupported();
}
