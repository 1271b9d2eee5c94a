package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Passes the camera's detected faces to the handler as message 501.
 */
class FaceListener implements Camera.FaceDetectionListener {
    private final Handler handler;

    FaceListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        handler.obtainMessage(501, faces).sendToTarget();
    }
}
