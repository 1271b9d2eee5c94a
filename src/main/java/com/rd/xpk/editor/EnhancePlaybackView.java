package com.rd.xpk.editor;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.ShaderEffect;
import com.rd.xpk.editor.modal.VisualM;
import com.rd.xpk.view.GL2ViewBase;

/**
 * The engine's preview: a GL view whose SurfaceRenderer shows what an EnhanceVideoEditor plays.
 * The editor is made when sources first arrive (RdVECore must be initialized by then); until
 * then the playback calls do nothing and the settings are kept for it.
 */
public class EnhancePlaybackView extends GL2ViewBase implements EditorCore {

    public interface OnPlaybackListener {
        void onPlayerPrepared(EnhancePlaybackView view);

        boolean onPlayerError(EnhancePlaybackView view, int what, int extra);

        void onPlayerCompletion(EnhancePlaybackView view);

        /**
         * @param position milliseconds
         */
        void onGetCurrentPosition(EnhancePlaybackView view, int position);
    }

    /**
     * Surface mode handed to the native player: frames go to SurfaceRenderer's GL textures.
     */
    private static final int SURFACE_MODE_GL_TEXTURE = 1;
    private static final int POSITION_INTERVAL_MS = 100;

    private final SurfaceRenderer renderer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EnhanceVideoEditor editor;
    private OnPlaybackListener playbackListener;
    private EnhanceVideoEditor.InfoListener infoListener;
    private int maximumWH = 640;
    private float fixedAspectRatio;
    private boolean calcSquare;
    private int backgroundColor = android.graphics.Color.BLACK;
    private boolean autoRepeat;
    private boolean releaseOnPause;
    private boolean requestAudioFocus;

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (editor == null) {
                return;
            }
            if (playbackListener != null) {
                playbackListener.onGetCurrentPosition(EnhancePlaybackView.this, editor.getCurrentPostion());
            }
            if (editor.isPlaying()) {
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new SurfaceRenderer(this);
        setRenderer(renderer);
    }

    public static int getSurfaceMode() {
        return SURFACE_MODE_GL_TEXTURE;
    }

