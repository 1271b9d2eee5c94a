/*
 * Playback is simulated with SystemClock.uptimeMillis: while playing, the position is the saved
 * position plus the time since start, capped at the range end. An end check posted to the main
 * looper then ends or restarts play. The range end is the set stop time only when it lies after
 * the start; otherwise it is the full length. For example, a 10000 ms source with range 2000 to
 * 5000 ends at 5000, but with 5000 to 2000 it ends at 10000. A source the probe cannot read gives
 * length -1, so prepare posts an error and start does nothing.
 */
package com.rd.stubs.natives;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.rd.recorder.RdMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native background player behind com.rd.recorder.RdMediaPlayer
 * (libLiveRecorder): probes the source for its length and size, reports prepared, and plays by a
 * clock within the time range, reporting completion at the end or starting over on auto repeat.
 * Nothing is decoded or heard. Events go through RdMediaPlayer.postEventFromNative.
 */
@Implements(RdMediaPlayer.class)
public class ShadowRdMediaPlayer {
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_ERROR = 100;

    @RealObject
    private RdMediaPlayer player;
    private Object weakThis;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnd();
        }
    };
    private int durationMs;
    private int width = 1, height = 1;
    private int rangeStart, rangeEnd;
    private boolean autoRepeat;
    private boolean playing;
    private long startedAt;
    private int positionMs;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakRef, boolean watermarked) {
        weakThis = weakRef;
        Natives.setLong(player, "m_nNativeContext", Natives.newHandle());
    }

    @Implementation
    protected void native_setDataSource(String source) {
        MediaProbe probe = MediaProbe.probe(source);
        durationMs = probe != null ? Math.max(0, probe.durationMs) : -1;
        if (probe != null && probe.width > 0) {
            width = probe.width;
            height = probe.height;
        }
    }

    @Implementation
    protected void native_prepareAsync() {
        if (durationMs < 0) {
            post(MEDIA_ERROR, 1, 0);
        } else {
            post(MEDIA_PREPARED, width, height);
        }
    }

    private void post(int what, int arg1, int arg2) {
        Natives.postEvent(RdMediaPlayer.class, weakThis, what, arg1, arg2, null);
    }

    private int end() {
        return rangeEnd > rangeStart ? Math.min(rangeEnd, durationMs) : durationMs;
    }

    private synchronized int position() {
        if (playing) {
            return (int) Math.min(end(), positionMs + SystemClock.uptimeMillis() - startedAt);
        }
        return positionMs;
    }

    private synchronized void checkEnd() {
        if (!playing) {
            return;
        }
        int pos = position();
        if (pos < end()) {
            clock.postDelayed(endCheck, end() - pos);
            return;
        }
        if (autoRepeat) {
            positionMs = rangeStart;
            startedAt = SystemClock.uptimeMillis();
            clock.postDelayed(endCheck, Math.max(1, end() - rangeStart));
        } else {
            playing = false;
            positionMs = end();
            post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
        }
    }

    @Implementation
    protected synchronized void native_start() {
        if (playing || durationMs < 0) {
            return;
        }
        if (positionMs >= end()) {
            positionMs = rangeStart;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        clock.removeCallbacks(endCheck);
        clock.postDelayed(endCheck, Math.max(0, end() - positionMs));
    }

    @Implementation
    protected synchronized void native_pause() {
        positionMs = position();
        playing = false;
        clock.removeCallbacks(endCheck);
    }

    @Implementation
    protected synchronized void native_stop() {
        playing = false;
        positionMs = rangeStart;
        clock.removeCallbacks(endCheck);
    }

    @Implementation
    protected synchronized void native_seekTo(int ms) {
        positionMs = Math.max(rangeStart, Math.min(end(), ms));
        startedAt = SystemClock.uptimeMillis();
        if (playing) {
            clock.removeCallbacks(endCheck);
            clock.postDelayed(endCheck, Math.max(0, end() - positionMs));
        }
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return position();
    }

    @Implementation
    protected int native_getDuration() {
        return Math.max(0, durationMs);
    }

    @Implementation
    protected synchronized boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected synchronized void native_setAutoRepeat(boolean on) {
        autoRepeat = on;
    }

    @Implementation
    protected synchronized void native_setTimeRange(int startMs, int stopMs) {
        rangeStart = Math.max(0, startMs);
        rangeEnd = Math.max(0, stopMs);
        positionMs = Math.max(positionMs, rangeStart);
    }

    @Implementation
    protected synchronized void native_reset() {
        native_stop();
        durationMs = -1;
    }

    @Implementation
    protected synchronized void native_release() {
        native_stop();
        Natives.setLong(player, "m_nNativeContext", 0);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }

    @Implementation
    protected void native_setVideoSurface(Surface surface) {
    }

    @Implementation
    protected void native_enableDropFrame(boolean enable) {
    }

    @Implementation
    protected void native_mute(boolean mute) {
    }

    @Implementation
    protected void native_setRateRange(long formatId, long rateId, float speed) {
    }

    @Implementation
    protected void native_setVideoMixTarget(boolean useMix, float left, float top, float width, float height,
                                            boolean sourceTime) {
    }

    @Implementation
    protected void native_setVideoMixTargetOff(float offset) {
    }

    @Implementation
    protected void native_setAudioMixIndex(int index) {
    }

    /** A grey frame: nothing is decoded. */
    @Implementation
    protected static boolean native_getSnapshot(long context, Bitmap bitmap, boolean exact) {
        if (context == 0 || bitmap == null) {
            return false;
        }
        bitmap.eraseColor(0xFF808080);
        return true;
    }
}
