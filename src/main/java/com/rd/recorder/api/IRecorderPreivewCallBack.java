package com.rd.recorder.api;

/**
 * Receives each camera preview frame (NV21) with its size; null and 0 when the frame is unusable.
 */
public interface IRecorderPreivewCallBack {
    void onPreviewFrame(byte[] data, int width, int height);
}
