package com.rd.stubs.natives;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.rd.stubs.natives.ShadowMediaObject2.Store;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the native editor engine behind EnhanceVideoEditor (libRdVECore/libRdVECoreImpl),
 * a renderer and codec. It renders and encodes nothing: it keeps the sources it is given, lays
 * their timelines out into the project duration, runs play/pause/seek on a clock, and sends
 * prepare, completion, error and save events through EnhanceVideoEditor.postEventFromNative.
 * A save prints one line with what it was given, reports progress as it is polled and writes the
 * output file (a copy of the first video or audio source, else the line itself) at the path.
 */
@Implements(EnhanceVideoEditor.class)
public class ShadowEnhanceVideoEditor {
    private static final int SAVE_CANCEL = EnhanceVideoEditor.RESULT_SAVE_CANCEL;
    private static final int ERROR_LOAD_IMAGE = EnhanceVideoEditor.RESULT_CORE_ERROR_LOAD_IMAGE;
    private static final int ERROR_LOAD = EnhanceVideoEditor.RESULT_CORE_ERROR_LOAD_VIDEO;
    private static final int TYPE_AUDIO = 1, TYPE_IMAGE = 2, TYPE_VIDEO = 3, TYPE_GROUP = 4;
    /** Progress added at each poll of a running save, out of 1000. */
    private static final int PROGRESS_STEP = 100;

    @RealObject
    private EnhanceVideoEditor realObject;
    private Object weakThis;
    private final List<M> sources = new ArrayList<>();
    private int[] videoParams, audioParams;
    private double aspect;
    private int saveMode;
    private String savePath;
    private int progress;
    private boolean saving;
    private boolean playing, autoRepeat;
    private long basePosition, startedAt;
    private final Runnable endOfTimeline = this::onEndOfTimeline;
    private Handler clock;

    /**
     * All arguments are ignored; no logging or asset setup happens.
     */
    @Implementation
    protected static void native_init(boolean isPrint, String logPath, String[] initDirs, Object assetManager) {
    }

    @Implementation
    protected static int native_getMediaInfo(String path, int[] video, int[] audio, String[] powers) {
        MediaProbe p = MediaProbe.probe(path);
        if (p == null)
            return ERROR_LOAD;
        p.fill(video, audio);
        return p.durationMs;
    }

    /**
     * Only the path is probed: time and accurate are ignored, and any readable file gives the same
     * grey frame.
     */
    @Implementation
    protected static int native_getSnapshot(String path, Bitmap bmp, int time, boolean accurate) {
        MediaProbe p = MediaProbe.probe(path);
        if (p == null || bmp == null)
            return ERROR_LOAD;
        fillFrame(bmp);
        return 0;
    }

    /** 1 when every video frame is a key frame (no sync-sample table). */
    @Implementation
    protected static int native_checkVideoIsAllKeyFrame(String path) {
        MediaProbe p = MediaProbe.probe(path);
        return p == null ? ERROR_LOAD : p.allKeyFrames ? 1 : 0;
    }

    @Implementation
    protected synchronized void native_setup(Object weakInstance, Object node) {
        weakThis = weakInstance;
        realObject.m_lNativeContext = Natives.newHandle();
    }

    @Implementation
    protected synchronized void native_release() {
        native_reset();
        weakThis = null;
        realObject.m_lNativeContext = 0;
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }

    @Implementation
    protected synchronized void native_reset() {
        stopClock();
        basePosition = 0;
        saving = false;
        sources.clear();
    }

    @Implementation
    protected synchronized int native_addDataSource(M media) {
        sources.add(media);
        return 0;
    }

    @Implementation
    protected synchronized int native_addAudioSource(M audio, boolean reset) {
        if (reset)
            sources.removeIf(s -> type(s) == TYPE_AUDIO);
        sources.add(audio);
        return 0;
    }

