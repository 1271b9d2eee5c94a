package com.rd.xpk.recorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into one file as AAC: raw ADTS for a .aac name, else in an MPEG-4
 * container.
 */
public class RecorderCore {
    private final File file;
    private MediaRecorder recorder;

    public RecorderCore(File file) {
        this.file = file;
    }

    /**
     * Does nothing while already recording.
     */
    public void start() throws IOException {
        if (recorder != null) {
            return;
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(file.getName().toLowerCase().endsWith(".aac")
                    ? MediaRecorder.OutputFormat.AAC_ADTS : MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            throw e;
        }
        recorder = mediaRecorder;
    }

    public void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio was taken: the file holds nothing playable.
        } finally {
            recorder.release();
            recorder = null;
        }
    }
}
