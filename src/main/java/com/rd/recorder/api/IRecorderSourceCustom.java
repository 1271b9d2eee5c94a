package com.rd.recorder.api;

/**
 * A recording source fed by the app instead of the camera.
 */
public interface IRecorderSourceCustom {
    void startRecord(int mode, String url, String outputPath, double duration) throws RecorderStateException;

    boolean stopRecord();

    boolean isRecordingSource();
}