    /**
     * next, crossTrans and clipOnly are ignored; only the list of sources changes, and no
     * transition is set up.
     */
    @Implementation
    protected synchronized int native_updateDataSource(M oldMedia, M newMedia,
                                                       M next, boolean crossTrans, boolean clipOnly) {
        int i = sources.indexOf(oldMedia);
        sources.remove(oldMedia);
        if (newMedia != null)
            sources.add(i < 0 ? sources.size() : i, newMedia);
        return 0;
    }

    /**
     * Returns a fixed 0 and redraws nothing.
     */
    @Implementation
    protected int native_refresh() {
        return 0;
    }

    /**
     * The filter data is not parsed; only a null array fails.
     */
    @Implementation
    protected int native_customFilter(int type, byte[] data) {
        return data == null ? -1 : 0;
    }

    /**
     * The level is ignored and only 0 is returned.
     */
    @Implementation
    protected int native_setAudioNsLevel(int level) {
        return 0;
    }

    @Implementation
    protected synchronized int native_setSaveParam(int[] video, int[] audio, double aspect, int mode) {
        videoParams = video == null ? null : video.clone();
        audioParams = audio == null ? null : audio.clone();
        this.aspect = aspect;
        saveMode = mode;
        return 1;
    }

    /**
     * Preparing is immediate: the size, prepared and first-frame events follow, or the error
     * event when a source file cannot be read.
     */
    @Implementation
    protected synchronized int native_prepare(int width, int height, int surface, int flags) {
        // surface and flags are ignored; width and height are only echoed back in the size event.
        int error = missingSource();
        if (error != 0) {
            post(100, error, 0);
            return 0;
        }
        post(5, width, height);
        post(1, 0, 0);
        post(200, 4, 0);
        return 0;
    }

    /**
     * fps and bitrate are dropped, and the prepare runs at once on the calling thread, so its
     * events are posted before this call returns.
     */
    @Implementation
    protected void native_prepareAsync(int width, int height, int fps, int bitrate, boolean precache) {
        native_prepare(width, height, 0, precache ? 1 : 0);
    }

    /**
     * Visual sources (images, videos, groups) without a timeline range follow one another in the
     * order they were added; those with a range sit at it. Overlays and audio extend the project
     * only when it has no visual source. A negative start places a source before the end (a
     * trailer at (-2000, 0) adds 2000).
     */
    @Implementation
    protected synchronized int native_getDuration() {
        long cursor = 0, anyEnd = 0, tail = 0;
        boolean hasMain = false;
        for (M s : sources) {
            int from = s.getTimelineFrom(), to = s.getTimelineTo();
            if (from < 0) {
                tail = Math.max(tail, -from);
                continue;
            }
            long end = to > from ? to : from + s.getDuration();
            int t = type(s);
            if (t == TYPE_IMAGE || t == TYPE_VIDEO || t == TYPE_GROUP) {
                hasMain = true;
                cursor = from > 0 || to > 0 ? Math.max(cursor, end) : cursor + s.getDuration();
            }
            anyEnd = Math.max(anyEnd, end);
        }
        return (int) ((hasMain ? cursor : anyEnd) + tail);
    }

    @Implementation
    protected synchronized int native_getCurrentPosition() {
        return (int) position();
    }

