/*
 * Wraps an EnhancePlaybackView playback surface in a FrameLayout and adds a centered preview frame
 * above it that holds a caption layer; playback, seek, z-order, audio and sizing calls are
 * forwarded to the surface. Media sources are queued in pendingSources by addMedia and reach the
 * surface only when finishBuild runs, after which the surface is prepared. build resets the
 * surface and asks the lazily created VirtualVideo to build against this view. Engine callbacks
 * pass through an adapter that resizes the preview frame on prepare, updates captions on each
 * position report, syncs the attached playbackVideo and converts integer engine times into floats
 * divided by 1000 before they reach the VideoViewListener. reset and cleanUp both empty the queue
 * and detach playbackVideo.
 */
package com.rd.vecore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.VisualCustomFilter;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供一个类似VideoView的播放视图
 *
 */
public final class VirtualVideoView extends FrameLayout implements PlayerControl {
    /**
     * Seek modes for seekTo(float, int); any other value is clamped into this 0..1 range there, so
     * 5 acts like SEEK_OPTION_CLOSEST and -1 like SEEK_OPTION_CLOSEST_SYNC.
     */
    public static final int SEEK_OPTION_CLOSEST_SYNC = 0;
    public static final int SEEK_OPTION_CLOSEST = 1;

    private final EnhancePlaybackView playbackView;//播放视图
    private FrameLayout captionLayout;//字幕布局
    private VideoViewListener listener;
    private PreviewFrameLayout previewFrame;//预览布局
    /**
     * Created lazily by getVirtualVideo; setAudioNsLevel and cleanUp only touch it if it already
     * exists, while reset and build create it when needed.
     */
    private VirtualVideo virtualVideo;
    /**
     * Last value passed to setPreviewAspectRatio; prepare pushes its own ratio to the surface
     * without changing this field, so the getter keeps returning the caller's value.
     */
    private float previewAspectRatio = 0;//预览宽高比
    /**
     * Zero or less means no caller-set maximum, which lets prepare supply one and makes
     * getPreviewMaxWH fall back to a screen-based size.
     */
    private int previewMaxWH = 0;//视频最大宽和高
    /**
     * Filled by addMedia and drained into the surface by finishBuild; only reset and cleanUp empty
     * it.
     */
    private List<M> pendingSources = new ArrayList<M>();
    private int backgroundColor;
    /**
     * Kept apart from virtualVideo: set through setVirtualVideo and told to syncPlaybackState
     * after each seek and each completion callback.
     */
    private VirtualVideo playbackVideo = null;
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;//播放视频的显示类型
    private String tag = "VirtualVideoView";
    @Deprecated
    public static int INFO_WHAT_PLAYBACK_PREPARING = 2;//视频正在加载
    @Deprecated
    public static int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;


    /**
     * 获取播放View
     */
    public EnhancePlaybackView getPlaybackView() {
        return playbackView;
    }

    /**
     * 获取词语、字幕布局
     */
    public FrameLayout getWordLayout() {
        return captionLayout;
    }

