package com.rd.recorder;

import android.graphics.Bitmap;

import com.rd.stubs.natives.Mp4Header;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native part of the camera recorder com.rd.recorder.Recorder (libLiveRecorder):
 * keeps the settings it is given, counts the frames and audio handed to it on a clock, and at the
 * stop of a recording writes the output file, an MP4 header with the recorded length, the
 * configured size and frame rate, and an audio track when audio came in (nothing is encoded), and
 * prints a line that describes the recording.
 * A live stream to an rtmp/rtsp address is only counted. Returns 0 where the recorder expects
 * success, and 1 (a progress notification) from the encode calls.
 */
@Implements(Recorder.class)
public class ShadowRecorder {
    private final Map<Integer, int[]> features = new HashMap<>();
    private String output;
    private boolean live;
    private long startMs;
    private long pausedAtMs;
    private long pausedTotalMs;
    private int videoFrames;
    private long audioSamples;
    private int osdUpdates;

    @Implementation
    protected int applyFeature(int command, int[] values) {
        features.put(command, values == null ? null : values.clone());
        return 0;
    }

    @Implementation
    protected int initializeTransmit(long eglContext) {
        return 0;
    }

    @Implementation
    protected int uninitializeTransmit() {
        return 0;
    }

    /** url: id|source|output|0|key|speed for a recording, id|source|address|buffer for a stream. */
    @Implementation
    protected synchronized int startStreamTransmission(String url, int colorSpace, long userData,
                                                      RdMediaPlayer[] players, int imageFormat) {
        String[] f = url.split("\\|", -1);
        if (f.length < 3 || f[2].isEmpty()) {
            return error(14); // invalid parameters
        }
        output = f[2];
        live = output.startsWith("rtmp:") || output.startsWith("rtsp:");
        if (!live) {
            File parent = new File(output).getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return error(2); // cannot open the file
            }
        }
        startMs = System.currentTimeMillis();
        pausedAtMs = 0;
        pausedTotalMs = 0;
        videoFrames = 0;
        audioSamples = 0;
        return 0;
    }

    @Implementation
    protected synchronized int stopStreamTransmission(RdMediaPlayer[] players) {
        if (output == null) {
            return 0;
        }
        String out = output;
        output = null;
        if (live) {
            return 0;
        }
        int[] video = features.get(3);
        int[] audio = features.get(2);
        long ms = elapsedMs();
        boolean withAudio = audioSamples > 0 && audio != null && audio.length >= 2;
        try {
            Mp4Header.mp4(new File(out), (int) ms, video == null ? 0 : video[0], video == null ? 0 : video[1],
                    video == null ? 0 : video[2], withAudio ? audio[0] : 0, withAudio ? audio[1] : 0);
        } catch (IOException e) {
            return error(2);
        }
        System.out.print(describe(out, video, audio, ms));
        return 0;
    }

    private String describe(String out, int[] video, int[] audio, long ms) {
        StringBuilder b = new StringBuilder("[recorder stand-in] record ").append(out);
        if (video != null && video.length >= 4) {
            b.append(String.format(Locale.US, " size=%dx%d fps=%d bitrate=%d", video[0], video[1], video[2], video[3]));
        }
        if (audio != null && audio.length >= 3) {
            b.append(String.format(Locale.US, " audio=%dHz/%dch/%d", audio[0], audio[1], audio[2]));
        }
        b.append(String.format(Locale.US, " duration=%dms frames=%d samples=%d osd=%d",
                ms, videoFrames, audioSamples, osdUpdates));
        return b.append('\n').toString();
    }

    /** A native error: the error number in the low 16 bits, a source line (1) above. */
    private static int error(int errorNo) {
        return -((1 << 16) | errorNo);
    }

    private long elapsedMs() {
        long now = pausedAtMs != 0 ? pausedAtMs : System.currentTimeMillis();
        return Math.max(0, now - startMs - pausedTotalMs);
    }

    @Implementation
    protected synchronized int pauseStreamTransmission(RdMediaPlayer[] players) {
        if (pausedAtMs == 0) {
            pausedAtMs = System.currentTimeMillis();
        }
        return 0;
    }

    @Implementation
    protected synchronized int continueStreamTransmission(RdMediaPlayer[] players) {
        if (pausedAtMs != 0) {
            pausedTotalMs += System.currentTimeMillis() - pausedAtMs;
            pausedAtMs = 0;
        }
        return 0;
    }

    @Implementation
    protected synchronized int videoEncodeAndTransmit() {
        videoFrames++;
        return 1;
    }

    @Implementation
    protected synchronized int videoTextureEncodeAndTransmit(long timeStamp, boolean onPreview, int[] textureIds,
                                                             int[] previewTextureIds, double angle, float[] points,
                                                             int beautyPacked, int frameIndex, int lastPosition,
                                                             GL2Renderer renderer, boolean enableOsd, float osdValue) {
        videoFrames++;
        return 1;
    }

    @Implementation
    protected synchronized int audioEncodeAndTransmit(short[] data, int size) {
        audioSamples += Math.max(0, size);
        return 1;
    }

    @Implementation
    protected synchronized int nativeAudioBytesEncodeAndTransmit(int micGain, byte[] pcm, float micVolume,
                                                                int musicPcmOffset, int musicGain) {
        audioSamples += pcm == null ? 0 : pcm.length / 2;
        return 1;
    }

    @Implementation
    protected void setCameraPreviewData(byte[] data) {
    }

    /** Seconds recorded so far. */
    @Implementation
    protected synchronized int getRecordUploadedTime() {
        return (int) (elapsedMs() / 1000);
    }

    @Implementation
    protected synchronized int getRecordFps() {
        long ms = elapsedMs();
        return ms <= 0 ? 0 : (int) (videoFrames * 1000L / ms);
    }

    @Implementation
    protected synchronized int updateOSD(Bitmap osd, float x, float y, float degrees, float scale) {
        if (osd != null) {
            osdUpdates++;
        }
        return 0;
    }

    @Implementation
    protected void setMixAudioFactor(double factor) {
    }

    @Implementation
    protected int setAudioFilter(int filter) {
        return 0;
    }

    @Implementation
    protected int setAudioNsLevel(int level) {
        return 0;
    }

    @Implementation
    protected void enableMixAudio(boolean enable) {
    }

    @Implementation
    protected int setAudioDiscardTime(int ms) {
        return 0;
    }

    @Implementation
    protected void setCustomData(Bitmap watermark, byte[] key) {
    }

    @Implementation
    protected int setAudioMute(boolean mute) {
        return 0;
    }

    @Implementation
    protected int setCountdownTime(long value) {
        return 0;
    }

    @Implementation
    protected void onBind(RdMediaPlayer[] players) {
    }

    /** The stand-in encrypts nothing. */
    @Implementation
    protected static int apiRDVideoEncypt(String path) {
        return -1;
    }

    @Implementation
    protected static int apiIsRDEncyptVideo(String path) {
        return 0;
    }
}