    @Implementation
    protected synchronized boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected synchronized void native_start() {
        if (playing)
            return;
        if (basePosition >= native_getDuration())
            basePosition = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    @Implementation
    protected synchronized void native_pause() {
        basePosition = position();
        stopClock();
    }

    @Implementation
    protected synchronized void native_stop() {
        stopClock();
        basePosition = 0;
    }

    /**
     * seekMode is ignored: every seek lands exactly on msec, clamped to 0 and the project
     * duration.
     */
    @Implementation
    protected synchronized void native_seekTo(int msec, int seekMode) {
        basePosition = Math.max(0, Math.min(msec, native_getDuration()));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    @Implementation
    protected synchronized int native_setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
        return 0;
    }

    /** Flags: 0 or 4 enter snapshot mode, 1 takes the frame at time into bitmap, 2 leaves it. */
    @Implementation
    protected synchronized int native_getSnapshot(int flag, int time, Bitmap bitmap) {
        if (sources.isEmpty())
            return ERROR_LOAD;
        if (flag == 1) {
            if (bitmap == null)
                return -1;
            fillFrame(bitmap);
        }
        return 0;
    }

    /**
     * key and freeMb are ignored, so no free-space check is made.
     */
    @Implementation
    protected synchronized int native_save(String path, String key, double freeMb) {
        if (path == null || sources.isEmpty())
            return ERROR_LOAD;
        if (missingSource() != 0)
            return missingSource();
        savePath = path;
        progress = 0;
        saving = true;
        System.out.println(describeSave());
        post(200, 101, 0);
        return 0;
    }

    /** Each poll moves a running save on; at 1000 the file is written and the end is sent. */
    @Implementation
    protected synchronized int native_getSavingProgress() {
        // Progress depends only on the number of polls, not on elapsed time or the project's
        // length: with PROGRESS_STEP 100 the tenth poll reaches 1000 and ends the save.
        if (!saving)
            return progress;
        progress = Math.min(1000, progress + PROGRESS_STEP);
        if (progress == 1000) {
            saving = false;
            post(200, 102, writeOutput() ? 0 : ERROR_LOAD);
        }
        return progress;
    }

    @Implementation
    protected synchronized int native_cancelSave() {
        if (saving) {
            saving = false;
            post(200, 102, SAVE_CANCEL);
        }
        return 0;
    }

    private void post(int what, int arg1, int arg2) {
        Object weak = weakThis;
        if (weak != null)
            Natives.postEvent(EnhanceVideoEditor.class, weak, what, arg1, arg2, null);
    }

    private long position() {
        long duration = native_getDuration();
        long p = playing ? basePosition + SystemClock.uptimeMillis() - startedAt : basePosition;
        return Math.min(p, duration);
    }

    private void scheduleEnd() {
        if (clock == null)
            clock = new Handler(Looper.getMainLooper());
        clock.removeCallbacks(endOfTimeline);
        clock.postDelayed(endOfTimeline, Math.max(0, native_getDuration() - position()));
    }

    private void stopClock() {
        playing = false;
        if (clock != null)
            clock.removeCallbacks(endOfTimeline);
    }

    private synchronized void onEndOfTimeline() {
        if (!playing)
            return;
        if (autoRepeat) {
            basePosition = 0;
            startedAt = SystemClock.uptimeMillis();
            scheduleEnd();
            post(200, 202, 0);
        } else {
            basePosition = native_getDuration();
            stopClock();
            post(2, 0, 0);
        }
    }

    /** A plain grey frame: nothing is rendered. */
    private static void fillFrame(Bitmap bitmap) {
        bitmap.eraseColor(0xFF808080);
    }

    private boolean writeOutput() {
        File out = new File(savePath);
        String copy = null;
        for (M s : sources) {
            String path = firstMediaPath(ShadowMediaObject2.of(s));
            MediaProbe p = MediaProbe.probe(path);
            if (p != null && p.durationMs > 0) {
                copy = path;
                break;
            }
        }
        try {
            if (copy != null) {
                Files.copy(new File(copy).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                try (FileOutputStream o = new FileOutputStream(out)) {
                    o.write(describeSave().getBytes("UTF-8"));
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The load error of the first source whose file is missing, else 0. */
    private int missingSource() {
        for (M s : sources) {
            int error = missing(ShadowMediaObject2.of(s));
            if (error != 0)
                return error;
        }
        return 0;
    }

    private static int missing(Store s) {
        int t = (int) s.get(0);
        for (int i = 0; t == TYPE_GROUP && i < s.arraySize(7); i++) {
            Store child = ShadowMediaObject2.byHandle(s.arrayData(7, i));
            if (child != null && missing(child) != 0)
                return missing(child);
        }
        String path = path(s);
        if (t < TYPE_AUDIO || t > TYPE_VIDEO || path == null || path.startsWith("asset://") || new File(path).isFile())
            return 0;
        return t == TYPE_IMAGE ? ERROR_LOAD_IMAGE : ERROR_LOAD;
    }

    /** The path of a video or audio source, or of a group's first such child. */
    private static String firstMediaPath(Store s) {
        if (s == null)
            return null;
        int t = (int) s.get(0);
        if (t == TYPE_GROUP) {
            for (int i = 0; i < s.arraySize(7); i++) {
                String p = firstMediaPath(ShadowMediaObject2.byHandle(s.arrayData(7, i)));
                if (p != null)
                    return p;
            }
            return null;
        }
        return t == TYPE_VIDEO || t == TYPE_AUDIO ? path(s) : null;
    }

    private String describeSave() {
        StringBuilder b = new StringBuilder("[engine stand-in] save ").append(savePath);
        if (videoParams != null)
            b.append(String.format(Locale.US, " size=%dx%d bitrate=%d fps=%d", videoParams[5], videoParams[6],
                    videoParams[3], videoParams[4]));
        if (audioParams != null)
            b.append(String.format(Locale.US, " audio=%dHz/%dch/%d", audioParams[0], audioParams[1], audioParams[4]));
        b.append(String.format(Locale.US, " aspect=%.4f mode=%d duration=%d", aspect, saveMode, native_getDuration()));
        for (M s : sources)
            describe(b.append(" | "), ShadowMediaObject2.of(s));
        return b.toString();
    }

    private static void describe(StringBuilder b, Store s) {
        int t = (int) s.get(0);
        boolean trailer = (int) s.get(7) < 0;
        String[] names = {"transition", "music", "image", "video", "group", "overlay", "blend", "effect",
                "custom", "particle"};
        b.append(trailer ? "trailer" : t >= 0 && t < names.length ? names[t] : "type" + t);
        String path = path(s);
        if (path != null)
            b.append(' ').append(path);
        long end = s.get(6) == 0 ? s.get(3) : s.get(6);
        b.append(" trim=").append((int) s.get(5)).append('-').append(end);
        b.append(" timeline=").append((int) s.get(7)).append('-').append((int) s.get(8));
        if (s.get(19) != 0)
            b.append(" speed=").append((int) s.get(19) / 100f);
        if (t == TYPE_AUDIO) {
            b.append(" filter=").append((int) s.get(4));
            if (s.bytes(202) != null)
                b.append("+params");
            return;
        }
        if (s.get(16) != 0)
            b.append(" crop=").append(rect(s.get(16)));
        if (s.get(14) != 0)
            b.append(" rect=").append(rect(s.get(14)));
        b.append(" filter=").append(s.get(4) & 0xffffffffL);
        if ((s.get(4) >>> 32) != 0)
            b.append(" audiofilter=").append(s.get(4) >>> 32);
        if (s.bytes(201) != null)
            b.append("+params");
        if (t == TYPE_GROUP) {
            b.append(" [");
            for (int i = 0; i < s.arraySize(7); i++) {
                Store child = ShadowMediaObject2.byHandle(s.arrayData(7, i));
                if (child != null)
                    describe(b.append(i == 0 ? "" : "; "), child);
            }
            b.append(']');
        }
    }

    private static String path(Store s) {
        byte[] p = s.bytes(100);
        return p == null ? null : new String(p);
    }

    /** MediaObject2.rectToLong's packing: four 16-bit fields, left in the lowest. */
    private static String rect(long v) {
        int[] f = new int[4];
        for (int i = 0; i < 4; i++) {
            f[i] = (int) ((v >> (16 * i)) & 0xffff);
            if (f[i] > 0x7fff)
                f[i] -= 65535;
        }
        return f[0] + "," + f[1] + "," + f[2] + "," + f[3];
    }

    private static int type(Object media) {
        Store s = ShadowMediaObject2.of(media);
        return s == null ? -1 : (int) s.get(0);
    }
}