    /**
     * The editor behind this view, made on first use and attached to the view's renderer.
     */
    public EnhanceVideoEditor getEditor() {
        if (editor == null) {
            editor = new EnhanceVideoEditor(getContext());
            editor.setOnPreparedListener(new EnhanceVideoEditor.PreparedListener() {
                @Override
                public void onPrepared(EnhanceVideoEditor mp) {
                    if (mp.getHeight() > 0) {
                        renderer.setAspectRatio(mp.getWidth() / (float) mp.getHeight());
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlayerPrepared(EnhancePlaybackView.this);
                    }
                }
            });
            editor.setOnCompletionListener(new EnhanceVideoEditor.CompletionListener() {
                @Override
                public void onCompletion(EnhanceVideoEditor mp) {
                    handler.removeCallbacks(positionTask);
                    if (playbackListener != null) {
                        playbackListener.onPlayerCompletion(EnhancePlaybackView.this);
                    }
                }
            });
            editor.setOnErrorListener(new EnhanceVideoEditor.ErrorListener() {
                @Override
                public boolean onError(EnhanceVideoEditor mp, int what, int extra) {
                    return playbackListener != null
                            && playbackListener.onPlayerError(EnhancePlaybackView.this, what, extra);
                }
            });
            editor.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {
                @Override
                public boolean onInfo(EnhanceVideoEditor mp, int what, int extra, Object obj) {
                    return infoListener != null && infoListener.onInfo(mp, what, extra, obj);
                }
            });
            editor.setAutoRepeat(autoRepeat);
            editor.setDisplay(renderer);
        }
        return editor;
    }

    /**
     * Prepares the editor with the sources added so far, at the maximum side, aspect ratio and
     * background colour set on this view; the prepared event follows.
     */
    public boolean prepare() {
        EnhanceVideoEditor editor = getEditor();
        editor.setMaximumWH(maximumWH);
        return editor.prepare(true, fixedAspectRatio, false, false, calcSquare, backgroundColor);
    }

    @Override
    public boolean addDataSource(M media) {
        return getEditor().addDataSource(media);
    }

    @Override
    public boolean addAudioSource(AudioObject audio, boolean reset) {
        return getEditor().addAudioSource(audio, reset);
    }

    /**
     * Puts media in place of the source playing under its id, else adds it to the timeline.
     */
    public boolean addOrUpdateSource(VisualM media, VisualM target, boolean pip, boolean stackedFirst) {
        EnhanceVideoEditor editor = getEditor();
        M playing = editor.getMediaObjectById(media.getId());
        if (playing != null) {
            return editor.updateDataSource(playing, media, null, false, false);
        }
        return editor.addDataSource(media);
    }

    /**
     * Takes a source out of the prepared timeline, after it fades out when asked to.
     */
    public boolean removePreparedSource(VisualM media, boolean removeAfterFadeOut) {
        return editor != null && editor.updateDataSource(media, null, null, removeAfterFadeOut, false);
    }

    @Override
    public int registerCustomFilter(ShaderEffect filter) {
        return getEditor().registerCustomFilter(filter);
    }

    @Override
    public boolean setAudioNsLevel(int level) {
        return getEditor().setAudioNsLevel(level);
    }

    @Override
    public int getAudioNsLevel() {
        return editor != null ? editor.getAudioNsLevel() : -1;
    }

    @Override
    public void start() {
        if (editor == null) {
            return;
        }
        if (requestAudioFocus) {
            getAudioManager().requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        editor.start();
        handler.removeCallbacks(positionTask);
        handler.post(positionTask);
    }

    @Override
    public void pause() {
        handler.removeCallbacks(positionTask);
        if (editor != null) {
            editor.pause();
        }
    }

    public void stop() {
        handler.removeCallbacks(positionTask);
        if (editor != null) {
            editor.stop();
        }
        getAudioManager().abandonAudioFocus(null);
    }

    public void seekTo(int msec, int seekMode) {
        if (editor != null) {
            editor.seekTo(msec, seekMode);
        }
    }

    public boolean isPlaying() {
        return editor != null && editor.isPlaying();
    }

    /**
     * @return milliseconds
     */
    public int getDuration() {
        return editor != null ? editor.getDuration() : 0;
    }

    /**
     * @return milliseconds
     */
    public int getCurrentPosition() {
        return editor != null ? editor.getCurrentPostion() : 0;
    }

    public int getVideoWidth() {
        return editor != null ? editor.getWidth() : 0;
    }

    public int getVideoHeight() {
        return editor != null ? editor.getHeight() : 0;
    }

    public void refresh() {
        if (editor != null) {
            editor.refresh();
        }
    }

    /**
     * Drops every source; the editor stays for the next build.
     */
    @Override
    public void reset() {
        handler.removeCallbacks(positionTask);
        if (editor != null) {
            editor.reset();
        }
    }

    /**
     * Releases the editor; a later build makes a new one.
     */
    public void cleanUp() {
        stop();
        if (editor != null) {
            editor.reset();
            editor.release();
            editor = null;
        }
    }

    public void setOnPlaybackListener(OnPlaybackListener listener) {
        playbackListener = listener;
    }

    public void setOnInfoListener(EnhanceVideoEditor.InfoListener listener) {
        infoListener = listener;
    }

    public void setMaximumWH(int maximumWH) {
        this.maximumWH = maximumWH;
        renderer.setMaxWH(maximumWH);
    }

    public void setFixedAspectRatio(float aspectRatio) {
        fixedAspectRatio = aspectRatio;
    }

    public void setCalcSquare(boolean calcSquare) {
        this.calcSquare = calcSquare;
    }

    public void setLayoutMode(int mode) {
        renderer.setLayoutMode(mode);
    }

    /**
     * The colour around and behind the video; the view itself keeps no background drawable.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        renderer.setBackgrondColor(color);
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        if (editor != null) {
            editor.setAutoRepeat(autoRepeat);
        }
    }

    public void setReleasePlaybackOnPause(boolean releaseOnPause) {
        this.releaseOnPause = releaseOnPause;
    }

    public boolean isReleasePlaybackOnPause() {
        return releaseOnPause;
    }

    public void setRequestAudioFocus(boolean requestFocus) {
        requestAudioFocus = requestFocus;
    }

    // The next three are the renderer's and decoder's settings; the renderer is not part of this
    // project, so there is nothing here that takes them.
    public void setClearFirst(boolean clear2Black) {
    }

    public void setPreviewFrameRate(int frameRate) {
    }

    public void setSWDecoderSize(int size) {
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
