/*
 * Wraps a native media player: each control call goes to native code when m_nNativeContext is
 * nonzero, otherwise to the android MediaPlayer field if one exists. setDataSource performs native
 * setup and must come before prepareAsync and start. Native events arrive through
 * postEventFromNative, are queued on an EventHandler bound to a looper, and are dispatched to the
 * registered listeners while prepared and the video size are kept up to date. After start, a
 * self-rescheduling ProgressRunnable polls the position; pause, stop, reset, release, completion
 * and error cancel it. The player registers with RecorderCore2 when it is prepared with a listener
 * or given a mix target, and unregisters on release or when the target is cleared.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class RdMediaPlayer {
    /**
     * Static, so it is shared by every instance. Each prepared event passes its current value to
     * setAudioMixIndex and then increments it, so three players prepared one after another get mix
     * indexes 1, 2 and 3.
     */
    public static int mixIndexCounter = 1;
    /**
     * One shared instance, so removeCallbacks(progressRunnable) finds and cancels whatever tick
     * start or the runnable itself has posted.
     */
    public Runnable progressRunnable = new ProgressRunnable();
    public OnCompletionListener completionListener;
    public OnErrorListener errorListener;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean dropFrameEnabled;
    /**
     * Every control method tests this first; zero means there is no native player, and calls fall
     * back to mediaPlayer or do nothing.
     */
    public long m_nNativeContext;
    public EventHandler eventHandler;
    public OnPreparedListener preparedListener;
    public OnVideoSizeChangedListener videoSizeListener;
    public OnInfoListener infoListener;
    public OnProgressListener progressListener;
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;


    /**
     * Returns the old value, then advances; the prepared handler has already read the counter
     * before calling this.
     */
    static int incrementMixIndex() {
        return mixIndexCounter++;
    }

    private boolean muted = false;
    /**
     * Starts at 1 by 1, and resetDimensions restores that on reset and release until an event
     * reports the real size.
     */
    public int videoHeight = 1;
    public int videoWidth = 1;

    /**
     * native_init is static but runs again on every construction; the native context itself is
     * created later, in setDataSource.
     */
    public RdMediaPlayer() {
        native_init();
    }

    /**
     * Only stored here; the value reaches native code inside setDataSourceInternal, so it must be
     * set before setDataSource to take effect.
     */
    public final void setEnableDropFrame(boolean enableDropFrame) {
        this.dropFrameEnabled = enableDropFrame;
    }

    public final void setDataSource(String sPath) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        setDataSourceInternal(sPath, false);
    }

    public final void setAutoRepeat(boolean on) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        native_setAutoRepeat(on);
    }

    public final void setTimeRange(int startTimeMs, int stopTimeMs) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        native_setTimeRange(startTimeMs, stopTimeMs);
    }

    /**
     * The path is trimmed and native setup runs before the context is tested, so the drop-frame
     * flag and data source are passed on only if setup left a nonzero context. The drop-frame flag
     * is sent before the data source.
     */
    private void setDataSourceInternal(String sPath, boolean bAudioIsMute) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        String sPath2 = sPath.trim();
        initEventHandler();
        if (m_nNativeContext != 0) {
            native_enableDropFrame(dropFrameEnabled);
            native_setDataSource(sPath2);
        }

    }

    /**
     * Binds the handler to the calling thread's looper, or to the main looper if the caller has
     * none, so listener callbacks run on that thread. native_setup receives only a weak reference,
     * which postEventFromNative later unwraps.
     */
    private void initEventHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            this.eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            this.eventHandler = new EventHandler(this, looper);
        } else {
            this.eventHandler = null;
        }
        native_setup(new WeakReference<>(this), RecorderCore2.getInstance().hasOsd());
    }

    public final void setSurface(Surface surface) {
        this.surface = surface;
        if (m_nNativeContext != 0) {
            native_setVideoSurface(surface);
        } else if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * A null holder clears the native video surface; otherwise the holder's Surface is used.
     */
    public final void setDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (m_nNativeContext != 0) {
            if (this.surfaceHolder == null) {
                native_setVideoSurface(null);
            } else {
                native_setVideoSurface(surfaceHolder.getSurface());
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    public final void seekTo(int millisecond) throws IllegalStateException {
        logCall("seekTo:" + millisecond);
        if (m_nNativeContext != 0) {
            native_seekTo(millisecond);
        } else if (mediaPlayer != null) {
            mediaPlayer.seekTo(millisecond);
        }
    }

    public final void setMute(boolean bMute) {
        muted = bMute;
        native_mute(muted);
    }

    public final void prepareAsync() throws IllegalStateException {
        if (m_nNativeContext != 0) {
            native_prepareAsync();
        } else if (mediaPlayer != null) {
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * Clears prepared and cancels the pending progress tick before resetting the backend, then
     * restores the 1x1 size.
     */
    public final void reset() {
        logCall("reset");
        prepared = false;
        if (eventHandler != null) {
            eventHandler.removeCallbacks(progressRunnable);
        }
        if (m_nNativeContext != 0) {
            native_reset();
        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        resetDimensions();
    }

    private final void resetDimensions() {
        videoHeight = videoWidth = 1;
    }

    /**
     * Unregisters from RecorderCore2 and drops every listener before releasing the backend, so
     * events still queued reach no callback. Then it cancels polling, forgets the surfaces and
     * requests a garbage collection.
     */
    public void release() {
        logCall("release");
        resetDimensions();
        RecorderCore2.getInstance().removeMediaPlayer(this);
        prepared = false;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        videoSizeListener = null;
        progressListener = null;
        if (m_nNativeContext != 0) {
            native_release();
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (eventHandler != null) {
            eventHandler.removeCallbacks(progressRunnable);
        }
        surface = null;
        surfaceHolder = null;
        System.gc();
    }

    /**
     * Returns false when neither backend exists.
     */
    public final boolean isPlaying() {
        if (m_nNativeContext != 0) {
            return native_isPlaying();
        } else if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * The first progress tick is posted 100 ms after start, and ProgressRunnable then re-posts
     * itself every 300 ms, so with a progress listener set, reports arrive at about 100, 400 and
     * 700 ms.
     */
    public final void start() throws IllegalStateException {
        logCall("start");
        if (m_nNativeContext != 0) {
            native_start();
            if (eventHandler != null) {
                eventHandler.postDelayed(progressRunnable, 100);
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.start();
            if (eventHandler != null) {
                eventHandler.postDelayed(progressRunnable, 100);
            }
        }
    }

    /**
     * Removing the pending tick stops progress reports until start is called again.
     */
    public final void pause() throws IllegalStateException {
        logCall("pause");
        if (m_nNativeContext != 0) {
            native_pause();
            if (eventHandler != null) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.pause();
            if (eventHandler != null) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        }
    }

    public final void stop() throws IllegalStateException {
        logCall("stop");
        if (m_nNativeContext != 0) {
            native_stop();
            if (eventHandler != null) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.stop();
            if (eventHandler != null) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        }
    }

    public final int getCurrentPosition() {
        if (m_nNativeContext != 0) {
            return native_getCurrentPosition();
        } else if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        // -1 tells the caller there is no backend, unlike a real position of 0.
        return -1;
    }

    public final int getDuration() {
        if (m_nNativeContext != 0) {
            return native_getDuration();
        } else if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        // Without a backend the duration is reported as 0.
        return 0;
    }

    private static synchronized native boolean native_getSnapshot(long m_nNativeContext, Bitmap bitmap, boolean z);

    /**
     * Takes effect only on the native backend; with no native context the call does nothing.
     */
    public final void setRateRange(long format_id, long rate_id, float fSpeed) {
        if (m_nNativeContext != 0) {
            native_setRateRange(format_id, rate_id, fSpeed);
        }
    }

    public final void setPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public final void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public final void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public final void setProgressListener(OnProgressListener progressListener2) {
        progressListener = progressListener2;
    }

    public final void setInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Called from native code with the weak reference given to native_setup. If the player has
     * been collected or has no handler, the event is dropped; otherwise what, arg1, arg2 and obj
     * are queued for handleMessage on the handler's looper thread.
     */
    private static void postEventFromNative(Object o, int what, int param1, int param2, Object obj) {
        RdMediaPlayer target = (RdMediaPlayer) ((WeakReference) o).get();
        if (target != null && target.eventHandler != null) {
            target.eventHandler.sendMessage(target.eventHandler.obtainMessage(what, param1, param2, obj));
        }
    }

    @Override
    public void finalize() {
        // The native finalizer runs only when a native context exists.
        if (m_nNativeContext != 0) {
            native_finalize();
        }
    }

    private static final native void native_init();

    private final native void native_setup(Object obj, boolean z);

    private final native void native_finalize();

    private native void native_stop();

    private native void native_setDataSource(String str);

    private native void native_prepareAsync();

    private native void native_setVideoSurface(Surface surface);

    private native void native_enableDropFrame(boolean enable);

    private native void native_setAutoRepeat(boolean on);

    private native void native_setTimeRange(int startTimeMs, int stopTimeMs);

    private native void native_seekTo(int i);

    private native void native_mute(boolean bMute);

    private native int native_getCurrentPosition();

    private native int native_getDuration();

    private native boolean native_isPlaying();

    private native void native_pause();

    private native void native_start();

    private native void native_release();

    private native void native_reset();

    private native void native_setRateRange(long format_id, long rate_id, float fSpeed);

    private native void native_setVideoMixTarget(boolean useMixVideo, float left, float top, float width, float height, boolean SourceVideoTimeFlag);

    private native void native_setVideoMixTargetOff(float offset);

    private native void native_setAudioMixIndex(int mixIndex);

    public interface OnCompletionListener {
        void onCompletion(RdMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(RdMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(RdMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(RdMediaPlayer mp);
    }

    private interface OnBufferingUpdateListener {
        void onBufferingUpdate(RdMediaPlayer mp, int percent);
    }

    public interface OnProgressListener {
        void onProgress(int millisecond);
    }

    private interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(RdMediaPlayer mp, int width, int height);
    }

    /**
     * A non-static inner class, so it reads and writes the outer player's fields directly; player
     * is that same instance.
     */
    private class EventHandler extends Handler {
        private RdMediaPlayer player;

        public EventHandler(RdMediaPlayer player2, Looper looper) {
            super(looper);
            this.player = player2;
        }

        @Override
        public void handleMessage(Message msg) {
            // Events that arrive after the native context has become zero are logged and
            // discarded.
            if (player.m_nNativeContext == 0) {
                Log.w("RdMediaPlayer", "mediaplayer went away with unhandled events");
                return;
            }
            switch (msg.what) {
                // Event 0 is ignored.
                case 0:
                    return;
                default:
                    Log.e("RdMediaPlayer", "Unknown message type " + msg.what);
                    return;
                // Prepared event: arg1 and arg2 carry width and height. The player takes the next
                // audio mix index and registers with RecorderCore2 only if a prepared listener
                // exists, right after that listener runs.
                case 1:
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    prepared = true;
                    setAudioMixIndex(mixIndexCounter);
                    incrementMixIndex();
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                        RecorderCore2.getInstance().addMediaPlayer(RdMediaPlayer.this);
                        return;
                    }
                    return;
                // Completion: the listener is called, then progress polling on this handler stops.
                case 2:
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                    if (eventHandler != null) {
                        removeCallbacks(progressRunnable);
                        return;
                    }
                    return;
                // Size change: the new width and height are stored even when no size listener is
                // set.
                case 5:
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    if (videoSizeListener != null) {
                        videoSizeListener.onVideoSizeChanged(this.player, videoWidth, videoHeight);
                        return;
                    }
                    return;
                // Error: clearing prepared makes the mix-target methods refuse until the next
                // prepared event. The listener's return value is ignored, and polling stops.
                case 100:
                    Log.e("RdMediaPlayer", RdMediaPlayer.this.m_nNativeContext + "->Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    prepared = false;
                    if (errorListener != null) {
                        errorListener.onError(this.player, msg.arg1, msg.arg2);
                    }
                    if (eventHandler != null) {
                        removeCallbacks(progressRunnable);
                        return;
                    }
                    return;
                case 200:
                    // Code 700 is not logged, but it still reaches the info listener.
                    if (msg.arg1 != 700) {
                        Log.i("RdMediaPlayer", "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    }
                    if (infoListener != null) {
                        infoListener.onInfo(this.player, msg.arg1, msg.arg2);
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * True from the prepared event until reset, release or an error; the mix-target methods check
     * it.
     */
    public boolean prepared = false;

    public final void setMixVideoTarget(RectF mix) {
        setMixVideoTarget(mix, false);
    }

    /**
     * Rejected before prepared. A null rect, or one with zero or negative size, clears the target
     * and unregisters the player. Otherwise the edges are sent as left, top, width and height:
     * RectF(10, 20, 110, 70) becomes 10, 20, 100, 50.
     */
    public final void setMixVideoTarget(RectF mix, boolean SourceVideoTimeFlag) {
        if (!prepared) {
            Log.e("RdMediaPlayer", "unprepared, state is " + prepared);
            return;
        }
        if (mix == null || mix.width() <= 0f || mix.height() <= 0f) {
            // clear the mix target
            native_setVideoMixTarget(false, 0, 0, 0, 0, false);
            RecorderCore2.getInstance().removeMediaPlayer(this);
        } else {
            native_setVideoMixTarget(true, mix.left, mix.top, mix.width(), mix.height(), SourceVideoTimeFlag);
            RecorderCore2.getInstance().addMediaPlayer(this);
        }
    }

    /**
     * The offset reaches native code only after the prepared event; otherwise it is logged and
     * dropped.
     */
    public final void setMixVideoTargetOff(float timeMs) {
        if (prepared) {
            native_setVideoMixTargetOff(timeMs);
        } else {
            Log.e("RdMediaPlayer", "setMixVideoTargetOff, state is " + prepared);
        }
    }

    /**
     * Reports the position if a listener is set, then reschedules itself 300 ms later. Removing
     * first keeps at most one tick pending, and rescheduling continues even without a listener.
     */
    class ProgressRunnable implements Runnable {
        ProgressRunnable() {
        }

        @Override
        public void run() {
            if (progressListener != null) {
                progressListener.onProgress(getCurrentPosition());
            }
            if (eventHandler != null) {
                eventHandler.removeCallbacks(progressRunnable);
                eventHandler.postDelayed(progressRunnable, 300);
            }
        }
    }

    private void logCall(String message) {
        // Call tracing is logged only while RecorderCore2 has an OSD.
        if (RecorderCore2.getInstance().hasOsd()) {
            Log.d("RdMediaPlayer", message);
        }
    }

    /**
     * The prepared event calls this with the shared counter; callers may also set an index
     * directly.
     */
    public void setAudioMixIndex(int mixIndex) {
        native_setAudioMixIndex(mixIndex);
    }
}
