/*
 * Records audio into the given file through RecorderCore; start passes on its IOException, and
 * stop does nothing without a recorder.
 */
package com.rd.vecore.utils;

import com.rd.xpk.recorder.RecorderCore;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private RecorderCore recorder;

    public AudioRecorder(File file) {
        recorder = new RecorderCore(file);
    }

    public void start() throws IOException {
        recorder.start();
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }
}
