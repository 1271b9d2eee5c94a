/*
 * Wraps a Recorder of its own for a source the app feeds. startRecord sets the mode, then the url,
 * output path and duration, and only then starts; stopRecord, isRecordingSource and release all
 * act on that same Recorder.
 */
package com.rd.recorder;

import android.content.Context;

import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.RecorderStateException;

/**
 * A recording source the app feeds itself: records or pushes through its own Recorder.
 */
class CustomSource implements IRecorderSourceCustom {
    private final Recorder recorder;

    CustomSource(Context context) {
        recorder = new Recorder(context, 1, null);
    }

    @Override
    public void startRecord(int mode, String url, String outputPath, double duration) throws RecorderStateException {
        recorder.setRecordType(mode);
        recorder.setStreamInfo(url, outputPath, duration);
        recorder.startRecord();
    }

    @Override
    public boolean stopRecord() {
        return recorder.requestStop(true);
    }

    @Override
    public boolean isRecordingSource() {
        return recorder.isRecording();
    }

    void release() {
        recorder.release();
    }
}
