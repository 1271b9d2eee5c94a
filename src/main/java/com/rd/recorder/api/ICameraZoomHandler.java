package com.rd.recorder.api;

import android.hardware.Camera;

/**
 * Zoom control of the open camera.
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    int getZoomValue();

    void setZoomState(int state);
}