    /**
     * Walks children from last to first so that removeView does not shift indices still to be
     * visited. Children tagged with a CaptionObject stay; those whose timeline range excludes time
     * leave edit mode through quitEditCaptionMode(false), e.g. a caption spanning 2..5 at time 6.
     * Any child without a CaptionObject tag is removed from the layer.
     */
    private void updateCaptionVisibility(float time) {
        int count = captionLayout.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = captionLayout.getChildAt(i);
            if (child == null) {
                continue;
            }

            Object tag = child.getTag();
            if (tag instanceof CaptionObject) {
                CaptionObject obj = (CaptionObject) tag;
                if (obj != null) {
                    if (obj.getTimelineStart() <= time
                            && time <= obj.getTimelineEnd()) {

                    } else {
                        obj.quitEditCaptionMode(false);
                    }
                }
            } else {
                captionLayout.removeView(child);
            }
        }
    }

    /**
     * The surface maximum is applied only when no positive maximum was set through
     * setPreviewAspectRatio, so a caller's size wins; the ratio and the calcSquare flag are pushed
     * every time.
     */
    void prepare(int maxWH /*视频最大边*/, float previewAspectRatio, boolean exportOption) {
        if (previewMaxWH <= 0) {//未设置最大边
            playbackView.setMaximumWH(maxWH);
        }
        playbackView.setFixedAspectRatio(previewAspectRatio);//设置宽高比
        playbackView.setCalcSquare(exportOption);
    }

    /**
     * 重新刷新缓冲区
     */
    public void refresh() {
        playbackView.refresh();
    }

    /**
     * 获取VirtualVideo实例
     */
    public VirtualVideo getVirtualVideo() {
        // The first call allocates; every later call returns that same instance, and cleanUp
        // releases it but keeps the reference.
        if (virtualVideo == null) {
            virtualVideo = new VirtualVideo();
        }
        return virtualVideo;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public VirtualVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The surface gets the same attributes and is added first to fill the view; the preview
        // frame added after it draws on top, centered with wrapped height, and onPlayerPrepared
        // shapes it through its aspect ratio.
        playbackView = new EnhancePlaybackView(context, attrs);
        LayoutParams textureLp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        this.addView(playbackView, textureLp);//添加播放视图
        previewFrame = new PreviewFrameLayout(context, null);
        captionLayout = new FrameLayout(context);
        LayoutParams previewLp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        previewLp.gravity = Gravity.CENTER;
        previewFrame.addView(captionLayout, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.addView(previewFrame, previewLp);//添加预览布局，居中对齐
        // Audio focus is requested by default; callers turn it off with
        // setRequestAudioFocus(false).
        setRequestAudioFocus(true);
    }

    /**
     * 设置是否在顶层显示
     *
     * @param isOnTop
     */
    public void setZOrderOnTop(boolean isOnTop) {
        playbackView.setZOrderOnTop(isOnTop);
    }

    /**
     * 设置SurfaceView在一个新窗口之上
     *
     * @param isOnTop
     */
    public void setZOrderMediaOverlay(boolean isOnTop) {
        playbackView.setZOrderMediaOverlay(isOnTop);
    }

    /**
     * 设置Z轴顺序
     *
     * @param onTop
     * @param mediaOverlay
     */
    public void setZOrder(boolean onTop, boolean mediaOverlay) {

        setZOrderOnTop(onTop);
        setZOrderMediaOverlay(mediaOverlay);
    }

    /**
     * 暂停后是否释放播放器
     *
     * @param releaseOnPause
     */
    public void setReleasePlaybackOnPause(boolean releaseOnPause) {
        playbackView.setReleasePlaybackOnPause(releaseOnPause);
    }

    public boolean isReleasePlaybackOnPause() {
        return playbackView.isReleasePlaybackOnPause();
    }

    /**
     * 设置是否请求音频焦点
     *
     * @param requestFocus
     */
    public void setRequestAudioFocus(boolean requestFocus) {
        playbackView.setRequestAudioFocus(requestFocus);
    }

    /**
     * 设置视频的显示类型
     *
     * @param mode
     */
    public void setAspectRatioFitMode(AspectRatioFitMode mode) {
        this.aspectRatioFitMode = mode;
        // Maps the three modes to surface layout modes 0, 1 and 2; a null or other mode is stored
        // but leaves the layout mode as it was. The stored mode also decides in onPlayerPrepared
        // whether the preview frame follows the view's or the video's proportions.
        if (aspectRatioFitMode == AspectRatioFitMode.IGNORE_ASPECTRATIO)
            playbackView.setLayoutMode(0); //忽略宽高比
        else if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO)
            playbackView.setLayoutMode(1);//保持宽高比
        else if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING)
            playbackView.setLayoutMode(2);//保持宽高比，扩展
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * 设置预览宽高比<br>
     * 等同于{@link #setPreviewAspectRatio(int, float) }，最大边为0
     *
     * @param previewAspectRatio 预览宽高比
     */
    public void setPreviewAspectRatio(float previewAspectRatio) {
        setPreviewAspectRatio(0, previewAspectRatio);
    }

    /**
     * (设置预览尺寸)
     * <br>
     *
     * @param maxWH              预览画面最大边(宽或高）。大于0时生效
     * @param previewAspectRatio 预览宽高比
     */
    public void setPreviewAspectRatio(int maxWH, float previewAspectRatio) {
        // A maxWH of 0 or less is stored but not pushed. The view then keeps its previous maximum
        // until prepare supplies one.
        previewMaxWH = maxWH;
        playbackView.setFixedAspectRatio(previewAspectRatio);
        if (previewMaxWH > 0)
            playbackView.setMaximumWH(maxWH);
        this.previewAspectRatio = previewAspectRatio;
    }

    public int getPreviewMaxWH() {
        //获取最大边
        if (previewMaxWH > 0) {
            return previewMaxWH;
        }
        // Fallback when no maximum is set: a screen at least 960 pixels wide gives 960, a narrower
        // one gives the smaller of 640 and its width, e.g. 1080 gives 960, 720 gives 640 and 480
        // gives 480.
        int maxWH = Math.min(CoreUtils.getMetrics().widthPixels, 960);
        if (maxWH < 960) {
            return Math.min(640, CoreUtils.getMetrics().widthPixels);
        }
        return maxWH;
    }

    public float getPreviewAspectRatio() {
        return previewAspectRatio;
    }

    public void setPreviewFrameRate(int limitTimes) {
        // Clamps to 0..30 before passing on, so 45 becomes 30 and -2 becomes 0.
        playbackView.setPreviewFrameRate(Math.min(30, Math.max(0, limitTimes)));
    }

    /**
     * Returns the listener's answer, or false when no listener is set. For example an unlisted
     * what of -5 reaches the listener as WHAT_CODE_UNKNOWN with extra -5, and the original extra
     * is dropped.
     */
    boolean notifyError(int what, int extra,
                                String from) {
        if (listener != null) {
            //已知错误原样转发，其它错误封装为-101，原错误类型作为错误码
            if (what == VirtualVideo.WHAT_INVALID_OPERATION
                    || what == VirtualVideo.WHAT_INVALID_PARAM
                    || what == VirtualVideo.WHAT_EDITOR_NO_MEDIA
                    || what == VirtualVideo.WHAT_CORE_API_CALL_FAILED
                    || what == VirtualVideo.WHAT_EDITOR_NO_INITIALIZED
                    || what == VirtualVideo.WHAT_CODE_BUILD_FAILED) {
                return listener.onPlayerError(what, extra, from);
            } else {
                return listener.onPlayerError(VirtualVideo.WHAT_CODE_UNKNOWN, what, from);
            }
        }
        return false;
    }

    /**
     * The three-argument onPlayerError calls the two-argument form, which returns false, so
     * subclasses may override either one. Positions arrive on the view's float scale, already
     * divided by 1000.
     */
    public static abstract class VideoViewListener {

        /**
         * called when the end of a media source has been reached during
         * playback.
         */
        public abstract void onPlayerCompletion();

        /**
         * called to indicate the video view is ready to play the media,
         * this is an appropriate place to start playback.
         */
        public abstract void onPlayerPrepared();

        /**
         * 默认由{@link #onPlayerError(int, int, String)}调用
         *
         * @param what
         *            错误类型
         * @param extra
         *            错误码
         */
        public boolean onPlayerError(int what, int extra) {
            return false;
        }

        /**
         * 报告播放过程中异常错误信息,如:打开文件错误、文件读取错误等
         *
         * @param what
         * @param extra
         * @param msg
         */
        public boolean onPlayerError(int what, int extra, String msg) {
            return onPlayerError(what, extra);
        }

        /**
         * 报告播放时间引擎
         *
         * @param position
         */
        public abstract void onGetCurrentPosition(float position);
    }

    /**
     * 设置播放监听事件
     *
     * @param listener:
     */
    @Override
    public void setOnPlaybackListener(final VideoViewListener listener) {
        // Null removes both the stored listener and the adapter from the surface.
        if (listener == null) {
            this.listener = null;
            playbackView.setOnPlaybackListener(null);
        } else {
            this.listener = listener;
            // The adapter reads VirtualVideoView.this.listener at each callback, so events go to
            // whatever listener is stored at that moment.
            playbackView.setOnPlaybackListener(new EnhancePlaybackView.OnPlaybackListener() {

                @Override
                public void onPlayerPrepared(EnhancePlaybackView view) {
                    // In the expanding mode the frame takes the surface view's own width-to-height
                    // ratio, otherwise the video's, e.g. a 1280x720 video gives about 1.78. Being
                    // float division, a zero height yields infinity or NaN rather than an
                    // exception.
                    if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                        if (previewFrame != null)
                            previewFrame.setAspectRatio((float) playbackView
                                    .getWidth() / (playbackView.getHeight() + 0.00f));

                    } else {
                        if (previewFrame != null)
                            previewFrame.setAspectRatio((float) playbackView
                                    .getVideoWidth()
                                    / (playbackView.getVideoHeight() + 0.00f));

                    }

                    if (VirtualVideoView.this.listener != null)
                        VirtualVideoView.this.listener.onPlayerPrepared();
                }

                @Override
                public boolean onPlayerError(EnhancePlaybackView view,
                                             int what, int extra) {
                    return notifyError(what, extra, null);
                }

                @Override
                public void onPlayerCompletion(EnhancePlaybackView view) {
                    // The attached VirtualVideo is synced before the outer listener hears of
                    // completion.
                    if (playbackVideo != null)
                        playbackVideo.syncPlaybackState();
                    if (VirtualVideoView.this.listener != null)
                        VirtualVideoView.this.listener.onPlayerCompletion();
                }

                @Override
                public void onGetCurrentPosition(EnhancePlaybackView view,
                                                 int position) {

                    // Engine positions are integers; dividing by 1000f gives the float scale that
                    // seekTo and updateCaptionVisibility use, e.g. 2500 becomes 2.5.
                    updateCaptionVisibility(position / 1000f);
                    if (VirtualVideoView.this.listener != null)
                        VirtualVideoView.this.listener.onGetCurrentPosition(position / 1000f);
                }
            });
        }
    }

    /**
     * 设置信息监听事件
     *
     * @param listener:
     */
    @Override
    public void setOnInfoListener(final VirtualVideo.OnInfoListener listener) {
        if (listener == null) {
            playbackView.setOnInfoListener(null);
        } else {
            // The adapter drops the editor argument and returns the caller's answer; the listener
            // itself is not kept in a field.
            playbackView.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {

                @Override
                public boolean onInfo(EnhanceVideoEditor editor, int what, int extra, Object obj) {
                    return listener.onInfo(what, extra, obj);
                }
            });
        }
    }

    /**
     * 设置清屏纹理
     *
     * @param clear2Black:
     */
    public void setClearFirst(boolean clear2Black) {
        playbackView.setClearFirst(clear2Black);
    }

    /**
     * 是否循环播放
     *
     * @param autoRepeat
     */
    public void setAutoRepeat(boolean autoRepeat) {
        playbackView.setAutoRepeat(autoRepeat);
    }

    /**
     * 设置编辑时多媒体解码（视频）尺寸,值越小，预览流畅，但解码效果差
     *
     * @param size
     */
    public void setSWDecoderSize(int size) {
        playbackView.setSWDecoderSize(size);
    }

    /**
     * 设置音频降噪
     *
     * @param ns_level: 降噪等级
     */
    public boolean setAudioNsLevel(int ns_level) {
        // Mirrors the level into virtualVideo only if one already exists, without creating it; the
        // result comes from the surface.
        if (virtualVideo != null) {
            virtualVideo.setAudioNsLevel(ns_level);
        }
        return playbackView.setAudioNsLevel(ns_level);
    }

    /**
     * 获取当前音频降噪等级
     */
    public int getAudioNsLevel() {
        return playbackView.getAudioNsLevel();
    }

    @Override
    public void start() {
        //播放预览
        playbackView.start();
    }

    @Override
    public void pause() {
        //暂停预览
        playbackView.pause();
    }

    /**
     * stop playback
     */
    @Override
    public void stop() {
        playbackView.stop();
    }

    /**
     * 获取视频宽
     */
    public int getVideoWidth() {
        return playbackView.getVideoWidth();
    }

    /**
     * 获取视频高
     */
    public int getVideoHeight() {
        return playbackView.getVideoHeight();
    }

    @Override
    public float getDuration() {
        //当前播放器设置的视频时长
        return playbackView.getDuration() / 1000F;
    }

    @Override
    public float getCurrentPosition() {
        //当前播放器所处位置
        return playbackView.getCurrentPosition() / 1000F;
    }

    @Override
    public void seekTo(float msec) {
        // Defaults to SEEK_OPTION_CLOSEST_SYNC.
        seekTo(msec, SEEK_OPTION_CLOSEST_SYNC);

    }

    public void seekTo(float msec, int seekType) {
        // Captions are updated even for a negative time, which is otherwise ignored. A time of 0
        // or more is multiplied by 1000 and truncated to int, e.g. 2.5 becomes 2500, and the seek
        // type is clamped to 0 or 1 before the surface seeks and playbackVideo syncs.
        updateCaptionVisibility(msec);
        if (msec >= 0) {
            int option = Math.max(0, Math.min(1, seekType));
            playbackView.seekTo((int) (msec * 1000), option);
            if (playbackVideo != null) {
                playbackVideo.syncPlaybackState();
            }
        }


    }

    @Override
    public boolean isPlaying() {
        return playbackView.isPlaying();
    }

    public void cleanUp() {//清理内存
        // Releases virtualVideo only if it exists, then empties the queue, cleans the surface and
        // drops the listener and playbackVideo; the fit-mode field is set back to KEEP_ASPECTRATIO
        // without calling setLayoutMode.
        if (virtualVideo != null) {
            getVirtualVideo().release();
        }
        pendingSources.clear();
        playbackView.cleanUp();
        this.aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
        listener = null;
        playbackVideo = null;
    }

    @Override
    public void reset() {
        // Unlike cleanUp, reset goes through getVirtualVideo, so it creates a VirtualVideo if none
        // exists before resetting it, and it keeps the listener.
        playbackVideo = null;
        playbackView.reset();
        pendingSources.clear();
        if (getVirtualVideo() != null) {
            getVirtualVideo().reset();
        }
    }

    /**
     * Attaches the object that seekTo and completion callbacks keep in sync; reset and cleanUp
     * detach it.
     */
    void setVirtualVideo(VirtualVideo playbackVideo) {
        this.playbackVideo = playbackVideo;
    }

    @Override
    public void build() {
        // The surface is reset before building. A build failure reaches the listener directly with
        // WHAT_CODE_BUILD_FAILED, extra 0 and the exception message, bypassing notifyError; with
        // no listener it is dropped.
        playbackView.reset();
        try {
            getVirtualVideo().build(VirtualVideoView.this);
        } catch (InvalidStateException e) {

            if (listener != null) {
                listener.onPlayerError(VirtualVideo.WHAT_CODE_BUILD_FAILED, 0, e.getMessage());
            }
        }

    }

    protected EnhancePlaybackView getEditor() {
        return playbackView;
    }

    /**
     * Sources are queued here and reach the engine only in finishBuild.
     */
    protected void addMedia(M mediaSource) {
        pendingSources.add(mediaSource);
    }

    /**
     * The queue is not cleared here; only reset and cleanUp empty it. Calling this twice adds
     * every source twice. Locking on playbackView keeps the additions together as one batch. The
     * player is then prepared with them, and reports onPlayerPrepared.
     */
    protected void finishBuild() {
        synchronized (playbackView) {
            for (M mediaSource : pendingSources) {
                playbackView.addDataSource(mediaSource);
            }
        }
        playbackView.prepare();
    }

    /**
     * Unlike addMedia, this and the next two methods act on the surface at once instead of
     * queueing in pendingSources.
     */
    protected boolean removeMedia(VisualM mediaSource,
                                         boolean removeAfterFadeOut) {
        return playbackView.removePreparedSource(mediaSource,
                removeAfterFadeOut);
    }


    protected boolean insertMedia(VisualM origin,
                                              VisualM dest, boolean pip, boolean stackedFirst) {
        return playbackView.addOrUpdateSource(origin, dest, pip, stackedFirst);
    }

    protected void updateAudio(AudioObject src, boolean isBgm) {
        playbackView.addAudioSource(src, isBgm);
    }

    /**
     * 设置预览背景颜色
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Cached so that getBackgroundColor answers without asking the surface.
        this.backgroundColor = backgroundColor;
        playbackView.setBackgroundColor(backgroundColor);
    }

    /**
     * 获取预览背景颜色
     */
    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    @Deprecated
    public void setFilterType(int filterType) {

    }

    /**
     * 注册滤镜
     *
     * @param filter 外部滤镜的对象
     * @return 滤镜对应的序号
     */
    public int registerCustomFilter(VisualCustomFilter filter) {
        // Passes the filter's internal form to the surface and returns the number it assigns; a
        // null filter throws.
        return playbackView.registerCustomFilter(filter.getFilterInternl());
    }
}
