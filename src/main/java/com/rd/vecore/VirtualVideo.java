/*
 * Collects an editing project (scenes, background media, music, captions and subtitles, effects,
 * dewatermark regions, AE fragments, custom drawings, a watermark, a trailer and an MV) and turns
 * it into the core editor's media objects. Three paths consume it: build(VirtualVideoView) ends in
 * bindToView for live preview, getSnapshot runs buildInternal into a private preview editor, and
 * export runs doExport, which either copies a ready clip or fills a separate export editor and
 * saves through it. Each path first computes outputSize, and the caption, watermark, background
 * and custom-draw builders then read it. Each path also rebuilds the per-build lists such as
 * sceneAudios, seoList and animationEffects. MV loading goes through aeHelper.loadMv, and when
 * that returns false the rest of the build runs from its callback. Content is added first, then
 * built or exported, and reset or release returns the object to its empty state.
 */
package com.rd.vecore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rd.auth.RdAuth;
import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.exception.SnapshotOnMainThreadException;
import com.rd.vecore.graphics.Canvas;
import com.rd.vecore.graphics.Paint;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.models.AnimationGroup;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.BlendEffectObject;
import com.rd.vecore.models.CanvasObject;
import com.rd.vecore.models.CustomDrawObject;
import com.rd.vecore.models.DewatermarkObject;
import com.rd.vecore.models.EffectInfo;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.Trailer;
import com.rd.vecore.models.Transition;
import com.rd.vecore.models.TransitionType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.VisualFilterInterface;
import com.rd.vecore.models.Watermark;
import com.rd.vecore.models.WatermarkBuilder;
import com.rd.vecore.models.caption.CaptionLiteObject;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.effect.AEFragmentTrack;
import com.rd.vecore.models.effect.AeDrawItem;
import com.rd.vecore.models.effect.AEFragmentConfig;
import com.rd.vecore.models.effect.EffectConfig;
import com.rd.vecore.models.effect.ExtMosaic;
import com.rd.vecore.models.theme.LayoutBounds;
import com.rd.vecore.models.theme.ThemeInfo;
import com.rd.vecore.utils.MiscUtils;
import com.rd.vecore.utils.aefragment.CanvasDrawer;
import com.rd.vecore.utils.aefragment.ExportClipBuilder;
import com.rd.vecore.utils.aefragment.AEFragmentApplier;
import com.rd.vecore.utils.aefragment.MediaHelper;
import com.rd.vecore.utils.aefragment.PlaybackBinder;
import com.rd.vecore.utils.aefragment.MediaObjectConverter;
import com.rd.vecore.utils.aefragment.EffectAnimationHelper;
import com.rd.vecore.utils.aefragment.CaptionSeoBuilder;
import com.rd.vecore.utils.aefragment.TimeEffectUtils;
import com.rd.vecore.utils.aefragment.TransitionUtils;
import com.rd.xpk.editor.EditorCore;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.AspectRatioProvider;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.BlendVisualM;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.AudioEncodeConfig;
import com.rd.xpk.editor.modal.VideoEncodeConfig;
import com.rd.xpk.editor.modal.CustomDrawM;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.SEO;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;
import com.rd.xpk.editor.transition.TCustomShader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit video
 */
public final class VirtualVideo implements VisualFilterInterface {

    /**
     * 导出成功且全部关键帧
     */
    public static int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;

    /*core return values.*/
    /** 导出成功，即RESULT_SUCCESS 等于0 */
    public static int RESULT_SUCCESS;
    /** 导出被取消 */
    @Deprecated
    public static int RESULT_SAVE_CANCEL = -8;
    /**
     * Reported to the export listener when onExporting returns false during a file copy, or when
     * the copy fails. It has the same value as the deprecated RESULT_SAVE_CANCEL, so a listener
     * checking either name matches the same result.
     */
    public static int RESULT_EXPORT_CANCEL = -8;
    /** 没有导出的素材 */
    public static int RESULT_EDITOR_NO_MEDIA = -9;

    /**
     * Negative error codes from the core. saveWithEditor hands any negative return of save()
     * straight to onExportEnd, and onSavePost forwards the core's final result, so a listener
     * compares the code it receives against these values.
     */
    public static int RESULT_CORE_ERROR_UNKNOWN = -257;
    public static int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
    public static int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
    public static int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
    public static int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
    public static int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
    public static int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
    public static int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
    public static int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
    public static int RESULT_CORE_ERROR_LOW_DISK = -281; // 磁盘空间不足
    /**
     * Sent in place of the core result whenever RdAuth.exportEnable() reports false, either while
     * progress is being reported or when the save or copy finishes.
     */
    public static final int RESULT_APPVERIFY_ERROR = -2002;

    /**
     * Error codes for listeners and views: export passes WHAT_EDITOR_NO_INITIALIZED to
     * onExportEnd, and build passes it to the view's notifyError, whenever RdVECore has not been
     * initialized.
     */
    @SuppressWarnings("javadoc")
    public static final int WHAT_CORE_API_CALL_FAILED = -7;
    @SuppressWarnings("javadoc")
    public static final int WHAT_EDITOR_NO_MEDIA = -9;
    @SuppressWarnings("javadoc")
    public static final int WHAT_EDITOR_NO_INITIALIZED = -10;
    @SuppressWarnings("javadoc")
    public static final int WHAT_CODE_BUILD_FAILED = -11;
    /** It's invalid to perform the operation in the current state. */
    public static final int WHAT_INVALID_OPERATION = -2;
    /** An invalid parameter is passed in */
    public static final int WHAT_INVALID_PARAM = -4;
    /** 未知错误 */
    public static final int WHAT_CODE_UNKNOWN = -101;


    public final static int INFO_WHAT_PLAYBACK_PREPARING = 2;// 正在准备中.

    public final static int INFO_WHAT_PLAYBACK_FPS = 3;

    public final static int INFO_WHAT_PLAYBACK_FIRST_FRAME = 4;// 成功播放 第一帧

    /**
     * Hardware-encoder flag, true from the constructor and overwritten from the VideoConfig on
     * every doExport. buildSceneVisuals reads it, together with lastAspectRatio, when it adjusts
     * the clip rectangle of combination-mode scenes.
     */
    private boolean hwEncoderEnabled;//硬件编码是否开启
    /**
     * Noise suppression level, kept within 0 to 3 by setAudioNsLevel and handed to the export
     * editor in doExport and to the view in bindToView.
     */
    private int audioNsLevel;

    /* 音效处理 */
    private MusicFilterType musicFilter = null;
    /**
     * Reverb arrays of the project-wide custom music filter. setMusicFilter(MusicFilterType,
     * float, ...) stores them only for the custom type. buildSceneVisuals passes them with the
     * strength to each audio object it creates for scene video, so the setting also reaches media
     * built after the call.
     */
    private MusicFilterType.MusicReverbOption[] reverbOptions = null;// 混响参数
    private MusicFilterType.MusicReverbOption[] reverbOptions2 = null;
    private float musicFilterFactor = 0.5F;

    /**
     * When false, applyFiltersToMv leaves MV media untouched, so a filter change reaches the
     * scenes and the custom-draw layer but not the MV.
     */
    private boolean mvFilterEnabled;

    /**
     * The view given to the last build(VirtualVideoView); the overloads of deleteSubtitleObject
     * and updateSubtitleObject without a view argument act on it.
     */
    private VirtualVideoView view;

    /**
     * Output size
     */
    public static class Size extends EnhanceVideoEditor.Size {

        /**
         * Size(0, 0) is the usual starting value in this class; a side left at zero is then filled
         * in place by getMediaObjectOutSize.
         */
        public Size(int w, int h) {
            super(w, h);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Mutable so outputSize can stay one shared instance that every build refills instead of
         * replacing.
         */
        public void set(int w, int h) {
            width = w;
            height = h;
        }

        /**
         * get Size max value
         *
         * @return
         */
        public int max() {
            // Larger edge; getMediaObjectOutSize uses it as the size bound and falls back to 640
            // when it is zero or less.
            return Math.max(width, height);
        }

        @Override
        public String toString() {
            return super.toString() + " w:" + width + ",h:" + height;
        }

    }

    /**
     * Receives the size computed by asyncGetPreviewSize; when an MV has to load first, the call
     * may come from the load callback rather than from inside asyncGetPreviewSize.
     */
    public interface PreviewSizeCallBack {
        void onPreivewSize(Size size);
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra, Object obj);
    }

    /**
     * recyclables is emptied at the start of each scene build and recycled by reset. visualList
     * holds the scene groups of the last build in scene order; buildTransitions pairs its entries
     * by scene index, so it must be filled before transitions are built.
     */
    private List<M> recyclables = new ArrayList<M>();
    private List<VisualM> visualList = new ArrayList<VisualM>();

    /**
     * Export length in milliseconds; zero means the whole project, otherwise buildSceneVisuals
     * stops taking scenes once the running time reaches it.
     */
    private int exportDuration = 0;
    private Trailer trailer;
    /**
     * When set, doExport renders the builder's view to a PNG and uses that in place of the plain
     * watermark field.
     */
    private WatermarkBuilder watermarkBuilder;

    /*
     * MV相关
     */
    private int mvId = 0;
    /**
     * MV media from the last applyMv. Filters are applied to it, findVisualById uses its first
     * entries as insertion anchors, and reset clears it and sets it to null.
     */
    private List<M> mvMediaList;
    private boolean mvMusicRemoved = false;


    /**
     * playbackActive turns true at the end of bindToView, and export throws while it is true,
     * until reset clears it. previewEditor serves snapshots; exportEditor serves one export and is
     * released when that export ends.
     */
    private boolean playbackActive;
    private EnhanceVideoEditor previewEditor;
    private EnhanceVideoEditor exportEditor;


    /* export configs */
    private Size outputSize = new Size(0, 0);

    /* build configs */
    private float previewAspectRatio = 0;

    /**
     * aeFragments holds every track a build uses. sceneAeFragments is the part that
     * buildAeFragments derives from the scenes, and mvAeFragments holds the single track from a
     * loaded MV. Keeping them apart lets each part be removed from aeFragments and rebuilt without
     * touching tracks the caller added.
     */
    private List<AEFragmentTrack> aeFragments = new ArrayList<AEFragmentTrack>();
    private List<AEFragmentTrack> sceneAeFragments = new ArrayList<AEFragmentTrack>();
    private List<AEFragmentTrack> mvAeFragments = new ArrayList<AEFragmentTrack>();
    private List<MediaObject> backgroundMedia = new ArrayList<MediaObject>();
    /**
     * Filter mode handed to ExportClipBuilder. applyFilters sets it false for an empty list, true
     * for two or more configs, and to the caller's choice for exactly one.
     */
    private boolean multiFilter = true;
    /**
     * Monitor that buildInternal waits on until an asynchronously loaded MV has been added.
     */
    private final Object exportLock = new Object();

    private final float defaultAspectRatio;
    /**
     * Aspect ratio of the last export, -1 before any export. A combination-mode scene whose
     * display ratio differs from it by more than 0.001 gets its clip rectangle adjusted, and
     * hardware alignment is requested only when it is not -1.
     */
    private float lastAspectRatio;

    private List<CustomDrawObject> customDraws;
    /**
     * Single layer that draws every custom draw object and AE item. addCustomDrawVisuals rebuilds
     * it, it receives the global filters, and reset recycles it.
     */
    private CustomDrawM customDrawLayer;

    /**
     * Decides whether MV visuals are added before or after caption SEOs in a build, and whether
     * subtitle inserts get an anchor in findVisualById. It starts as true and reset restores true.
     */
    private boolean titlingAndSpEffectEnabled;

    @SuppressWarnings("javadoc")
    public void setEnableTitlingAndSpEffectOuter(boolean b) {
        titlingAndSpEffectEnabled = b;
    }

    /**
     * @return
     */
    public boolean isEnableTitlingAndSpEffectOuter() {
        return titlingAndSpEffectEnabled;
    }

    /**
     * videoObjects is filled by MediaObjectConverter during the last scene build, so the audio
     * filter and mix setters change only media already built. musicAudios holds background music;
     * extraAudios holds extra music plus audio taken from scenes, AE tracks and custom draws.
     */
    private List<VideoObject> videoObjects;
    private List<AudioObject> musicAudios;
    private List<AudioObject> extraAudios;
    /**
     * The part of extraAudios created by the last build. Each new build removes it from
     * extraAudios first, so repeated builds don't add scene audio twice.
     */
    private List<AudioObject> sceneAudios = new ArrayList<AudioObject>();
    private List<Music> musicList;
    private List<Watermark> watermarkList;
    private Watermark watermark;
    /**
     * Indexes into effectList. Effects added by type go into effectsByType, and effects added
     * through EffectInfo go into effectsById, keyed by effectKey. clearEffect uses them to find
     * which configs to drop from effectList.
     */
    private Map<EffectType, List<EffectConfig>> effectsByType;
    private Map<Integer, List<EffectConfig>> effectsById;
    private List<EffectConfig> effectList;
    /**
     * animationEffects is rebuilt from effectList on every build and updateEffects;
     * dewatermarkEffects holds the effects of watermark-type dewatermark objects.
     */
    private List<AnimationEffects> animationEffects;
    private List<AnimationEffects> dewatermarkEffects;
    private List<Scene> scenes;
    /**
     * Subtitles whose isAppliedByMask is true go to maskedSubtitles and are drawn through a blend
     * visual instead of as plain SEOs.
     */
    private List<CaptionLiteObject> subtitles;
    private List<CaptionLiteObject> maskedSubtitles;
    private List<CaptionObject> captions;
    private List<DewatermarkObject> dewatermarks;
    private List<BlendEffectObject> mvEffects;

    @SuppressWarnings("javadoc")
    public boolean isMVFilterEnabled() {
        return mvFilterEnabled;
    }

    /**
     * Enable or disable mv filters.
     *
     * @param enable Default is false.
     */
    public VirtualVideo setMVFilterEnabled(boolean enable) {
        // Takes effect the next time applyFiltersToMv runs, which happens on a filter change or
        // when an MV is applied during a build.
        mvFilterEnabled = enable;
        return this;
    }

    /**
     * filterConfigs is the live list that getFilterList returns and applyFilters rewrites. seoList
     * holds every caption and subtitle SEO of the current build, so single edits can find and
     * remove them.
     */
    private List<VisualFilterConfig> filterConfigs;
    private List<SEO> seoList;

    private CaptionSeoBuilder captionHelper;

    /**
     * aeHelper loads MVs, prepares and releases AE tracks, and holds the full-duration flag that
     * decides which end time of a track counts.
     */
    private AEFragmentApplier aeHelper;
    private List<BlendVisualM> blendVisuals;

    private PlaybackBinder playbackBinder;

    /**
     * init video editor
     */
    public VirtualVideo() {
        //aspect ratio set to -1
        defaultAspectRatio = -1;
        // -1 marks that no export has set an aspect ratio yet; buildSceneVisuals checks for this
        // value.
        lastAspectRatio = -1;

        hwEncoderEnabled = true;// 默认开启硬件编码

        // Only logs here; the build and export paths check again and then throw or report
        // WHAT_EDITOR_NO_INITIALIZED.
        if (!RdVECore.isInitialized()) {
            Log.e("VirtualVideo", "RdVECore  not be initialized....");
        }
        customDraws = new ArrayList<CustomDrawObject>();

        titlingAndSpEffectEnabled = true;

        videoObjects = new ArrayList<VideoObject>();
        musicAudios = new ArrayList<AudioObject>();
        extraAudios = new ArrayList<AudioObject>();
        musicList = new ArrayList<Music>();
        watermarkList = new ArrayList<>();

        effectsByType = new HashMap<EffectType, List<EffectConfig>>();
        effectsById = new HashMap<Integer, List<EffectConfig>>();
        effectList = new ArrayList<EffectConfig>();
        animationEffects = new ArrayList<AnimationEffects>();
        dewatermarkEffects = new ArrayList<AnimationEffects>();

        this.scenes = new ArrayList<Scene>();

        subtitles = new ArrayList<CaptionLiteObject>();
        maskedSubtitles = new ArrayList<>();
        captions = new ArrayList<>();
        dewatermarks = new ArrayList<>();
        mvEffects = new ArrayList<BlendEffectObject>();
        mvId = 0;
        mvMusicRemoved = false;

        filterConfigs = new ArrayList<VisualFilterConfig>();
        seoList = new ArrayList<SEO>();
        captionHelper = new CaptionSeoBuilder();
        aeHelper = new AEFragmentApplier();
        blendVisuals = new ArrayList<BlendVisualM>();

        // The binder gets this project now; it gets the view and the custom-draw layer later,
        // during a build.
        playbackBinder = new PlaybackBinder(this);
    }

    /***
     * Get the total duration of the project.
     *
     * @return
     */
    public float getDuration() {
        // Sums scene durations, minus the overlap of each transition into the next scene. A
        // transition counts only when its scene and the following one both last at least 0.5 s,
        // and blink and null transitions never overlap. Example: scenes of 3 s and 4 s with a 1 s
        // transition after the first give 3 - 1 + 4 = 6 s. The last scene never has an overlap
        // subtracted.
        float t = 0f;
        for (int i = 0; i < this.scenes.size(); i++) {
            float offset = 0f;
            Scene scene = this.scenes.get(i);
            if (i < this.scenes.size() - 1) {
                Transition trans = scene.getTransition();
                Scene nextScene = this.scenes.get(i + 1);
                if (scene.getDuration() >= 0.5f
                        && nextScene.getDuration() >= 0.5f
                        && trans != null
                        && (trans.getType() != TransitionType.TRANSITION_BLINK_WHITE
                        && trans.getType() != TransitionType.TRANSITION_BLINK_BLACK && trans
                        .getType() != TransitionType.TRANSITION_NULL)) {
                    offset = trans.getDuration();
                }
            }

            t += (scene.getDuration() - offset);
        }

        return t;
    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath    音频路径
     * @param start        the start-pos in musictrack
     * @param end          the end-pos in musictrack
     * @param mixWithVideo +
     *                     original music sound, the percentage of the background
     *                     music volume, 50 on behalf of 50/50 mixed together,
     *                     which can not be 0 (i.e., no effect), please use the
     *                     value range is [0,100]
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    public Music addMusic(String musicPath, float start, float end,
                          int mixWithVideo) throws InvalidArgumentException {
        // Here start and end trim the audio file, and the timeline range stays 0..0, which
        // addMusic accepts as unset.
        return addMusic(musicPath, start, end, mixWithVideo,
                MusicFilterType.MUSIC_FILTER_NORMAL);
    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath    the path of music
     * @param start        the start-pos in musictrack
     * @param end          the end-pos
     * @param mixWithVideo +
     *                     original music sound, the percentage of the background
     *                     music volume, 50 on behalf of 50/50 mixed together,
     *                     which can not be 0 (i.e., no effect), please use the
     *                     value range is [0,100]
     * @param effectType   音效类型
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    public Music addMusic(String musicPath, float start, float end,
                          int mixWithVideo, MusicFilterType effectType)
            throws InvalidArgumentException {
        // Speed 1 and strength 0; the trim range comes from start and end, and the timeline range
        // is left at zero.
        return createAndAddMusic(musicPath, start, end, 0, 0, mixWithVideo,
                1f, effectType, 0.0f, false);

    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath    the path of music
     * @param start        the start-pos in musictrack
     * @param end          the end-pos
     * @param mixWithVideo +
     *                     original music sound, the percentage of the background
     *                     music volume, 50 on behalf of 50/50 mixed together,
     *                     which can not be 0 (i.e., no effect), please use the
     *                     value range is [0,100]
     * @param effectType   音效类型
     * @param value        音效强度
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    public Music addMusic(String musicPath, float start, float end,
                          int mixWithVideo, MusicFilterType effectType, float value)
            throws InvalidArgumentException {

        // Same as the previous overload, but passes the filter strength through.
        return createAndAddMusic(musicPath, start, end, 0, 0, mixWithVideo,
                1f, effectType, value, false);

    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath    the path of music
     * @param start        the start position in the timeline
     * @param end          the end position in the timeline
     * @param mixWithVideo +
     *                     original music sound, the percentage of the background
     *                     music volume, 50 on behalf of 50/50 mixed together,
     *                     which can not be 0 (i.e., no effect), please use the
     *                     value range is [0,100]
     * @param extraMusic   是否是额外音效
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    public Music addMusic(String musicPath, float start, float end,
                          int mixWithVideo, float speed, boolean extraMusic)
            throws InvalidArgumentException {
        // Unlike the overloads above, start and end here are timeline positions, not trim points
        // in the file.
        return addMusic(musicPath, start, end, mixWithVideo, speed,
                MusicFilterType.MUSIC_FILTER_NORMAL, extraMusic);
    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath    the path of music
     * @param start        the start position in the timeline
     * @param end          the end position in the timeline
     * @param mixWithVideo +
     *                     original music sound, the percentage of the background
     *                     music volume, 50 on behalf of 50/50 mixed together,
     *                     which can not be 0 (i.e., no effect), please use the
     *                     value range is [0,100]
     * @param effectType   音效类型
     * @param extraMusic   是否是额外音效
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    public Music addMusic(String musicPath, float start, float end,
                          int mixWithVideo, float speed, MusicFilterType effectType,
                          boolean extraMusic) throws InvalidArgumentException {
        // The trim range is left at 0..0, and start and end become the timeline range.
        return createAndAddMusic(musicPath, 0, 0, start, end, mixWithVideo,
                speed, effectType, 0.0f, extraMusic);

    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath      the path of music
     * @param audioTrimStart the start-pos in musictrack
     * @param audioTrimEnd   trims the end pos of the audio
     * @param timelineStart  the start position in the timeline
     * @param timelineEnd    timeline end position
     * @param mixWithVideo   the percentage of the background music volume, [0,100]
     * @param speed          playback speed
     * @param extraMusic     是否是额外音效
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    public Music addMusic(String musicPath, float audioTrimStart,
                          float audioTrimEnd, float timelineStart, float timelineEnd,
                          int mixWithVideo, float speed, boolean extraMusic)
            throws InvalidArgumentException {
        // All four times are given explicitly; the filter is the normal one with strength 0.
        return createAndAddMusic(musicPath, audioTrimStart, audioTrimEnd,
                timelineStart, timelineEnd, mixWithVideo, speed,
                MusicFilterType.MUSIC_FILTER_NORMAL, 0.0f, extraMusic);
    }

    /**
     * Sets the background music (original music extracted from videoclip is not
     * included)
     *
     * @param musicPath        the path of music
     * @param audioTrimStar    the start-pos in musictrack
     * @param audioTrimEnd     trims the end pos of the audio
     * @param timelineStart    the start position in the timeline
     * @param timelineEnd      timeline end position
     * @param mixWithVideo     the percentage of the background music volume, [0,100]
     * @param effectType       音效类型
     * @param sonicValue       音效强度
     * @param isExtra          是否是额外音效
     * @return 返回Music对象.
     * @throws InvalidArgumentException If adding empty music, an InvalidArgumentException will be
     *                                  thrown.
     */
    private Music createAndAddMusic(String musicPath,
                                    float audioTrimStar, float audioTrimEnd, float timelineStart,
                                    float timelineEnd, int mixWithVideo,
                                    float speed, MusicFilterType effectType, float sonicValue,
                                    boolean isExtra) throws InvalidArgumentException {
        // Builds a Music from the arguments and registers it through addMusic(Music, boolean). The
        // Music is returned even when addMusic drops it for an invalid timeline, because that case
        // only logs.
        Music music = createMusic(musicPath);
        music.setTimeRange(audioTrimStar, audioTrimEnd);
        music.setTimelineRange(timelineStart, timelineEnd);
        music.setMixFactor(mixWithVideo);
        music.setSpeed(speed);
        music.setMusicFilter(effectType, sonicValue);
        addMusic(music, isExtra);
        return music;
    }

    /**
     * @param music
     * @return
     * @throws InvalidArgumentException
     */
    public VirtualVideo addMusic(Music music) throws InvalidArgumentException {
        return addMusic(music, false);
    }

    /**
     * Add background music.
     *
     * @param music create a music object {@link Music#Music(String)}
     * @return this object
     * @throws InvalidArgumentException If we tried to add the wrong music,its a InvalidArgumentExcetion will be throw;
     */
    public VirtualVideo addMusic(Music music, boolean extraMusic)
            throws InvalidArgumentException {
        // A null music throws at once; a path the core can't open as audio throws just below.
        if (music == null)
            throw new InvalidArgumentException("null music object.");
        // The core chooses the object type from the file. Anything other than an AudioObject, or
        // no object at all, is rejected.
        M object = EnhanceVideoEditor.createMediaObject((Context) null,
                music.getMusicPath(), true);
        if (object == null || !(object instanceof AudioObject)) {
            throw new InvalidArgumentException("Add invalid music..");
        }
        AudioObject audio = (AudioObject) object;
        // Music keeps its times in seconds, while the core object takes milliseconds.
        audio.setTimeRange(MiscUtils.s2ms(music.getTrimStart()),
                MiscUtils.s2ms(music.getTrimEnd()));
        audio.setTimelineRange(MiscUtils.s2ms(music.getTimelineStart()),
                MiscUtils.s2ms(music.getTimelineEnd()));
        // A timeline that ends at or before its start is dropped without an exception, except
        // 0..0, which means no explicit timeline. Example: 5 s to 3 s becomes 5000..3000, which is
        // logged and recycled, and the method returns without adding anything.
        if (audio.getTimelineFrom() >= audio.getTimelineTo()) {
            if (!(audio.getTimelineTo() == audio.getTimelineFrom() && audio
                    .getTimelineFrom() == 0)) {
                Log.e("VirtualVideo",
                        "addMusic invalid timeline: " + audio.getTimelineFrom()
                                + "," + audio.getTimelineTo());
                audio.recycle();
                return this;
            }
        }

        audio.setMixFactor(music.getMixFactor());
        audio.setSpeed(music.getSpeed());
        audio.setFadeInOut(MiscUtils.s2ms(music.getFadeIn()),
                MiscUtils.s2ms(music.getFadeOut()));
        // Only the custom type carries explicit strength, echo and reverb parameters. Other types
        // pass null and select the filter by the enum's ordinal.
        if (music.getMusicFilter() != null) {
            AudioObject.AudioEffectParams params = null;
            if (music.getMusicFilter() == MusicFilterType.MUSIC_FILTER_CUSTOM) {
                params = MediaObjectConverter.buildAudioEffectParams(
                        music.getFilterStrength(), music.getEchoParam(),
                        music.getReverbParam());
            }
            audio.setAudioFilterType(music.getMusicFilter().ordinal(), params);
        }

        // The Music keeps its core object so later changes can reach it. musicList receives every
        // accepted music, whichever audio list it joins.
        music.setAudioObject(audio);
        if (extraMusic)
            extraAudios.add(audio);
        else
            musicAudios.add(audio);
        musicList.add(music);
        return this;
    }

    /**
     * add a new scene
     * <p/>
     * The image objects bound to the scene's media are released.
     */
    public synchronized VirtualVideo addScene(Scene scene) {
        // Bound image objects of the scene's media are cleared so a later build creates fresh
        // ones.
        scenes.add(scene);
        List<MediaObject> list = scene.getAllMedia();
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                list.get(i).cleanBindedImageObjectInternal();
            }
        }
        return this;
    }

    /**
     * add background media (image and video)
     */
    public synchronized VirtualVideo addBackgroundMedia(MediaObject bgMedia) {
        backgroundMedia.add(bgMedia);
        return this;
    }

    /**
     * add subtitles
     *
     * @param obj The specified subtitle object
     */
    public VirtualVideo addSubtitle(CaptionLiteObject obj) {
        // Subtitles without a path are skipped with a warning; a null object throws.
        if (!TextUtils.isEmpty(obj.getPath())) {
            if (obj.isAppliedByMask()) {
                maskedSubtitles.add(obj);
            } else {
                subtitles.add(obj);
            }
        } else {
            Log.w("VirtualVideo", "Add subtitle failed,path not exists.");
        }
        return this;
    }

    /**
     * Add subtitles (more rich caption editing interface)
     */
    public VirtualVideo addCaption(CaptionObject obj) {
        captions.add(obj);
        return this;
    }

    /**
     * 添加水印
     *
     * @see #setWatermark(Watermark)
     */
    @Deprecated
    public VirtualVideo addWatermark(Watermark watermark) {
        return setWatermark(watermark);
    }

    /**
     * By default, there is only one watermark in the video. Only the last time
     * you set up overrides the previous one.
     */
    public VirtualVideo setWatermark(Watermark watermark) {
        // doExport uses the builder when one is set, so setting a Watermark here doesn't replace a
        // builder that was already given.
        this.watermark = watermark;
        return this;
    }


    /**
     * Set the watermark by a builder
     *
     * @param builder
     */
    public VirtualVideo setWatermark(WatermarkBuilder builder) {
        this.watermarkBuilder = builder;
        return this;
    }

    public VirtualVideo setTrailer(Trailer trailer) {
        this.trailer = trailer;
        return this;
    }

    /**
     * add a dewatermark object
     *
     * @param watermarkObject
     */
    public VirtualVideo addDewatermark(DewatermarkObject watermarkObject) {
        dewatermarks.add(watermarkObject);
        return this;
    }

    /**
     * The user-drawn object
     * <p/>
     * draw layer
     *
     * @param customDrawObject
     */
    public void addCustomDraw(CustomDrawObject customDrawObject) {
        // Null is ignored, and the object's canvas binding is cleared before it is stored.
        if (customDrawObject != null) {
            customDrawObject.bindCanvasObjectInternal((CanvasObject) null, null);
            customDraws.add(customDrawObject);
        }
    }

    /**
     * @param type The type of effect
     * @param start
     * @param end
     * @param params
     * @return
     * @throws InvalidArgumentException
     * @see #addEffect(EffectInfo)
     */
    public VirtualVideo addEffect(EffectType type, float start, float end,
                                  Object... params) throws InvalidArgumentException {
        // A null type is ignored. The config gets id -1 and is stored both in effectList and in
        // the per-type list, so clearEffect(EffectType) can remove it later.
        if (type != null) {
            EffectConfig config = new EffectConfig(-1, type, start, end,
                    params);
            effectList.add(config);
            List<EffectConfig> eList = null;
            if (effectsByType.containsKey(type)) {
                eList = effectsByType.get(type);
            } else {
                eList = new ArrayList<EffectConfig>();
            }
            eList.add(config);
            effectsByType.put(type, eList);

        }
        return this;
    }

    /**
     * Key for effectsById: the filter id, or the ordinal of the effect type when the filter id is
     * -1.
     */
    private Integer effectKey(EffectInfo info) {
        return info.getFilterId() == -1 ? info.getEffectType().ordinal() : info
                .getFilterId();
    }

    /**
     * 添加特效
     *
     * @param effectInfo
     * @return
     * @throws InvalidArgumentException
     */
    public VirtualVideo addEffect(EffectInfo effectInfo)
            throws InvalidArgumentException {
        // Nothing is added when there is neither a filter id nor an effect type to key the config
        // by.
        if (effectInfo == null
                || (effectInfo.getFilterId() == -1 && effectInfo.getEffectType() == null)) {
            return this;
        }
        int key = effectKey(effectInfo);
        EffectConfig config = new EffectConfig(effectInfo);
        effectList.add(config);
        List<EffectConfig> eList = null;
        if (effectsById.containsKey(key)) {
            eList = effectsById.get(key);
        } else {
            eList = new ArrayList<EffectConfig>();
        }
        eList.add(config);
        effectsById.put(key, eList);
        return this;
    }

    /**
     * clear EffectType
     *
     * @param type
     * @return
     */
    public VirtualVideo clearEffect(EffectType type) {
        // Removes each of the type's configs from effectList and empties the per-type list,
        // leaving its key in the map. Animation effects already built stay in place until the next
        // build or updateEffects.
        if (effectsByType.containsKey(type)) {
            List<EffectConfig> eList = effectsByType.get(type);
            if (eList != null) {
                for (EffectConfig config : eList) {
                    effectList.remove(config);
                }
                eList.clear();
            }
        }
        return this;
    }

    /**
     * 根据特效ID清空
     *
     * @param effectInfo
     * @return
     */
    public VirtualVideo clearEffect(EffectInfo effectInfo) {
        Integer key = effectKey(effectInfo);
        if (effectsById.containsKey(key)) {
            List<EffectConfig> list = effectsById.get(key);
            if (list != null) {
                for (EffectConfig config : list) {
                    effectList.remove(config);
                }
                list.clear();
            }
        }
        return this;
    }

    /**
     * Drops all effect configs and animation objects from the lists without recycling them;
     * clearEffects recycles the built animations first when a view is given.
     */
    private VirtualVideo clearEffectState() {
        animationEffects.clear();
        effectsByType.clear();
        effectsById.clear();
        effectList.clear();
        return this;
    }

    /**
     * Clear all effects
     */
    public VirtualVideo clearEffects(VirtualVideoView vvv) {
        // Built animation effects are removed from the view and recycled only when a view is
        // given; the view is refreshed once at the end.
        if (vvv != null && animationEffects.size() > 0) {
            for (AnimationEffects ae : animationEffects) {
                vvv.removeMedia(ae, false);
                ae.recycle();
            }
            vvv.refresh();
        }
        clearEffectState();
        return this;
    }

    /**
     * clear Music
     *
     * @return
     */
    public VirtualVideo clearMusic() {
        // Empties both audio lists, so the next build or updateMusic carries no music.
        extraAudios.clear();
        musicAudios.clear();
        return this;
    }


    /**
     * Use the filter without setting parameters
     *
     * @param type The filter type
     * @return
     */
    public boolean changeFilter(int type) {
        // Type 0 selects single-filter mode. An invalid argument is printed and turned into a
        // false return.
        ArrayList<VisualFilterConfig> list = new ArrayList<VisualFilterConfig>();
        boolean multi = (type != 0);
        VisualFilterConfig c = new VisualFilterConfig(type);
        list.add(c);
        try {
            applyFilters(list, multi);
            return true;
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> configs)
            throws InvalidArgumentException {
        applyFilters(configs, true);
    }

    /**
     * Replaces filterConfigs with the given configs and sets multiFilter: false for an empty or
     * null list, true for two or more, otherwise the given flag. Example: a single config with id
     * 0 from changeFilter(int) gives false.
     */
    private void applyFilters(List<VisualFilterConfig> configs, boolean multi)
            throws InvalidArgumentException {
        if (filterConfigs == null) {
            filterConfigs = new ArrayList<VisualFilterConfig>();
        } else {
            filterConfigs.clear();
        }
        multiFilter = multi;
        if (configs == null || configs.size() == 0)
            multiFilter = false;
        else if (configs != null && configs.size() > 1)
            multiFilter = true;
        for (int i = 0; configs != null && i < configs.size(); i++) {
            filterConfigs.add(configs.get(i));
        }

        // Scenes are updated only for a non-empty list. The MV and the custom-draw layer are
        // handled in every case, and with an empty list their filter setup is just finished.
        if (configs != null && configs.size() > 0) {
            for (int i = 0, length = scenes.size(); i < length; i++) {
                scenes.get(i).changeFilterList(filterConfigs);
            }
        }
        applyFiltersToMv();
        applyFiltersToOther();
    }

    @Override
    public void changeFilter(int effectId, float... params)
            throws InvalidArgumentException {
        // Same flow as changeFilter(VisualFilterConfig); an invalid argument is printed and
        // rethrown.
        VisualFilterConfig v = new VisualFilterConfig(effectId, params);
        ArrayList<VisualFilterConfig> list = new ArrayList<VisualFilterConfig>();
        list.add(v);
        try {
            applyFilters(list, v.getId() != 0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig config)
            throws InvalidArgumentException {
        ArrayList<VisualFilterConfig> list = new ArrayList<VisualFilterConfig>();
        list.add(config);
        try {
            applyFilters(list, config.getId() != 0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Get a list of currently used filters
     *
     * @return
     */
    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Returns the live list; changing it affects the next build.
        return filterConfigs;
    }

    /**
     * @param b
     */
    public void removeMVMusic(boolean b) {
        // Passed to the MV's media lists in applyMv; when true, the MV's music is left out.
        mvMusicRemoved = b;
    }

    /**
     * set up MV
     *
     * @param mvLocalId mv id
     */
    public void setMV(int mvLocalId) {
        // Clears MV effects. With id 0 there is no MV, and applyMv then builds its content from
        // the addMVEffect items.
        mvId = mvLocalId;
        mvEffects.clear();
    }

    public int getCurrentMVId() {
        return mvId;
    }

    /**
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    @Deprecated
    public VirtualVideo build(Context context) throws InvalidStateException {
        // Builds the preview editor with a black background and without snapshot mode.
        return buildInternal(context, false, Color.BLACK);
    }

    @SuppressWarnings("javadoc")
    public void setPreviewAspectRatio(float ratio) {
        previewAspectRatio = ratio;
    }

    /**
     * put all medias to editor core
     */
    private synchronized VirtualVideo buildInternal(Context context,
                                                    boolean snapshotMode, int bkColor) throws InvalidStateException {
        // Throws if RdVECore isn't ready; an existing preview editor is reset and reused.
        if (!RdVECore.isInitialized()) {
            Log.e(" ", "RdVECore  not be initialized.................");
            throw new InvalidStateException("RdVECore  not be initialized.");
        }
        if (previewEditor == null) {
            previewEditor = new EnhanceVideoEditor(context);
        } else {
            previewEditor.reset();
        }

        // Zeroed so fillEditor computes the output size from scratch.
        outputSize.set(0, 0);
        // One-element array so the callback can set the flag that the waiting thread reads. Only
        // snapshot mode waits for the MV.
        final boolean[] mvLoaded = new boolean[1];
        // wait until the MV has been loaded asynchronously
        if (snapshotMode
                && !aeHelper.loadMv(context, mvId, this.scenes,
                new AEFragmentApplier.LoadCallback() {

                    @Override
                    public void onLoaded(AEFragmentConfig mv) {
                        if (mv != null) {
                            mv.setUseAllScene(true);
                            addAEFragmentInternal(mv, 0, 0, true);
                        }
                        synchronized (exportLock) {
                            mvLoaded[0] = true;
                            exportLock.notifyAll();
                        }
                    }
                })) {
            // Reached when loadMv returned false: the thread blocks on exportLock until the
            // callback has added the MV and set the flag. An interrupt ends the wait, and the
            // build then continues, possibly without the MV.
            synchronized (exportLock) {
                try {
                    while (!mvLoaded[0]) {
                        exportLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // When an AE fragment exists, the first one's width over height replaces the preview
        // aspect ratio; for example, 720 by 1280 gives 0.5625.
        if (aeFragments.iterator().hasNext()) {
            AEFragmentTrack track = aeFragments.iterator().next();
            float width = track.getFragmentInfo().getWidth();
            float height = track.getFragmentInfo().getHeight();
            previewAspectRatio = width / height;
        }
        fillEditor(previewEditor, previewAspectRatio, false, false);
        boolean exMode = snapshotMode;
        // Any combination-mode scene switches the editor to the extended snapshot mode, even
        // outside snapshot mode.
        if (!snapshotMode) {
            for (Scene scene : scenes) {
                if (scene.getPermutationMode() == PermutationMode.COMBINATION_MODE) {
                    exMode = true;
                    break;
                }
            }
        }
        previewEditor.setSnapshotExMode(exMode);
        // The aspect ratio comes from the output size that fillEditor computed, not from
        // previewAspectRatio.
        previewEditor.prepare(true,
                (float) outputSize.width / (float) outputSize.height, false,
                false, false, bkColor);
        return this;
    }

    /**
     * Get a snapshot of the project.
     *
     * @param context    The context
     * @param position   snapshot's position
     * @param dstBitmap  dest snapshot
     * @param exactFrame If true, then the snapshot obtained is accurate snapshot of the specific
     *                   frame; otherwise, it is the start and end of the key frame, which are
     *                   faster to acquire.
     * @param bkColor    Set the background color for the snapshot.
     * @return true get snapshot success;
     */
    public synchronized boolean getSnapshot(Context context, float position,
                                            Bitmap dstBitmap, boolean exactFrame, int bkColor) {

        // Snapshots block, so a call on the main thread is refused with
        // SnapshotOnMainThreadException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w("VirtualVideo", "Snapshot on main thread.");
            throw new SnapshotOnMainThreadException(
                    "Snapshot on main thread.");
        }
        // The preview editor is built only on the first call, and later calls reuse it as it is
        // until reset clears it. exactFrame doubles as snapshot mode, so only exact-frame
        // snapshots wait for an MV to load.
        if (previewEditor == null) {
            if (context != null) {
                try {
                    buildInternal(context, exactFrame, bkColor);
                } catch (InvalidStateException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.w("VirtualVideo", "Context is null while snapshot`s not built.");
                return false;
            }
        }
        // Position is converted from seconds to milliseconds.
        int time = MiscUtils.s2ms(position);
        return previewEditor.getSnapshot(time, dstBitmap, exactFrame);
    }

    /**
     * Create a copy of this project
     */
    @Override
    public VirtualVideo clone() {
        // Deep-copies scenes, captions, subtitles, masked subtitles, dewatermarks, effect configs,
        // background media and custom draws, and copies the MV id. Music, watermark, trailer,
        // filters and AE fragments are not carried over, and the copy's effect indexes by type and
        // by id start empty.
        VirtualVideo dest = new VirtualVideo();
        // timeline
        {
            int length = scenes.size();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    Scene scene = scenes.get(i);
                    dest.scenes.add(scene.clone());
                }
            }

            int size = captions.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    CaptionObject c = (captions.get(i)).clone();
                    dest.captions.add(c);
                }
            }
            int sise = subtitles.size();
            if (sise > 0) {
                for (int i = 0; i < sise; i++) {
                    CaptionLiteObject cl = (subtitles.get(i)).clone();
                    dest.subtitles.add(cl);
                }
            }

            sise = maskedSubtitles.size();
            if (sise > 0) {
                for (int i = 0; i < sise; i++) {
                    CaptionLiteObject c = (maskedSubtitles.get(i)).clone();
                    dest.maskedSubtitles.add(c);
                }
            }
            sise = dewatermarks.size();
            if (sise > 0) {
                for (int i = 0; i < sise; i++) {
                    DewatermarkObject cl = (dewatermarks.get(i)).clone();
                    dest.dewatermarks.add(cl);
                }
            }

            sise = effectList.size();
            if (sise > 0) {
                for (int i = 0; i < sise; i++) {
                    EffectConfig c = (effectList.get(i)).clone();
                    dest.effectList.add(c);
                }
            }

            length = backgroundMedia.size();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    dest.backgroundMedia.add((backgroundMedia.get(i)).clone());
                }
            }
        }
        dest.setMV(mvId);

        int size = customDraws.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                CustomDrawObject c = customDraws.get(i).clone();
                // A custom draw whose clone is null is left out of the copy.
                if (c != null)
                    dest.customDraws.add(c);
            }
        }
        return dest;
    }

    /**
     * Get a snapshot of the project，without specifying a background color!
     *
     * @param context    The context
     * @param position   snapshot's position
     * @param dstBitmap  dest snapshot
     * @param exactFrame If true, then the snapshot obtained is accurate snapshot of the specific
     *                   frame; otherwise, it is the start and end of the key frame, which are
     *                   faster to acquire.
     * @return true get snapshot success;
     */
    public synchronized boolean getSnapshot(Context context, float position,
                                            Bitmap dstBitmap, boolean exactFrame) {
        return getSnapshot(context, position, dstBitmap, exactFrame, Color.BLACK);
    }

    /**
     * @see #getSnapshot(Context, float, Bitmap)
     */
    @Deprecated
    public boolean getSnapshot(float position, Bitmap dstBitmap) {
        // With a null context this works only after the preview editor has been built.
        return getSnapshot((Context) null, position, dstBitmap);
    }

    /**
     * Get a snapshot of the project at the given position
     *
     * @param context   The context
     * @param position  snapshot's position
     * @param dstBitmap dest snapshot
     * @return true get snapshot success;
     */
    public boolean getSnapshot(Context context, float position, Bitmap dstBitmap) {
        return getSnapshot(context, position, dstBitmap, false);
    }

    /**
     * @param videoPath Screenshots of specified position for Video files that have not yet
     *                  been built.
     * @param position  snapshot's position
     * @param dstBitmap snapshot
     * @return true get snapshot success;
     * @see #getSnapShot(String, float, Bitmap, boolean)
     */
    public static boolean getSnapShot(String videoPath, float position,
                                      Bitmap dstBitmap) {
        return getSnapShot(videoPath, position, dstBitmap, false);
    }

    /**
     * Get a snapshot of a video file
     *
     * @param videoPath  snapshot filepath
     * @param position   snapshot's position
     * @param dstBitmap  dest snapshot
     * @param exactFrame If true, then the snapshot obtained is accurate snapshot of the specific
     *                   frame; otherwise, it is the start and end of the key frame, which are
     *                   faster to acquire.
     * @return true get snapshot success;
     */
    public static boolean getSnapShot(String videoPath, float position,
                                      Bitmap dstBitmap, boolean exactFrame) {
        // Seconds are truncated to whole milliseconds, so 1.2345 s becomes 1234 ms.
        return EnhanceVideoEditor.getSnapshot(videoPath, dstBitmap,
                (int) (position * 1000f), exactFrame);
    }

    /**
     * The specified video file location,and the cover size obtained by setting
     * the width and height,is saved in the specified location
     *
     * @param videoPath   The video path
     * @param coverPath   The snapshot path
     * @param position    snapshot's position
     * @param w           captrue's width
     * @param h           captrue's height
     * @return true-This operation was successful.
     */
    public static boolean getSnapShot(String videoPath, String coverPath,
                                      float position, int w, int h) {
        // Empty paths give false. A width or height of zero or less is replaced by the video's own
        // size, and a negative position by 0.1 s.
        if (videoPath == null || videoPath.isEmpty() || coverPath == null
                || coverPath.isEmpty())
            return false;
        if (w <= 0 || h <= 0) {
            VideoEncodeConfig codec = new VideoEncodeConfig();
            EnhanceVideoEditor.getMediaInfo(videoPath, codec, (AudioEncodeConfig) null);
            w = codec.getVideoWidth();
            h = codec.getVideoHeight();
        }
        if (position < 0)
            position = 0.1f;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Saved as PNG only when the cover's extension is exactly "png", otherwise through the
        // other branch at quality 80. An IOException returns false; any other exception is printed
        // and ends in false as well.
        if (EnhanceVideoEditor.getSnapshot(videoPath, bitmap, (int) (position * 1000f),
                false)) {
            try {
                BitmapUtils.saveBitmapToFile(bitmap,
                        "png".equals(getExtension(coverPath)), 80, coverPath);
                return true;
            } catch (IOException e) {
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * @param videoPath The video path
     * @param codec     Property
     * @return The duration of this media
     */
    public static float getMediaInfo(final String videoPath,
                                     final VideoConfig codec) {
        return getMediaInfo(videoPath, codec, false);
    }

    /**
     * Gets the video attributes for a given video file.
     *
     * @param videoPath    specifies the file path
     * @param codec        Used to accept returned properties. If you do not need to return the
     *                     relevant properties, you can leave it set to null.
     * @param isReturnInMs This parameter is used to indicate whether the incoming codec properties
     *                     need to be milliseconds.
     * @return The duration of this media
     */
    public static float getMediaInfo(final String videoPath,
                                     final VideoConfig codec, final boolean isReturnInMs) {
        return MediaHelper.getMediaDuration(videoPath, codec, isReturnInMs);
    }

    /**
     * Get the preview video size
     *
     * @param scenes
     * @param aspect
     * @param outSize
     * @return
     */
    public static float getMediaObjectOutSize(List<Scene> scenes,
                                              float aspect, Size outSize) {
        // Without hardware alignment or square sizing.
        return getMediaObjectOutSize(scenes, aspect, outSize,
                false, false);
    }

    /**
     * 获取 导出预览视频大小
     *
     * @param ratio 输出编码宽高比例
     * @param size  output size
     * @return
     * @see #getMediaObjectOutSize(List, float, Size, boolean, boolean)
     */
    public float getMediaObjectOutSize(float ratio, Size size) {
        // Returns 0 and leaves size untouched when there are no scenes.
        return (scenes == null || scenes.size() <= 0) ? 0 : getMediaObjectOutSize(
                scenes, ratio, size, false, false);
    }

    /**
     * 获取 导出预览视频大小
     *
     * @param hwEncoderEnabled 硬件编码
     * @param calcSquare       是否计算方形预览
     * @return
     */
    public static float getMediaObjectOutSize(List<Scene> scenes,
                                              float ratio, Size size, boolean hwEncoderEnabled, boolean calcSquare) {
        // The larger edge of size bounds the result, or 640 when size is empty; from 3840 up the
        // square calculation is forced on. Example: a 0x0 size gives a bound of 640. The callers
        // read the computed dimensions back from size.
        List<AspectRatioProvider> list = new ArrayList<AspectRatioProvider>(scenes);
        int max = size.max() > 0 ? size.max() : 640; // 不大于0用640
        return EnhanceVideoEditor.getMediaObjectOutSize(list, size, ratio,
                max, hwEncoderEnabled, max >= 3840 ? true : calcSquare);
    }

    /**
     * save video
     *
     * @param context     The context
     * @param destPath    full file path
     * @param videoConfig codec configs
     * @param l           save video callback
     */
    public VirtualVideo export(final Context context, final String destPath,
                               final VideoConfig videoConfig, final ExportListener l) {
        // Without an initialized core the listener gets WHAT_EDITOR_NO_INITIALIZED and nothing
        // else runs.
        if (!RdVECore.isInitialized()) {
            Log.e("#DEBUG", "RdVECore not be initialized.................");
            if (l != null)
                l.onExportEnd(WHAT_EDITOR_NO_INITIALIZED);
            return this;
        }
        // An object bound to a preview view can't be exported; a separate instance, for example
        // from clone, is needed.
        if (playbackActive)
            throw new IllegalArgumentException(
                    "Current object using for playback,Please create new one!");
        if (exportEditor == null) {
            exportEditor = new EnhanceVideoEditor(context);
        }
        // The export check runs before the editor is reset and filled.
        RdAuth.checkExport();
        exportEditor.reset();
        // When loadMv returns true the export starts at once. Otherwise the callback first adds
        // the loaded MV as the single MV fragment and then starts it.
        if (aeHelper.loadMv(context, mvId, scenes,
                new AEFragmentApplier.LoadCallback() {
                    @Override
                    public void onLoaded(AEFragmentConfig mv) {
                        if (mv != null) {
                            mv.setUseAllScene(true);
                            addAEFragmentInternal(mv, 0, 0, true);
                        }
                        doExport(destPath, videoConfig, l);
                    }
                })) {
            doExport(destPath, videoConfig, l);
        }
        return this;
    }

    /**
     * @param vvv
     * @param callBack
     * @throws InvalidArgumentException
     */
    public void asyncGetPreviewSize(final VirtualVideoView vvv,
                                    final PreviewSizeCallBack callBack) throws InvalidArgumentException {
        // Throws for a missing view or callback, or a project without scenes.
        if (vvv == null || callBack == null || scenes == null
                || scenes.size() == 0)
            throw new InvalidArgumentException(
                    "asyncGetPreviewSize, param is null");
        if (mvId != 0) {
            if (aeHelper.loadMv(vvv.getContext(), mvId, scenes,
                    new AEFragmentApplier.LoadCallback() {
                        @Override
                        public void onLoaded(AEFragmentConfig mv) {
                            // A loaded MV supplies its aspect ratio; without an MV, 0 is used.
                            float aspect = mv != null ? mv
                                    .getAspectRatio() : 0;
                            // Get the output parameters
                            Size previewSize = new Size(0, 0);
                            // Width set to the view's maximum and height 0; getMediaObjectOutSize
                            // fills in the computed size before it reaches the callback.
                            previewSize.set(vvv.getPreviewMaxWH(), 0);
                            getMediaObjectOutSize(scenes, aspect, previewSize);
                            callBack.onPreivewSize(previewSize);
                        }
                    })) {
                // Get the output parameters
                Size previewSize = new Size(0, 0);
                previewSize.set(vvv.getPreviewMaxWH(), 0);
                getMediaObjectOutSize(scenes, 0, previewSize);
                callBack.onPreivewSize(previewSize);
            }
        } else {
            // Get the output parameters
            Size previewSize = new Size(0, 0);
            previewSize.set(vvv.getPreviewMaxWH(), 0);
            getMediaObjectOutSize(scenes, 0, previewSize);
            callBack.onPreivewSize(previewSize);
        }
    }

    /**
     * @param destPath
     * @param videoConfig
     * @param listener
     */
    private void doExport(String destPath, VideoConfig videoConfig,
                          final ExportListener listener) {
        // Square sizing applies only when no aspect ratio is given (0) and the config asks for it.
        boolean calcSquare = videoConfig.getAspectRatio() == 0 && videoConfig.isCalcSquareSize();

        // Get the output parameters
        outputSize.set(videoConfig.getVideoWidth(),
                videoConfig.getVideoHeight());
        exportEditor.setAudioNsLevel(audioNsLevel);
        hwEncoderEnabled = videoConfig.isEnableHWEncoder();
        lastAspectRatio = videoConfig.getAspectRatio();
        // outputSize was seeded from the requested width and height; fillEditor recalculates it
        // from the scenes, aspect ratio and encoder flag.
        fillEditor(exportEditor, videoConfig.getAspectRatio(), calcSquare,
                hwEncoderEnabled);

        // The caller's VideoConfig now holds the size actually used.
        videoConfig.setVideoSize(outputSize.getWidth(), outputSize.getHeight());
        // A watermark builder wins over a plain watermark. Its view is first rendered to a PNG at
        // the builder's path, which then serves as the watermark image.
        if (watermarkBuilder != null) {

            MediaHelper.saveViewAsPng(watermarkBuilder.getView(),
                    watermarkBuilder.getPath()

            );
            Watermark watermark_ = new Watermark(watermarkBuilder.getPath());
            watermark_.setShowRect(watermarkBuilder.getShowRect());
            applyWatermark(watermark_, exportEditor);
        } else if (watermark != null) {
            applyWatermark(watermark, exportEditor);
        }
        // The trailer is added after the editor is filled, on negative timeline ranges.
        if (trailer != null) {
            applyTrailer(exportEditor);
        }

        VideoEncodeConfig videoEncodeConfig = videoConfig
                .getVideoConfiguration();


        // Checked after the editor is filled, so an empty path throws only once the media are set
        // up.
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("Export filepath is null.");
        }
        // Creates missing parent folders of the target path.
        File parentFile = new File(destPath).getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        // ExportClipBuilder may return a ready clip for the whole project. When that clip's path
        // is absolute, the file is copied to destPath instead of being encoded again.
        MediaObject copy = ExportClipBuilder.build(
                videoConfig.getAspectRatio(),
                videoConfig.getVideoWidth(), mvId, multiFilter,
                musicList, watermarkBuilder,
                trailer, scenes, exportDuration, subtitles,
                maskedSubtitles, captions, dewatermarks, mvEffects,
                animationEffects, effectList, aeFragments,
                customDraws);
        Log.i("VirtualVideo", "doExport :" + destPath + ">> " + copy);
        //copy file
        if (copy != null && copy.getMediaPath().startsWith("/")) {
            listener.onExportStart();
            FileUtils.AsyncCopyFile(new File(copy.getMediaPath()),
                    new File(destPath), new FileUtils.IExport2() {

                        @Override
                        public boolean onProgress(int progress, int max) {
                            // Below max, a false from onExporting ends with RESULT_EXPORT_CANCEL,
                            // and a failed RdAuth check ends with RESULT_APPVERIFY_ERROR, both
                            // after releasing the editor. Reaching max ends with RESULT_SUCCESS.
                            if (progress < max) {
                                if (!listener.onExporting(progress, max)) {
                                    releaseExportEditor();
                                    listener.onExportEnd(RESULT_EXPORT_CANCEL);
                                    return true;
                                }
                                if (!RdAuth.exportEnable()) {
                                    releaseExportEditor();
                                    Log.e("VirtualVideo", "onProgress: executeEx:" + RdAuth.exportFailedMsg());
                                    listener.onExportEnd(RESULT_APPVERIFY_ERROR);
                                    return true;
                                }
                            } else {
                                releaseExportEditor();
                                listener.onExportEnd(RESULT_SUCCESS);
                            }
                            return false;
                        }

                        @Override
                        public void onError() {
                            // A copy error is reported as a cancel.
                            releaseExportEditor();
                            listener.onExportEnd(RESULT_EXPORT_CANCEL);
                        }
                    });

        } else {
            saveWithEditor(destPath, videoConfig, videoEncodeConfig, listener);
        }
    }


    private void saveWithEditor(String destPath, VideoConfig videoConfig,
                                VideoEncodeConfig videoEncodeConfig, final ExportListener listener) {
        // Bridges the core save callbacks to the ExportListener.
        EnhanceVideoEditor.SaveListener saveListener = new EnhanceVideoEditor.SaveListener() {

            // Once set, further progress reports are no longer forwarded to the listener.
            private boolean isCancel;

            @Override
            public void onSaveStart(EnhanceVideoEditor editor) {
                listener.onExportStart();
            }

            @Override
            public void onSaving(EnhanceVideoEditor editor, int progress, int max) {
                if (isCancel)
                    return;
                // Both a cancel from the listener and a failed RdAuth check go through cancelSave;
                // the final code then arrives through onSavePost.
                if (!listener.onExporting(progress, max)) {
                    isCancel = true;
                    exportEditor.cancelSave();
                }
                if (!RdAuth.exportEnable()) {
                    isCancel = true;
                    exportEditor.cancelSave();
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor editor, int result) {
                // The editor is released before the result is reported, and a failed RdAuth check
                // replaces the core result with RESULT_APPVERIFY_ERROR.
                releaseExportEditor();
                if (RdAuth.exportEnable()) {
                    listener.onExportEnd(result);
                } else {
                    Log.e("VirtualVideo", "onSavePost: " + RdAuth.exportFailedMsg());
                    listener.onExportEnd(RESULT_APPVERIFY_ERROR);
                }
            }
        };

        int ret = exportEditor.save(destPath,
                videoConfig.getVideoDescription(),
                videoEncodeConfig,
                videoConfig.getAudioConfiguration(),
                false,
                saveListener);

        // A negative return means the save did not start, so the listener hears about it at once.
        if (ret < RESULT_SUCCESS) {
            listener.onExportEnd(ret);
        }
    }

    private void releaseExportEditor() {
        // Nulled so the next export creates a fresh editor.
        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
    }

    /**
     * @param context
     * @param destPath
     * @param videoConfig
     * @param l
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    @Deprecated
    public void save(final Context context, final String destPath,
                     final VideoConfig videoConfig, final ExportListener l) {
        export(context, destPath, videoConfig, l);
    }

    /**
     * 取消保存
     *
     * @see #cancelExport()
     */
    @Deprecated
    public void cancelSave() {
        cancelExport();
    }

    /**
     * 取消导出
     */
    public VirtualVideo cancelExport() {
        // Does nothing when no export editor exists; a running export reports its outcome through
        // onSavePost.
        if (exportEditor != null) {
            exportEditor.cancelSave();
        }
        return this;
    }

    private void applyWatermark(Watermark watermark, EnhanceVideoEditor editor) {
        // Returns silently for an empty path or a file that doesn't exist.
        if (watermark.getPath() == null
                || TextUtils.isEmpty(watermark.getPath()))
            return;

        if (!FileUtils.isExist(editor.getContext(), watermark.getPath()))
            return;
        VideoEncodeConfig codec = new VideoEncodeConfig();
        int mWidth = 0;
        int mHeight = 0;
        String path = watermark.getPath();
        // Asset paths lose their scheme prefix and are decoded once, only to read their size.
        // Other paths are measured with the core's media info. If decoding fails, the size stays 0
        // by 0.
        if (path.startsWith("asset")) {
            path = path.replaceFirst("assets://", "");
            path = path.replaceFirst("asset://", "");
            try {
                InputStream is = editor.getContext().getAssets()
                        .open(path);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (bmp != null) {
                    mWidth = bmp.getWidth();
                    mHeight = bmp.getHeight();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            EnhanceVideoEditor.getMediaInfo(watermark.getPath(), codec, (AudioEncodeConfig) null);
            mWidth = codec.getVideoWidth();
            mHeight = codec.getVideoHeight();
        }

        RectF showRect = watermark.getShowRect();

        SEO smarkVisual = new SEO(watermark.getPath(), mWidth, mHeight);
        smarkVisual.setBlendEnabled(true);
        int x = 0, y = 0, w = mWidth, h = mHeight;
        Rect rect = new Rect();

        // In layout-rect mode showRect's fields are fractions of outputSize, and a width or height
        // of 0 derives that side from the image's own ratio. Example: output 720x1280, image
        // 200x100, showRect (0.1, 0.1, 0.3, 0.1) has height 0, so w = 0.2*720 = 144, h = 144/2 =
        // 72, x = 72 and y = (1280-72)*0.1 = 120.
        if (watermark.isUseLayoutRect()) {
            // 水印自身的宽高比
            float ratioBit = (float) mWidth / (float) mHeight;
            if (showRect != null) {
                x = (int) (showRect.left * outputSize.width);
                y = (int) (showRect.top * outputSize.height);
                // With width 0, x is placed within the free horizontal space instead of being left
                // times the output width.
                if (showRect.width() == 0) {
                    //width设置为0，再按照物理宽高比计算宽
                    h = (int) (showRect.height() * outputSize.height);
                    w = (int) (h * ratioBit);
                    x = (int) ((outputSize.width - w) * showRect.left);
                } else if (showRect.height() == 0) {
                    //height设置为0，再按照物理宽高比计算高
                    w = (int) (showRect.width() * outputSize.width);
                    h = (int) (w / ratioBit);
                    y = (int) ((outputSize.height - h) * showRect.top);
                } else {
                    w = (int) (showRect.width() * outputSize.width);
                    h = (int) (showRect.height() * outputSize.height);
                }
            }
            rect.set(x, y, x + w, y + h);
            smarkVisual.setLayoutMode(0);
        } else {
            // In the default mode right and bottom scale the image's own size, and left and top
            // place it within the free space. Example: output 720x1280, image 200x100, right and
            // bottom 0.5, left and top 1 give 100x50 at (620, 1230), the bottom-right corner.
            if (watermark.getShowMode() == Watermark.MODE_DEFAULT) {
                if (showRect != null) {
                    if (showRect.right > 0)
                        w = (int) (w * showRect.right);
                    if (showRect.bottom > 0)
                        h = (int) (h * showRect.bottom);
                    x = (int) ((outputSize.width - w) * showRect.left);
                    y = (int) ((outputSize.height - h) * showRect.top);
                }
                rect.set(x, y, x + w, y + h);
                smarkVisual.setLayoutMode(0);
            } else {
                // Custom modes take all four showRect edges as fractions of outputSize; without a
                // showRect, the image's own size at the origin is used. The show mode then picks
                // the layout mode passed to the core.
                if (showRect != null) {
                    x = (int) (showRect.left * outputSize.width);
                    y = (int) (showRect.top * outputSize.height);
                    rect.set(x, y, (int) (showRect.right * outputSize.width),
                            (int) (showRect.bottom * outputSize.height));
                } else {
                    rect.set(x, y, x + w, y + h);
                }
                if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_NONE) {
                    smarkVisual.setLayoutMode(0);
                } else if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_EXPANDING) {
                    smarkVisual.setLayoutMode(2);
                } else {
                    smarkVisual.setLayoutMode(1);
                }
            }
        }
        // The same rectangle is passed twice, together with the computed width and height.
        smarkVisual.setShowRectangle(rect, rect, w, h);

        smarkVisual.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // The watermark lasts at least until the end of the project, because its end is the later
        // of its own end time and getDuration().
        smarkVisual.setTimelineRange(
                (int) (watermark.getStartTime() * 1000),
                (int) (Math.max(watermark.getEndTime(), this.getDuration()) * 1000)
        );
        editor.addDataSource(smarkVisual);
    }

    /**
     * Adds a filter effect and a logo image, both on negative timeline ranges that end at 0.
     * Example: fade 0.5 s and trailer 2 s give an effect over -2500..0 with stages at 0..500 and
     * 500..2500, and a logo over -2000..0 that fades in over 500 ms.
     */
    private void applyTrailer(EditorCore ev) {
        if (!TextUtils.isEmpty(trailer.getPath())) {
            // The image object serves only to read the logo's width and height and is recycled
            // after the logo is added.
            ImageObject image = (ImageObject) EnhanceVideoEditor
                    .createMediaObject(trailer.getPath());

            int fadeDuration = (int) (trailer.getFadeDuration() * 1000f);
            int trailerDuration = (int) (trailer.getTrailerDuration() * 1000f);
            if (image != null) {
                try {
                    // The first stage, over the fade duration, gives each parameter two values;
                    // the second, over the trailer duration, gives each one value.
                    AnimationEffects ae = new AnimationEffects(
                            -(fadeDuration + trailerDuration), 0);
                    ae.addFilterType(
                            65548,
                            new VisualM.FilterParams()
                                    .put("default",
                                            0.0F, 0.2F)
                                    .put("brightness",
                                            1F, 0.45F).setTimelineRange(0,
                                            fadeDuration));
                    ae.addFilterType(
                            65548,
                            new VisualM.FilterParams()
                                    .put("default",
                                            0.2f)
                                    .put("brightness",
                                            0.45f)
                                    .setTimelineRange(fadeDuration,
                                            fadeDuration + trailerDuration));
                    ae.addFilterTypeFinished();
                    ev.addDataSource(ae);
                    SEO logo = new SEO(trailer.getPath(), image.getWidth(),
                            image.getHeight());
                    logo.setTimelineRange(0 - trailerDuration, 0);
                    logo.setBlendOneMode(true);
                    logo.setLayoutMode(1);
                    logo.setFadeInOut(fadeDuration, 0);
                    ev.addDataSource(logo);
                    image.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Release all resources
     */
    public synchronized void reset() {


        // Returns the object to the state of a new instance: flags and MV state first, then each
        // core object is recycled before its list is cleared. Captions are unbound from their
        // SEOs, both editors are released, and AE fragments are handed to aeHelper for release.
        lastAspectRatio = -1;
        previewAspectRatio = 0;
        playbackActive = false;

        mvMusicRemoved = false;
        mvId = 0;

        mvEffects.clear();

        // Core objects are recycled before their list drops the last reference to them.
        for (VideoObject vo : videoObjects)
            vo.recycle();
        videoObjects.clear();

        for (AudioObject au : extraAudios) {
            au.recycle();
        }
        extraAudios.clear();

        for (AudioObject au : musicAudios) {
            au.recycle();
        }
        musicAudios.clear();

        for (AnimationEffects ae : animationEffects)
            ae.recycle();
        animationEffects.clear();

        effectList.clear();

        for (AnimationEffects ae : dewatermarkEffects)
            ae.recycle();
        dewatermarkEffects.clear();

        // Music objects keep their settings but lose their core audio object, which was recycled
        // above.
        for (Music m : musicList) {
            m.setAudioObject((AudioObject) null);
        }
        musicList.clear();

        clearEffectState();

        for (M so : recyclables)
            so.recycle();
        recyclables.clear();

        // Scene media drop their bound image objects before the scenes are cleared.
        int length = scenes.size();
        for (int i = 0; i < length; i++) {
            List<MediaObject> medias = scenes.get(i).getAllMedia();
            if (null != medias) {
                int size = medias.size();
                for (int j = 0; j < size; j++) {
                    medias.get(j).cleanBindedImageObjectInternal();
                }
            }
        }
        scenes.clear();

        for (CaptionLiteObject c : subtitles) {
            c.bindInternalObject(null);
        }
        subtitles.clear();

        for (CaptionObject c : captions) {
            c.bindInternalObject(null);
        }
        captions.clear();

        for (DewatermarkObject c : dewatermarks) {
            c.recycle();
        }
        dewatermarks.clear();

        for (SEO s : seoList) {
            s.recycle();
        }
        seoList.clear();

        for (VisualM v : blendVisuals) {
            v.recycle();
        }
        blendVisuals.clear();

        for (CaptionLiteObject c : maskedSubtitles) {
            c.bindInternalObject(null);
        }
        maskedSubtitles.clear();
        if (mvMediaList != null) {
            mvMediaList.clear();
            mvMediaList = null;
        }
        // Both editors are released, so the next snapshot or export creates new ones.
        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
        if (previewEditor != null) {
            previewEditor.release();
            previewEditor = null;
        }

        filterConfigs.clear();
        backgroundMedia.clear();
        // Restores the default of true.
        titlingAndSpEffectEnabled = true;
        clearAEFragments();
        if (customDrawLayer != null) {
            customDrawLayer.recycle();
            customDrawLayer = null;
        }
        reverbOptions = reverbOptions2 = null;
        musicFilter = null;
        musicFilterFactor = 0;
        if (customDraws != null)
            customDraws.clear();
        if (watermarkList != null)
            watermarkList.clear();
        // Requests garbage collection after all media are released.
        System.gc();
    }

    private static String getExtension(String path) {
        // Text after the last dot, or "" when there is no dot.
        int i = path.lastIndexOf(".");
        return i >= 0 ? path.substring(i + 1) : "";
    }

    @Deprecated
    public void setVideoAnimation(boolean videoAnimation) {
        aeHelper.setVideoAnimation(videoAnimation);
    }

    public void setIsZishuo(boolean isZishuo) {
        aeHelper.setIsZishuo(isZishuo);
    }

    public static int INFO_WHAT_GET_VIDEO_HIGHTLIGHTS = 201;
    public final static int INFO_WHAT_RESTART_WHILE_AUTO_REPEAT = 202;

    public synchronized void build(final VirtualVideoView vvv)
            throws InvalidStateException {
        // A null view does nothing; without an initialized core, the view gets
        // WHAT_EDITOR_NO_INITIALIZED.
        if (vvv != null) {
            if (!RdVECore.isInitialized()) {
                Log.e("", "RdVECore  not be initialized.................");
                vvv.notifyError(
                        WHAT_EDITOR_NO_INITIALIZED,
                        0, "RdVECore  not be initialized");
                return;
            }
            // The view is kept for the subtitle overloads that take no view argument.
            this.view = vvv;
            playbackBinder.bindView(this.view);

            // When loadMv returns true, binding starts at once. Otherwise the callback first sets
            // the MV's aspect ratio on the view and registers it as the MV fragment, then binds.
            if (aeHelper.loadMv(vvv.getContext(), mvId,
                    scenes, new AEFragmentApplier.LoadCallback() {
                        @Override
                        public void onLoaded(AEFragmentConfig mv) {
                            if (mv != null) {
                                vvv.setPreviewAspectRatio(mv.getAspectRatio());
                                mv.setUseAllScene(true);
                                addAEFragmentInternal(mv, 0, 0, true);
                            }
                            bindToView(vvv);
                        }
                    })) {
                bindToView(vvv);
            }
        }
    }

    void syncPlaybackState() {
        // Lets aeHelper refresh the current AE tracks.
        if (aeHelper != null) {
            aeHelper.refresh(aeFragments);
        }
    }

    private void bindToView(final VirtualVideoView vvv) {
        // A view still showing another project is reset first.
        if (vvv.getVirtualVideo() != this) {
            vvv.reset();
        }

        // Get the output parameters
        outputSize.set(vvv.getPreviewMaxWH(), 0);
        // Width comes from the view's maximum and height starts at 0; getMediaObjectOutSize
        // completes them using the view's aspect ratio.
        previewAspectRatio = vvv.getPreviewAspectRatio();
        getMediaObjectOutSize(scenes, previewAspectRatio, outputSize);

        List<VisualM> sceneList = new ArrayList<VisualM>();
        List<OverlapTransition> listTransition = new ArrayList<OverlapTransition>();
        // Scene audio from the previous build is taken out of extraAudios so it isn't added twice.
        extraAudios.removeAll(sceneAudios);
        sceneAudios.clear();
        // An AE fragment that uses all scenes replaces the scene timeline, so neither scene
        // visuals nor transitions are built.
        if (!hasUseAllSceneAe()) {
            sceneList = buildSceneVisuals(vvv.getContext(), false);
            visualList.addAll(sceneList);
            listTransition = buildTransitions();
        }
        // Order matters: background media go to the front of sceneList, scene AE tracks are
        // rebuilt before the custom-draw layer collects them, and effect animations are rebuilt
        // from effectList afterwards.
        addBackgroundMediaVisuals(vvv.getContext(), sceneList, false);
        buildAeFragments();
        addCustomDrawVisuals(vvv.getContext(), sceneList);
        animationEffects.clear();
        List<AnimationEffects> list = buildEffectAnimations(effectList);
        if (list.size() > 0)
            animationEffects.addAll(list);

        for (VisualM visual : sceneList) {
            vvv.addMedia(visual);
        }
        // Captions and dewatermarks are rebuilt against the new outputSize, replacing what the
        // previous build bound to them.
        seoList.clear();
        seoList.addAll(buildCaptionSeos());

        blendVisuals.clear();
        blendVisuals.addAll(buildDewatermarkBlends());
        dewatermarkEffects.clear();
        dewatermarkEffects.addAll(collectWatermarkEffects());
        for (AnimationEffects ae : animationEffects) {
            vvv.addMedia(ae);
        }

        if (customDrawLayer != null)
            vvv.addMedia(customDrawLayer);
        // With titling enabled, the MV visuals are added before the caption SEOs, otherwise after
        // them. SEOs with an empty or reversed timeline are not added.
        if (titlingAndSpEffectEnabled) {
            addMVVisualsTo(vvv);
            for (SEO seo : seoList) {
                if (seo.getTimelineFrom() < seo.getTimelineTo())
                    vvv.addMedia(seo);
            }
        } else {
            for (SEO seo : seoList) {
                if (seo.getTimelineFrom() < seo.getTimelineTo())
                    vvv.addMedia(seo);
            }
            addMVVisualsTo(vvv);
        }

        // Audio goes in after all visuals, extra audio before music, and transitions last.
        for (int i = 0; i < extraAudios.size(); i++)
            vvv.addMedia(extraAudios.get(i));
        for (int i = 0; i < musicAudios.size(); i++)
            vvv.addMedia(musicAudios.get(i));
        for (OverlapTransition trans : listTransition)
            vvv.addMedia(trans);

        // Prepared with the larger edge of the computed size.
        vvv.prepare(outputSize.max(), vvv.getPreviewAspectRatio(), false);

        // The trailer goes straight into the view's editor once the view is prepared.
        if (trailer != null) {
            applyTrailer(vvv.getEditor());
        }

        vvv.setAudioNsLevel(audioNsLevel);
        vvv.finishBuild();
        vvv.seekTo(0);
        // The view and this project are now linked, and export is refused from here on.
        vvv.setVirtualVideo(this);
        playbackActive = true;

    }

    private boolean hasUseAllSceneAe() {
        // True when any AE track covers all scenes.
        for (AEFragmentTrack track : aeFragments) {
            if (track.info.isUseAllScene())
                return true;
        }
        return false;
    }

    private void addBackgroundMediaVisuals(Context context,
                                           List<VisualM> sceneList, boolean forExport) {
        // Only images and videos are used. Each fills the whole output rectangle and is built in
        // export form when forExport is set.
        List<VisualM> bgMediaList = new ArrayList<>();
        for (MediaObject so : backgroundMedia) {
            ImageObject io = null;
            if (so.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                io = new ImageObject(so.getMediaPath(),
                        (int) (1000 * so.getIntrinsicDuration()), so
                        .getWidthInternal(), so.getHeightInternal());
            } else if (so.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                io = new VideoObject(so.getMediaPath(),
                        (int) (1000 * so.getIntrinsicDuration()), so
                        .getWidthInternal(), so.getHeightInternal(),
                        so.isHasAudio());
            } else
                continue;
            Rect rect = new Rect(0, 0, outputSize.width, outputSize.height);
            MediaObjectConverter.fillImageObject(context, io, so, forExport,
                    rect, false);
            if (so.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                VideoObject vo = (VideoObject) io;
                int duration = vo.getTimelineTo() - vo.getTimelineFrom();
                // A video loops when its timeline span is longer than its trimmed source; for
                // example, timeline 0..10000 with trim 0..4000 repeats.
                if (duration > 0 && duration > (vo.getTimeEnd() - vo.getTimeStart())) {
                    vo.enableRepeat(true);
                }
                vo.setAudioMute(so.isAudioMute());
                vo.setMixFactor(so.getMixFactor());
                vo.setSpeed(so.getSpeed());
                vo.enableForceSW(so.isForceSWDecoder());
                vo.setAudioType(so.isIndependentMixFactor() ? 2 : 0);
            }
            bgMediaList.add(io);
        }
        // Inserted at index 0 in their original order, so they come before the scene visuals.
        sceneList.addAll(0, bgMediaList);
    }

    private void addCustomDrawVisuals(Context context,
                                      List<VisualM> visualList) {

        // aeHelper prepares the AE tracks first, so their visuals and audio are ready to collect.
        final ArrayList<AeDrawItem> items = new ArrayList<AeDrawItem>();
        aeHelper.prepare(context, aeFragments);
        float minStart = Float.MAX_VALUE;
        float maxEnd = Float.MIN_VALUE;
        // Each custom draw and each AE track contributes its visuals and audio and widens the
        // minStart..maxEnd span the layer covers. The audio also goes into sceneAudios, so the
        // next build can remove it again.
        for (CustomDrawObject customDraw : customDraws) {
            minStart = Math.min(customDraw.getTimelineFrom(), minStart);
            maxEnd = Math.max(customDraw.getTimelineTo(), maxEnd);
            customDraw.fixMediaList(outputSize);
            visualList.addAll(customDraw.getMGroupList());
            extraAudios.addAll(customDraw.getOriginalAudios());
            sceneAudios.addAll(customDraw.getOriginalAudios());
        }
        for (AEFragmentTrack track : aeFragments) {
            minStart = Math.min(minStart, track.getStartTime());

            // With full duration, a track's full end time counts; otherwise its regular end time
            // does.
            if (aeHelper.isUseFullDuration()) {
                maxEnd = Math.max(maxEnd, track.getFullEndTime());
            } else {
                maxEnd = Math.max(maxEnd, track.getEndTime());
            }
            items.add(track);
            visualList.addAll(track.getVisuals());
            extraAudios.addAll(track.getAudios());
            sceneAudios.addAll(track.getAudios());
        }

        // The layer exists only when there is something to draw, and its length is maxEnd minus
        // minStart. Example: an AE track at 2..8 s and a custom draw at 1..5 s give 7 s, so the
        // layer spans 0..7000 ms.
        if (items.size() > 0 || customDraws.size() > 0) {
            final float duration = maxEnd - minStart;
            customDrawLayer = new CustomDrawM((int) (duration * 1000)) {

                Paint paint = new Paint();

                @Override
                public void draw(Canvas canvas, float progress) {
                    paint.setAntiAlias(true);
                    paint.setColor(Color.WHITE);
                    // Progress is a fraction of the layer's length; the resulting position in
                    // seconds is compared against each object's own timeline range.
                    float position = progress * duration;
                    Rect clipRect = canvas.getClipBounds();
                    // Custom draws with a positive duration are drawn first, and AE items after
                    // them.
                    for (CustomDrawObject obj : customDraws) {
                        if (obj.getDuration() > 0
                                && obj.getTimelineFrom() <= position
                                && position <= obj.getTimelineTo()) {

                            CanvasDrawer.drawCustomObject(canvas,
                                    playbackBinder, obj,
                                    position, clipRect, paint);

                        }
                    }

                    for (AeDrawItem item : items) {
                        if (position >= item.getStartTime()
                                && position <= item.getEndTime())
                            CanvasDrawer.drawAeItem(canvas, item,
                                    position, clipRect, paint);
                    }
                }
            };
            customDrawLayer.setTimelineRange(0, (int) (duration * 1000));
            // Global filters are added to the layer, with only the first one flagged.
            for (int i = 0; i < filterConfigs.size(); i++) {
                VisualFilterConfig v = filterConfigs.get(i);
                customDrawLayer.addFilterType(v.getId(), v.build(), i == 0);
            }
            customDrawLayer.addFilterTypeFinished();
            // The binder gets the new layer.
            playbackBinder.bindCustomDraw(customDrawLayer);

        }
    }

    private void buildAeFragments() {
        // Removes the tracks the previous build derived from scenes. It then takes at most the
        // first AE track of each scene, shifted by the summed durations of earlier scenes.
        // Example: scenes of 3 s and 5 s, with the second scene's track starting at 1 s, give a
        // track starting at 4 s.
        aeFragments.removeAll(sceneAeFragments);
        sceneAeFragments.clear();
        int offset = 0;
        for (int i = 0, length = scenes.size(); i < length; i++) {
            Scene scene = scenes.get(i);
            List<AEFragmentTrack> list = scene.getAllAEFragmentList();
            if (list != null) {
                for (int j = 0, count = Math.min(1, list.size()); j < count; j++) {
                    AEFragmentTrack track = list.get(j);
                    AEFragmentTrack t = new AEFragmentTrack((AEFragmentConfig) track.getFragmentInfo(),
                            offset + track.getStartTime(),
                            track.getRawEndTime(), false);
                    aeFragments.add(t);
                    sceneAeFragments.add(t);
                }
            }
            offset += scene.getDuration();
        }

    }

    /**
     * Put all resource into editor
     */
    private synchronized void fillEditor(EnhanceVideoEditor editor, float aspectRm,
                                         boolean calcSquare, boolean hwEncoderEnabled) {
        // Same assembly as bindToView, aimed at a core editor. The output size is computed with
        // the export flags, media are built in export form, and audio is added right after the
        // scene visuals. SEOs go in without the timeline check that bindToView applies.
        getMediaObjectOutSize(scenes, aspectRm, outputSize, hwEncoderEnabled, calcSquare);
        List<VisualM> sceneList = new ArrayList<VisualM>();
        List<OverlapTransition> listTransition = new ArrayList<OverlapTransition>();
        extraAudios.removeAll(sceneAudios);
        sceneAudios.clear();
        if (!hasUseAllSceneAe()) {
            sceneList = buildSceneVisuals(editor.getContext(), true);
            visualList.addAll(sceneList);
            listTransition = buildTransitions();
        }
        addBackgroundMediaVisuals(editor.getContext(), sceneList, true);
        buildAeFragments();
        addCustomDrawVisuals(editor.getContext(), sceneList);
        animationEffects.clear();
        List<AnimationEffects> list = buildEffectAnimations(effectList);
        if (list.size() > 0)
            animationEffects.addAll(list);

        for (VisualM visual : sceneList) {
            editor.addDataSource(visual);
        }
        for (int i = 0; i < extraAudios.size(); i++)
            editor.addDataSource(extraAudios.get(i));
        for (int i = 0; i < musicAudios.size(); i++)
            editor.addDataSource(musicAudios.get(i));
        seoList.clear();
        seoList.addAll(buildCaptionSeos());

        blendVisuals.clear();
        blendVisuals.addAll(buildDewatermarkBlends());
        dewatermarkEffects.clear();
        dewatermarkEffects.addAll(collectWatermarkEffects());

        for (AnimationEffects ae : animationEffects) {
            editor.addDataSource(ae);
        }
        if (customDrawLayer != null)
            editor.addDataSource(customDrawLayer);
        if (titlingAndSpEffectEnabled) {
            addMVVisualsToEditor(editor);
            for (SEO seo : seoList) {
                editor.addDataSource(seo);
            }
        } else {
            for (SEO seo : seoList) {
                editor.addDataSource(seo);
            }
            addMVVisualsToEditor(editor);
        }
        for (OverlapTransition trans : listTransition)
            editor.addDataSource(trans);
    }

    private void addMVVisualsToEditor(EditorCore editor) {
        applyMv(editor, null);
    }

    private void addMVVisualsTo(VirtualVideoView vvv) {
        applyMv(null, vvv);
    }

    /**
     * Its two callers pass exactly one of editor and vvv, and media go to whichever is non-null.
     * With no MV, a ThemeInfo is filled from mvEffects; otherwise the MV's theme comes from
     * RdVECore. Blend visuals, masked subtitles and dewatermark effects follow in both cases.
     */
    private void applyMv(EditorCore editor, VirtualVideoView vvv) {
        ThemeInfo themeInfo;
        if (mvId == 0) {
            themeInfo = new ThemeInfo();

            LayoutBounds.getInstance().applyEffects(themeInfo, mvEffects);
        } else {
            themeInfo = RdVECore.getCurrentMV(mvId);
        }
        if (themeInfo != null) {
            // The MV's media list is kept for filtering and as an anchor, and filters are applied
            // to it again after it is added.
            mvMediaList = themeInfo.getMediaList(true, mvMusicRemoved);
            if (mvMediaList != null) {
                if (editor != null) {
                    for (M medias : mvMediaList)
                        editor.addDataSource(medias);
                } else if (vvv != null) {
                    for (M medias : mvMediaList)
                        vvv.addMedia(medias);
                }
                applyFiltersToMv();
            }

            List<M> soList = RdVECore.getMVMediaObjects(
                    themeInfo, mvMusicRemoved);
            if (soList != null) {
                // An MV object with timeline 0..0 is stretched over the whole project: 12.5 s
                // gives 0..12500 ms. In an empty project it stays 0..0.
                float duration = getDuration();
                for (M so : soList) {
                    // media without timeline spans the whole project
                    if (duration > 0
                            && (so.getTimelineFrom() == so.getTimelineTo() && so
                            .getTimelineTo() == 0)) {
                        so.setTimelineRange(0, (int) (1000 * duration));
                    }

                    if (editor != null) {
                        editor.addDataSource(so);
                    } else if (vvv != null) {
                        vvv.addMedia(so);
                    }
                }
            }
        }

        for (VisualM blendM : blendVisuals) {
            if (editor != null) {
                editor.addDataSource(blendM);
            } else if (vvv != null) {
                vvv.addMedia(blendM);
            }
        }

        for (VisualM blendM : buildMaskedSubtitleVisuals()) {
            if (editor != null) {
                editor.addDataSource(blendM);
            } else if (vvv != null) {
                vvv.addMedia(blendM);
            }
        }

        for (AnimationEffects ae : dewatermarkEffects) {
            if (editor != null) {
                editor.addDataSource(ae);
            } else if (vvv != null) {
                vvv.addMedia(ae);
            }
        }
    }

    private void applyFiltersToMv() {
        // Runs only with MV filters enabled and MV media present. Each visual gets all filter
        // configs, with only the first flagged, and then its filter setup is finished.
        if (mvFilterEnabled && mvMediaList != null && mvMediaList.size() > 0) {
            for (M so : mvMediaList) {
                if (so instanceof VisualM) {
                    VisualM vo = (VisualM) so;
                    for (int i = 0; i < filterConfigs.size(); i++) {
                        vo.addFilterType(filterConfigs.get(i).getId(),
                                filterConfigs.get(i).build(), i == 0);
                    }
                    vo.addFilterTypeFinished();
                }
            }
        }
    }

    private void applyFiltersToOther() {
        // Reapplies the global filters to the custom-draw layer when one exists.
        if (customDrawLayer != null) {
            for (int i = 0; i < filterConfigs.size(); i++) {
                customDrawLayer.addFilterType(filterConfigs.get(i).getId(),
                        filterConfigs.get(i).build(), i == 0);
            }
            customDrawLayer.addFilterTypeFinished();
        }
    }

    /**
     * Update music
     *
     * @param vvv
     */
    public synchronized void updateMusic(VirtualVideoView vvv) {
        // The call with null and true comes first; each extra and music audio is then passed
        // again.
        vvv.updateAudio((AudioObject) null, true);
        for (int i = 0; i < extraAudios.size(); i++)
            vvv.updateAudio(extraAudios.get(i), false);
        for (int i = 0; i < musicAudios.size(); i++)
            vvv.updateAudio(musicAudios.get(i), false);

    }

    /**
     * Update temporal effects while in preview status
     *
     * @param vvv preview view
     */
    public void updateEffects(final VirtualVideoView vvv) {
        // Old animation effects are removed from the view and recycled before new ones are built.
        // Each new effect is inserted relative to the effect anchor from findVisualById.
        for (AnimationEffects ae : animationEffects) {
            vvv.removeMedia(ae, false);
            ae.recycle();
        }
        animationEffects.clear();
        List<AnimationEffects> list = buildEffectAnimations(effectList);
        if (list.size() > 0) {
            animationEffects.addAll(list);
            for (AnimationEffects ae : list)
                vvv.insertMedia(ae, findVisualById(2), false, false);
        }
        vvv.refresh();
    }

    public void updateEffects(final VirtualVideoView vvv, final MediaObject mo) {
        // 先移除该媒体上已绑定的特效
        List<AnimationEffects> list1 = mo.getInternalObj().getAnimationEffects();
        // Effects bound to this media are removed and recycled, then rebuilt from the media's own
        // effect configs and bound back; an empty result leaves the binding null.
        if (list1 != null) {
            for (AnimationEffects ae : list1) {
                vvv.removeMedia(ae, false);
                ae.recycle();
            }
            mo.getInternalObj().setAnimationEffects((List) null);
        }
        List<AnimationEffects> list = buildEffectAnimations(mo.getInternalObj().getEffectConfigs());
        if (list.size() > 0) {
            mo.getInternalObj().setAnimationEffects(list);
        }
        for (AnimationEffects ae : list) {
            vvv.insertMedia(ae, findVisualById(2), false, false);
        }
        vvv.refresh();
    }

    /**
     * Update subtitles
     *
     * @param vvv preview context
     * @param obj Subtitle object
     */
    public void updateCaption(final VirtualVideoView vvv, CaptionObject obj) {
        // Adds the caption if it is new, removes its old SEOs, builds new ones from the current
        // outputSize, and inserts those with a valid timeline at the subtitle anchor.
        if (obj == null || vvv == null)
            return;

        if (!captions.contains(obj))
            captions.add(obj);
        // First remove all previously bound subtitle effects
        unbindCaption(vvv, obj);
        // LinkedHashMap keeps the order of the caption's subtitles. Subtitles with equal paths
        // share one key, so the later list wins in the map, though every SEO still joins seoList.
        Map<String, List<SEO>> seoMap = new LinkedHashMap<String, List<SEO>>();
        // Then re-associate the current status of its list subtitles
        List<CaptionLiteObject> list = obj.getList();
        captionHelper.setOutputSize(outputSize);
        for (CaptionLiteObject co : list) {
            List<SEO> seo = captionHelper.buildSeos(co);
            seoMap.put(co.getPath(), seo);
            seoList.addAll(seo);
        }
        obj.bindInternalObject(seoMap);
        for (Map.Entry<String, List<SEO>> ve : seoMap.entrySet()) {
            if (ve != null) {
                List<SEO> values = ve.getValue();
                for (SEO seo : values) {
                    if (seo != null && seo.getTimelineFrom() < seo.getTimelineTo())
                        vvv.insertMedia(seo, findVisualById(1), false,
                                false);
                }
            }
        }
    }

    /**
     * Delete subtitles
     *
     * @param vvv preview context
     * @param obj Subtitle object
     */
    public void deleteCaption(final VirtualVideoView vvv, CaptionObject obj) {
        // Drops the caption from the project and its SEOs from the view.
        if (obj == null || vvv == null)
            return;
        if (captions.contains(obj))
            captions.remove(obj);
        unbindCaption(vvv, obj);
    }

    /**
     * Removal adjusting effects
     *
     * @param vvv    preview context
     * @param object Adjusting effects
     */
    public void deleteDewatermark(final VirtualVideoView vvv,
                                  DewatermarkObject object) {
        // A null view is allowed; the effect is then only unbound and recycled.
        if (object == null)
            return;
        if (dewatermarks.contains(object))
            dewatermarks.remove(object);
        unbindDewatermark(vvv, object);
    }

    /**
     * Delete a single subtitle
     *
     * @param vvv preview context
     * @param obj Subtitle object
     */
    public void deleteSubtitleObject(final VirtualVideoView vvv,
                                     CaptionLiteObject obj) {
        // Same as deleteCaption, for a single subtitle; with a null view the SEOs are only
        // recycled.
        if (obj == null)
            return;
        if (subtitles.contains(obj))
            subtitles.remove(obj);
        unbindSubtitle(vvv, obj);

    }

    /**
     * @param obj
     * @see #deleteSubtitleObject(VirtualVideoView, CaptionLiteObject)
     */
    public void deleteSubtitleObject(CaptionLiteObject obj) {
        deleteSubtitleObject(view, obj);
    }

    /**
     * update a single subtitle
     *
     * @param vvv preview context
     * @param obj Subtitle object
     */
    public void updateSubtitleObject(final VirtualVideoView vvv,
                                     final CaptionLiteObject obj) {
        // Rebuilds the subtitle's SEOs from the current outputSize and inserts those with a valid
        // timeline at the subtitle anchor; a new subtitle is added to the project first.
        if (obj == null || vvv == null)
            return;

        if (!subtitles.contains(obj))
            subtitles.add(obj);
        unbindSubtitle(vvv, obj);
        List<SEO> list = CaptionSeoBuilder.createSeoList(obj,
                outputSize);
        if (list != null) {
            seoList.addAll(list);
            obj.bindInternalObject(list);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                SEO seo = list.get(i);
                if (seo.getTimelineFrom() < seo.getTimelineTo()) {
                    vvv.insertMedia(seo, findVisualById(1), false, false);
                }
            }
        }

    }

    /**
     * @param obj
     * @see #updateSubtitleObject(VirtualVideoView, CaptionLiteObject)
     */
    public void updateSubtitleObject(CaptionLiteObject obj) {
        updateSubtitleObject(view, obj);
    }

    private void unbindSubtitle(final VirtualVideoView vvv, CaptionLiteObject obj) {
        // The binding can be a single SEO or a list of SEOs. Each one is removed when a view is
        // given, and a list is emptied either way.
        Object obj2 = obj.getBindInternalObject();
        if (obj2 != null) {
            obj.bindInternalObject(null);
            if (obj2 instanceof SEO) {
                if (vvv != null)
                    removeSeo(vvv, (SEO) obj2);
            } else if (obj2 instanceof List<?>) {
                List<SEO> list = (List<SEO>) obj2;
                if (list != null) {
                    int count = list.size();
                    if (vvv != null)
                        for (int i = 0; i < count; i++) {
                            removeSeo(vvv, list.get(i));
                        }
                    list.clear();
                }
            }
        }
    }

    private void removeSeo(VirtualVideoView vvv, SEO seo) {
        // Only SEOs with a valid timeline were added to the view, so only those are removed from
        // it; every SEO is dropped from seoList and recycled.
        if (seo != null) {
            seoList.remove(seo);
            if (seo.getTimelineFrom() < seo.getTimelineTo())
                vvv.removeMedia(seo, false);
            seo.recycle();

        }
    }

    /**
     * @param vvv
     * @param obj
     */
    private void unbindCaption(final VirtualVideoView vvv, CaptionObject obj) {

        // The binding is the path-to-SEO map set by buildCaptionSeos or updateCaption. An SEO is
        // removed from the view only while it is still in seoList; every SEO is recycled and the
        // lists and map are emptied.
        Object obj2 = obj.getBindInternalObject();
        if (obj2 != null) {
            obj.bindInternalObject(null);
            Map<String, List<SEO>> seos = (Map<String, List<SEO>>) obj2;
            for (Map.Entry<String, List<SEO>> ve : seos.entrySet()) {
                if (ve != null) {
                    for (SEO seo : ve.getValue()) {
                        if (seo != null) {
                            if (seoList.remove(seo)) {
                                vvv.removeMedia(seo, false);
                            }
                            seo.recycle();
                        }
                    }
                    ve.getValue().clear();
                }
            }
            seos.clear();
        }
    }

    /**
     * @param vvv
     * @param obj
     */
    private void unbindDewatermark(final VirtualVideoView vvv,
                                   DewatermarkObject obj) {
        // A watermark-type binding is an AnimationEffects. A mosaic binding is an ExtMosaic whose
        // blend visual leaves the view and blendVisuals before the mosaic is released.
        Object obj2 = obj.getBindInternalObject();
        obj.bindInternalObject(null);

        if (obj2 instanceof AnimationEffects) {
            AnimationEffects ae = (AnimationEffects) obj2;
            dewatermarkEffects.remove(ae);
            if (vvv != null)
                vvv.removeMedia(ae, false);
            ae.recycle();
        } else if (obj2 instanceof ExtMosaic
                && obj.getType() == DewatermarkObject.Type.mosaic) {
            ExtMosaic mosaic = (ExtMosaic) obj2;

            if (vvv != null) {
                vvv.removeMedia(mosaic.getBlendVisual(), false);
            }
            blendVisuals.remove(mosaic.getBlendVisual());
            mosaic.release();
        }
    }

    /**
     * Updated adjusting effects
     *
     * @param vvv    preview context
     * @param object Adjusting effects
     */
    public void updateDewatermark(final VirtualVideoView vvv,
                                  DewatermarkObject object) {
        // Rebinds from scratch. A mosaic gets a new blend visual, inserted at the mosaic anchor
        // when its SEO timeline is valid. A watermark type inserts its effect at the watermark
        // anchor and refreshes the view.
        if (object == null || vvv == null)
            return;
        // First remove all previously bound effects
        unbindDewatermark(vvv, object);
        if (!dewatermarks.contains(object))
            dewatermarks.add(object);
        if (object.getType() == DewatermarkObject.Type.mosaic) {
            bindMosaic(object, blendVisuals);

            Object obj = object.getBindInternalObject();
            if (obj instanceof ExtMosaic) {
                ExtMosaic mosaic = (ExtMosaic) obj;
                SEO seo = mosaic.getSeo();
                if (seo.getTimelineFrom() < seo.getTimelineTo())
                    vvv.insertMedia(mosaic.getBlendVisual(), findVisualById(3),
                            false, false);
            }
        } else if (object.getType() == DewatermarkObject.Type.watermark) {
            AnimationEffects ae = object.getEffect();
            if (ae != null) {
                object.bindInternalObject(ae);

                dewatermarkEffects.add(ae);
                vvv.insertMedia(ae, findVisualById(4), false, false);
            }
            vvv.refresh();
        }

    }

    /**
     * set audio NOISE suppression level
     *
     * @param level [0-3]<br>
     *              <p/>
     *              <ul>
     *              <li>NSNoSuppress</li>
     *              <li>NSLowSuppress</li>
     *              <li>NSModerateSuppress</li>
     *              <li>NSHighSuppress</li>
     *              </ul>
     */
    public boolean setAudioNsLevel(int level) {
        // Values outside 0..3 are rejected with false and leave the level unchanged.
        if (level >= 0 && level <= 3) {
            this.audioNsLevel = level;
            return true;
        }
        return false;
    }

    /**
     * get audio NOISE suppression level
     *
     * @return [0-3]<br>
     */
    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * Set the filter of the media with the given path
     *
     * @param musicPath  music path
     * @param effectType
     * @return
     */
    public VirtualVideo setMusicFilter(String musicPath,
                                       MusicFilterType effectType) {
        // Strength 0 and no reverb.
        setMusicFilter(musicPath, effectType, 0);
        return this;
    }

    /**
     * Set the filter of the media with the given path
     *
     * @param musicPath  music path
     * @param effectType
     * @return
     */
    public VirtualVideo setMusicFilter(String musicPath,
                                       MusicFilterType effectType,
                                       float sonicValue) {
        MusicFilterType.MusicReverbOption[] reverb = null;
        return setMusicFilter(musicPath, effectType, sonicValue, reverb, reverb);
    }

    /**
     * Set the filter of the media with the given path
     *
     * @param musicPath  music path
     * @param effectType
     * @param sonicValue Strength of sound effects
     * @param reverb
     * @param reverbV
     * @return
     */
    public VirtualVideo setMusicFilter(String musicPath,
                                       MusicFilterType effectType,
                                       float sonicValue,
                                       MusicFilterType.MusicReverbOption[] reverb,
                                       MusicFilterType.MusicReverbOption[] reverbV) {
        // Affects only scene video and extra audio whose path matches; background music in
        // musicAudios is not touched. Custom parameters are built only for the custom type with a
        // real strength, and NaN falls back to null parameters.
        if (TextUtils.isEmpty(musicPath))
            return this;
        if (effectType == null)
            effectType = MusicFilterType.MUSIC_FILTER_NORMAL;
        boolean isCustom = effectType == MusicFilterType.MUSIC_FILTER_CUSTOM && !Float.isNaN(sonicValue);
        for (int i = 0; i < videoObjects.size(); i++) {
            VideoObject vo = videoObjects.get(i);
            if (musicPath.equals(vo.getMediaFilePath())) {
                vo.setAudioFilterType(effectType.ordinal(), isCustom ? MediaObjectConverter.buildAudioEffectParams(sonicValue, reverb, reverbV) : null);
            }
        }
        for (int i = 0; i < extraAudios.size(); i++) {
            AudioObject ao = extraAudios.get(i);
            if (musicPath.equals(ao.getMediaFilePath())) {
                ao.setAudioFilterType(effectType.ordinal(), isCustom ? MediaObjectConverter.buildAudioEffectParams(sonicValue, reverb, reverbV) : null);
            }
        }
        return this;
    }

    /**
     * Set the filter of all background music
     *
     * @param effectType
     * @return
     */
    public VirtualVideo setMusicFilter(MusicFilterType effectType) {
        // Default strength 0.5.
        setMusicFilter(effectType, 0.5f);
        return this;
    }

    /**
     * Set the filter of all background music
     *
     * @param effectType
     * @param sonicValue Strength of sound effects
     * @return
     */
    public VirtualVideo setMusicFilter(MusicFilterType effectType,
                                       float sonicValue) {
        MusicFilterType.MusicReverbOption[] reverb = null;
        return setMusicFilter(effectType, sonicValue, reverb, reverb);
    }

    /**
     * Set the filter of all background music
     *
     * @param effectType
     * @param sonicValue Strength of sound effects, clamped to [0,1]
     * @param reverb
     * @param reverbV
     * @return
     */
    public VirtualVideo setMusicFilter(MusicFilterType effectType,
                                       float sonicValue, MusicFilterType.MusicReverbOption[] reverb,
                                       MusicFilterType.MusicReverbOption[] reverbV) {
        // Sets the project-wide filter. Only the custom type updates the stored strength, clamped
        // to [0,1] so 1.7 becomes 1, and the reverb arrays; other types keep them but pass null
        // parameters. Scene video, extra audio and each Music are updated.
        if (effectType == null)
            effectType = MusicFilterType.MUSIC_FILTER_NORMAL;
        this.musicFilter = effectType;
        boolean isCustom = effectType == MusicFilterType.MUSIC_FILTER_CUSTOM;
        if (isCustom) {
            musicFilterFactor = Math.min(1f, Math.max(0, sonicValue));
            this.reverbOptions = reverb;
            reverbOptions2 = reverbV;
        }
        for (int i = 0; i < videoObjects.size(); i++) {
            VideoObject vo = videoObjects.get(i);
            vo.setAudioFilterType(
                    effectType.ordinal(),
                    isCustom ? MediaObjectConverter.buildAudioEffectParams(
                            musicFilterFactor, reverbOptions,
                            reverbOptions2) : null);
        }
        for (int i = 0; i < extraAudios.size(); i++) {
            AudioObject ao = extraAudios.get(i);
            ao.setAudioFilterType(
                    effectType.ordinal(),
                    isCustom ? MediaObjectConverter.buildAudioEffectParams(
                            musicFilterFactor, reverbOptions,
                            reverbOptions2) : null);
        }
        for (int i = 0; i < musicList.size(); i++) {
            musicList.get(i).setMusicFilter(effectType, musicFilterFactor);
        }
        return this;
    }

    /**
     * Set the mixing ratio of all video accompaniment
     *
     * @param mixFactor
     */
    public void setOriginalMixFactor(int mixFactor) {
        // Applies to scene video and extra audio, not to background music.
        for (int i = 0; i < videoObjects.size(); i++) {
            VideoObject vo = videoObjects.get(i);
            vo.setMixFactor(mixFactor);
        }
        for (int i = 0; i < extraAudios.size(); i++) {
            AudioObject ao = extraAudios.get(i);
            ao.setMixFactor(mixFactor);
        }
    }

    /**
     * @param audioPath The specified audio path
     * @param mixFactor
     */
    public void setOriginalMixFactor(String audioPath, int mixFactor) {
        if (TextUtils.isEmpty(audioPath))
            return;
        for (int i = 0; i < videoObjects.size(); i++) {
            VideoObject vo = videoObjects.get(i);
            if (audioPath.equals(vo.getMediaFilePath())) {
                vo.setMixFactor(mixFactor);
            }
        }
        for (int i = 0; i < extraAudios.size(); i++) {
            AudioObject ao = extraAudios.get(i);
            if (audioPath.equals(ao.getMediaFilePath())) {
                ao.setMixFactor(mixFactor);
            }
        }
    }

    /**
     * Set the mixing ratio of all music
     *
     * @param mixFactor
     */
    public void setMusicMixFactor(int mixFactor) {
        // Only background music in musicAudios.
        for (int i = 0; i < musicAudios.size(); i++) {
            AudioObject ao = musicAudios.get(i);
            ao.setMixFactor(mixFactor);
        }
    }

    /**
     * @return true if any media of the scene has more than one animation group
     */
    private boolean hasMultiAnimGroup(Scene scene) {
        // Returns at the first media with more than one animation group.
        List<MediaObject> list = scene.getAllMedia();
        int size = list.size();
        boolean hasMultiAGroup = false;
        for (int i = 0; i < size; i++) {
            MediaObject o = list.get(i);
            List<AnimationGroup> aGroupList = o.getAnimGroupList();
            if (aGroupList != null && aGroupList.size() > 1) {
                hasMultiAGroup = true;
                break;
            }
        }
        return hasMultiAGroup;
    }

    /**
     * Build the visual objects of all scenes
     */
    private List<VisualM> buildSceneVisuals(Context context, boolean flag) {
        // Walks the scenes and turns their media into core visuals, returning a group per scene
        // plus an extra group for multi-group media. time is the running timeline position in ms.
        // st is where the current scene's groups start, which moves when the first scene carries
        // an AE fragment. sPos is the position within a linear scene.
        visualList.clear();
        List<VisualM> list = new ArrayList<VisualM>();
        recyclables.clear();

        videoObjects.clear();

        int length = scenes.size();
        int time = 0;
        int aeDuration = 0;
        int st = 0;
        for (int i = 0; i < length; i++) {
            Scene scene = scenes.get(i);
            // Stops taking scenes once the export length is reached.
            if (exportDuration != 0 && exportDuration <= time)
                break;
            List<MediaObject> mediaList = scene.getAllMedia();
            // A first scene without media only reserves its AE fragment's length: a track ending
            // at 3 s moves time and st to 3000, so later scenes start there. A first scene with
            // media keeps time but still sets st from its fragment.
            if (i == 0) {
                if (mediaList == null || mediaList.size() == 0) {
                    List<AEFragmentTrack> aeList = scene.getAllAEFragmentList();
                    if (aeList != null && aeList.size() > 0) {
                        AEFragmentTrack track = aeList.get(0);
                        if (aeHelper.isUseFullDuration()) {
                            aeDuration = MiscUtils.s2ms(track.getFullEndTime());
                        } else {
                            aeDuration = MiscUtils.s2ms(track.getEndTime());
                        }

                        time += aeDuration;
                        st = aeDuration;
                    }
                    continue;
                } else {
                    List<AEFragmentTrack> aeList = scene.getAllAEFragmentList();
                    if (aeList != null && aeList.size() > 0) {
                        AEFragmentTrack track = aeList.get(0);
                        if (track != null) {
                            if (aeHelper.isUseFullDuration()) {
                                aeDuration = MiscUtils.s2ms(track.getFullEndTime());
                            } else {
                                aeDuration = MiscUtils.s2ms(track.getEndTime());
                            }
                            st = aeDuration;
                        }
                    }
                }
            } else if (mediaList == null || mediaList.size() == 0) {
                // Later scenes without media are skipped.
                continue;
            }

            PermutationMode pMode = scene.getPermutationMode();
            Rect clipRect = new Rect(0, 0, outputSize.width, outputSize.height);
            // A combination scene whose display ratio differs from the last export ratio gets a
            // clip rectangle fitted to that ratio.
            if (pMode == PermutationMode.COMBINATION_MODE
                    && Math.abs(scene.getDisAspectRatioByCombination()
                    - lastAspectRatio) > 0.001) {
                MiscUtils.fixClipRect(scene
                                .getDisAspectRatioByCombination(), outputSize.width,
                        outputSize.height, clipRect,
                        hwEncoderEnabled && lastAspectRatio != -1);
            }

            List<VisualM> tempScene = new ArrayList<VisualM>();
            int size = mediaList.size();
            List<VisualM> multiVisuals = new ArrayList<VisualM>();
            // result starts as this check, and the first media in the scene that carries effect
            // infos turns it off for the rest of the scene.
            boolean result = hasMultiAnimGroup(scene);

            int sPos = 0;
            for (int j = 0; j < size; j++) {
                MediaObject mo = mediaList.get(j);
                List<AnimationGroup> aGroupList = mo.getAnimGroupList();
                boolean noAnimGroup = aGroupList == null || aGroupList.size() == 0;
                boolean hasMultiAG = !noAnimGroup && aGroupList.size() > 1;

                boolean isCreateVideoE = false;

                List<EffectInfo> mlist = mo.getEffectInfos();

                List<VisualM> effectScenesList = null;
                // Effect types from SLOW to REVERSE by ordinal are time effects; they route the
                // media's visuals into effectScenesList so TimeEffectUtils can rework them below.
                // Any media with effect infos is treated as having no animation groups.
                if (mlist != null && mlist.size() > 0) {
                    effectScenesList = new ArrayList<VisualM>();

                    int count = mlist.size();
                    for (int k = 0; k < count; k++) {
                        EffectType type = mlist.get(k).getEffectType();
                        if (type != null
                                && (type.ordinal() >= EffectType.SLOW.ordinal() && type
                                .ordinal() <= EffectType.REVERSE.ordinal())) {
                            isCreateVideoE = true;
                            break;
                        }
                    }
                    // media with effects is handled without animation groups
                    noAnimGroup = true;
                    result = false;
                }

                // Images with animation groups get one visual per valid group, placed in groupList
                // for multi-group scenes and in tempScene otherwise; localWidth keeps the longest
                // group.
                if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                    if (!noAnimGroup) {
                        List<VisualM> groupList = new ArrayList<VisualM>();
                        int localWidth = 0;
                        int agCount = aGroupList.size();
                        for (int k = 0; k < agCount; k++) {
                            AnimationGroup group = aGroupList.get(k);
                            if (group.isValid()) {
                                int x = 0;
                                if (((AnimationObject) group
                                        .getAnimationObjectList().get(0))
                                        .isShowByRectF()) {
                                    x = MediaObjectConverter.addAnimationImages(
                                            result ? groupList : tempScene,
                                            pMode, mo, group,
                                            exportDuration, 0, result,
                                            time, sPos, clipRect);
                                } else {
                                    x = MediaObjectConverter.createAnimationImage(
                                            result ? groupList : tempScene,
                                            pMode, mo, group,
                                            exportDuration, 0, result,
                                            time, sPos, clipRect);
                                }
                                localWidth = Math.max(localWidth, x);
                            }
                        }

                        // Only linear scenes advance sPos and time by the media's length;
                        // combination scenes advance by the scene duration at the end.
                        if (scene.getPermutationMode() == PermutationMode.LINEAR_MODE) {
                            sPos += localWidth;
                            time += localWidth;
                        }
                        onMediaGroupImp(hasMultiAG, result, multiVisuals,
                                groupList, pMode, time, sPos, mo);
                    } else {
                        // Without groups, a multi-group scene wraps the image in its own group,
                        // time-effect media go to effectScenesList, and all other media go to
                        // tempScene.
                        int time2;
                        if (result) {
                            List<VisualM> imgMedias = new ArrayList<VisualM>();
                            time2 = MediaObjectConverter.addImageMedia(
                                    context, imgMedias, pMode, mo, time,
                                    exportDuration, 0, true, flag,
                                    clipRect);
                            onMediaGroupImp(hasMultiAG, result,
                                    multiVisuals, imgMedias, pMode, time,
                                    sPos, mo);
                        } else if (isCreateVideoE) {
                            time2 = MediaObjectConverter.addImageMedia(
                                    context, effectScenesList, pMode, mo, time,
                                    exportDuration, 0, false, flag,
                                    clipRect);
                        } else {
                            time2 = MediaObjectConverter.addImageMedia(
                                    context, tempScene, pMode, mo, time,
                                    exportDuration, 0, false, flag,
                                    clipRect);
                        }
                        if (scene.getPermutationMode() == PermutationMode.LINEAR_MODE) {
                            sPos += time2;
                            time += time2;
                        }
                    }
                } else {// 视频

                    // Videos with animation groups are built muted. Unless the media was already
                    // muted, its sound comes from a separate AudioObject over the same trim range.
                    if (!noAnimGroup) {
                        List<VisualM> groupList = new ArrayList<VisualM>();
                        int agCount = aGroupList.size();
                        int localWidth = 0;
                        boolean mute = mo.isAudioMute();
                        mo.setAudioMute(true);
                        for (int k = 0; k < agCount; k++) {
                            AnimationGroup group = aGroupList.get(k);
                            if (group.isValid()) {
                                int x = 0;
                                if (((AnimationObject) group
                                        .getAnimationObjectList().get(0))
                                        .isShowByRectF()) {
                                    x = MediaObjectConverter.addAnimationVideos(
                                            result ? groupList
                                                    : tempScene, videoObjects,
                                            pMode, mo, group, time,
                                            exportDuration, 0, result,
                                            sPos, clipRect);
                                } else {
                                    x = MediaObjectConverter.createAnimationVideo(
                                            result ? groupList
                                                    : tempScene, videoObjects,
                                            pMode, mo, group, time,
                                            exportDuration, 0, result,
                                            sPos, clipRect);
                                }
                                localWidth = Math.max(localWidth, x);
                            }
                        }
                        // the video's own sound is played by a separate audio object
                        if (!mute) {
                            M media = EnhanceVideoEditor
                                    .createMediaObject((Context) null, mo.getMediaPath(),
                                            true);
                            if (media instanceof AudioObject) {
                                AudioObject av = (AudioObject) media;
                                av.setTimeRange(
                                        MiscUtils.s2ms(mo
                                                .getTrimStart()), MiscUtils.s2ms(mo
                                                .getTrimEnd()));
                                // The audio follows the media's own timeline when it has one,
                                // otherwise the group span, shifted by st. Example: st 3000, sPos
                                // 2000 and localWidth 4000 give 5000..9000.
                                if (mo.getTimelineFrom() < mo.getTimelineTo())
                                    av.setTimelineRange(MiscUtils.s2ms(mo
                                                    .getTimelineFrom())
                                                    + st,
                                            MiscUtils.s2ms(mo
                                                    .getTimelineTo())
                                                    + st);
                                else
                                    av.setTimelineRange(
                                            st + sPos,
                                            st + sPos + localWidth);
                                // Kept when the range is forward or 0..0; it then joins
                                // extraAudios and sceneAudios with 100 ms fades.
                                if (av.getTimelineFrom() < av.getTimelineTo()
                                        || (av.getTimelineTo() == av
                                        .getTimelineFrom() && av
                                        .getTimelineFrom() == 0)) {
                                    MediaObjectConverter
                                            .applyAudioFilter(av, mo, musicFilter,
                                                    musicFilterFactor, reverbOptions,
                                                    reverbOptions2);
                                    av.setMixFactor(mo.getMixFactor());
                                    av.setSpeed(mo.getSpeed());
                                    av.setFadeInOut(100, 100);
                                    extraAudios.add(av);
                                    sceneAudios.add(av);
                                }
                            }
                        }
                        if (scene.getPermutationMode() == PermutationMode.LINEAR_MODE) {
                            sPos += localWidth;
                            time += localWidth;
                        }

                        onMediaGroupImp(hasMultiAG, result, multiVisuals,
                                groupList, pMode, time, sPos, mo);

                    } else {
                        int time2;
                        if (result) {
                            List<VisualM> mediaList2 = new ArrayList<VisualM>();
                            time2 = MediaObjectConverter.addVideoMedia(context,
                                    mediaList2, videoObjects, pMode, mo, time,
                                    exportDuration, 0, true, flag, sPos, clipRect, musicFilter, musicFilterFactor, reverbOptions,
                                    reverbOptions2);
                            onMediaGroupImp(hasMultiAG, result, multiVisuals,
                                    mediaList2, pMode, time, sPos, mo);
                        } else if (isCreateVideoE) {
                            time2 = MediaObjectConverter.addVideoMedia(context,
                                    effectScenesList, videoObjects, pMode, mo, time,
                                    exportDuration, 0, false, flag, sPos, clipRect, musicFilter, musicFilterFactor, reverbOptions,
                                    reverbOptions2);
                        } else {
                            time2 = MediaObjectConverter.addVideoMedia(context, tempScene,
                                    videoObjects, pMode, mo, time,
                                    exportDuration, 0, false, flag, sPos, clipRect, musicFilter, musicFilterFactor, reverbOptions,
                                    reverbOptions2);
                        }
                        if (scene.getPermutationMode() == PermutationMode.LINEAR_MODE) {
                            sPos += time2;
                            time += time2;
                        }
                    }
                }
                // Both ends of the media's internal range are set to the current timeline position
                // in seconds.
                mo.getInternalObj().setRange(MiscUtils.ms2s(time),
                        MiscUtils.ms2s(time));

                // 时间特效需要再次处理
                if (isCreateVideoE) {
                    // Time effects from the media's own configs are applied to its visuals at each
                    // config's start time, and the result then joins the scene.
                    List<EffectConfig> ecList = mo.getInternalObj()
                            .getEffectConfigs();
                    if (ecList != null) {
                        int count = ecList.size();
                        if (count > 0) {
                            for (int k = 0; k < count; k++) {
                                EffectConfig ec = ecList.get(k);
                                if ((ec.getType().ordinal() >= EffectType.SLOW
                                        .ordinal() && ec.getType().ordinal() <= EffectType.REVERSE
                                        .ordinal())) {
                                    TimeEffectUtils.applyEffect(ec, effectScenesList, ec
                                            .getStartTime());
                                }
                            }
                        }
                    }
                    tempScene.addAll(effectScenesList);
                }
            }
            int end;
            // The scene group spans st to st plus the scene's duration, and that timeline is set
            // only when an AE fragment length exists. Example: st 3000 with a 4 s scene gives
            // 3000..7000.
            if (tempScene.size() > 0) {
                MGroup group = new MGroup(tempScene);
                end = st + MiscUtils.s2ms(scene.getDuration());
                if (aeDuration > 0) {
                    group.setTimelineRange(st, end);
                }
                list.add(group);
            } else {
                end = st;
            }
            // Multi-group visuals follow as another group, and the next scene starts after them.
            // Example: end 7000 with a latest child end of 2000 gives 7000..9000, and st becomes
            // 9000.
            if (multiVisuals.size() > 0) {
                MGroup group = new MGroup(multiVisuals);
                st = maxTimelineTo(multiVisuals) + end;
                if (aeDuration > 0) {
                    group.setTimelineRange(end, st);
                }
                list.add(group);
            } else {
                st = end;
            }
            // Combination scenes advance time by their full duration here.
            if (pMode == PermutationMode.COMBINATION_MODE) {
                time += MiscUtils.s2ms(scene.getDuration());
            }
        }

        // Only the first project-wide time effect in effectList is applied, and it covers the
        // whole returned list.
        for (EffectConfig config : effectList) {
            if ((config.getType().ordinal() >= EffectType.SLOW.ordinal() && config
                    .getType().ordinal() <= EffectType.REVERSE.ordinal())) {
                TimeEffectUtils.applyEffect(config, list, config.getStartTime());
                break;
            }
        }
        return list;
    }

    private int maxTimelineTo(List<VisualM> visuals) {
        // 0 for an empty list.
        int max = 0;
        int size = visuals.size();
        for (int i = 0; i < size; i++) {
            max = Math.max(max, visuals.get(i).getTimelineTo());
        }
        return max;
    }

    private void onMediaGroupImp(boolean hasMultiAG, boolean result,
                                 List<VisualM> multiVisuals, List<VisualM> tempScene,
                                 PermutationMode pMode, int timeOffset, int sPos,
                                 MediaObject mo) {
        // Acts only for multi-group scenes and packs the visuals into a merge-loading group. Its
        // length is the line duration when positive, otherwise the media's duration.
        if (result) {
            if (tempScene != null && tempScene.size() > 0) {
                MGroup mediaGroup = new MGroup(tempScene);
                mediaGroup.enableMergeMediaLoad(true);
                float ld = mo.getLineDuration();
                float duration = ld > 0 ? ld : mo.getDuration();

                // Combination mode uses the media's own timeline, or 0..duration, shifted by
                // timeOffset unless the media has several groups. Linear mode with a line duration
                // uses the media's timeline, and otherwise the group ends at the given position.
                // Example: linear, one group, timeOffset 5000 and 2 s give 3000..5000.
                if (hasMultiAG) {
                    if (pMode == PermutationMode.COMBINATION_MODE) {
                        if (mo.getTimelineFrom() < mo.getTimelineTo()) {
                            mediaGroup.setTimelineRange(
                                    MiscUtils.s2ms(mo.getTimelineFrom()),
                                    MiscUtils.s2ms(mo.getTimelineTo()));
                        } else {
                            mediaGroup.setTimelineRange(0,
                                    MiscUtils.s2ms(duration));
                        }
                    } else if (ld > 0) {
                        mediaGroup.setTimelineRange(
                                MiscUtils.s2ms(mo.getTimelineFrom()),
                                MiscUtils.s2ms(mo.getTimelineTo()));
                    } else {
                        mediaGroup.setTimelineRange(sPos
                                - MiscUtils.s2ms(duration), sPos);
                    }
                } else if (pMode == PermutationMode.COMBINATION_MODE) {
                    if (mo.getTimelineFrom() < mo.getTimelineTo()) {
                        mediaGroup.setTimelineRange(
                                MiscUtils.s2ms(mo.getTimelineFrom())
                                        + timeOffset,
                                timeOffset + MiscUtils.s2ms(mo.getTimelineTo()));
                    } else {
                        mediaGroup.setTimelineRange(timeOffset,
                                MiscUtils.s2ms(duration) + timeOffset);
                    }
                } else if (ld > 0) {
                    mediaGroup.setTimelineRange(
                            MiscUtils.s2ms(mo.getTimelineFrom()),
                            MiscUtils.s2ms(mo.getTimelineTo()));
                } else {
                    mediaGroup.setTimelineRange(timeOffset
                            - MiscUtils.s2ms(duration), timeOffset);
                }
                multiVisuals.add(mediaGroup);
            } else {
                Log.e("VirtualVideo", "onMediaGroupImp:  mScene："
                        + tempScene);
            }
        }
    }


    /**
     * @param ecList
     * @return
     */
    private List<AnimationEffects> buildEffectAnimations(
            List<EffectConfig> ecList) {
        // Keeps typed effects with id -1 in the TREMBLE to SPOTLIGHT ordinal range, and all
        // effects that have a filter id. If EffectAnimationHelper.collect reports false, only the
        // first candidate is kept. Each kept config becomes one or more AnimationEffects.
        List<AnimationEffects> result = new ArrayList<AnimationEffects>();

        if (ecList != null && ecList.size() > 0) {
            List<EffectConfig> outList = new ArrayList<EffectConfig>();
            List<EffectConfig> ecList2 = new ArrayList<EffectConfig>();

            for (EffectConfig ec : ecList) {
                EffectType type = ec.getType();
                if (type != null && -1 == ec.getId()) {
                    if (type.ordinal() >= EffectType.TREMBLE.ordinal()
                            && type.ordinal() <= EffectType.SPOTLIGHT
                            .ordinal()) {
                        ecList2.add(ec);
                    }
                } else if (ec.getId() != -1) {
                    ecList2.add(ec);
                }
            }
            if (!EffectAnimationHelper.collect(outList, ecList2)) {
                if (ecList2.size() > 0)
                    outList.add(ecList2.get(0));
            }
            for (EffectConfig ec : outList) {
                List<AnimationEffects> aeList = EffectAnimationHelper
                        .getAnimations(ec);
                if (aeList != null)
                    result.addAll(aeList);
            }
        }
        return result;
    }

    /**
     * @return
     */
    private List<SEO> buildCaptionSeos() {
        // Each subtitle with a path gets a bound list of SEOs, and each caption gets a bound map
        // from subtitle path to SEO list. All SEOs are returned together so the caller can refill
        // seoList.
        List<SEO> seos = new ArrayList<SEO>();
        for (CaptionLiteObject obj : subtitles) {
            if (TextUtils.isEmpty(obj.getPath()))
                continue;
            List<SEO> list = CaptionSeoBuilder
                    .createSeoList(obj, outputSize);
            obj.bindInternalObject(list);
            seos.addAll(list);
        }
        captionHelper.setOutputSize(outputSize);
        int size = captions.size();
        for (int i = 0; i < size; i++) {
            CaptionObject cobj = captions.get(i);
            List<CaptionLiteObject> obj = cobj.getList();
            Map<String, List<SEO>> seoMap = new HashMap<String, List<SEO>>();
            for (CaptionLiteObject co : obj) {
                List<SEO> list = captionHelper.buildSeos(co);
                seos.addAll(list);
                seoMap.put(co.getPath(), list);
            }
            cobj.bindInternalObject(seoMap);
            // Stores the same object back at its index.
            captions.set(i, cobj);
        }
        return seos;
    }

    private List<VisualM> buildMaskedSubtitleVisuals() {
        // Subtitles without filters are skipped. The rest are grouped in one non-repeating group,
        // and the first filter of the last one becomes the blend source of the single BlendVisualM
        // returned. With no filtered subtitle, the list stays empty.
        List<VisualM> list = new ArrayList<VisualM>();
        if (maskedSubtitles.size() > 0) {
            MGroup group = new MGroup().enableRepeat(false);
            VisualFilterConfig vfc = null;
            for (CaptionLiteObject obj : maskedSubtitles) {
                if (obj.getFilterList() != null
                        && obj.getFilterList().size() > 0) {
                    vfc = (VisualFilterConfig) obj.getFilterList().get(0);
                    group.addChild(CaptionSeoBuilder.createSeo(obj, outputSize));
                }
            }
            if (vfc != null && group.getChildCount() > 0) {
                BlendVisualM blendM = new BlendVisualM(4, group);
                blendM.setBlendSourceFilterType(vfc.getId(), vfc.build());
                list.add(blendM);
            }
        }
        return list;
    }

    /**
     * Only mosaics with a lite object count: its SEO and millisecond timeline form an ExtMosaic
     * bound to the object, and the mosaic's blend visual is added to list.
     */
    private void bindMosaic(DewatermarkObject obj, List<BlendVisualM> list) {
        if (obj.getType() == DewatermarkObject.Type.mosaic) {
            CaptionLiteObject subtitle = obj.getLiteObject();
            if (subtitle != null) {
                SEO seo = CaptionSeoBuilder.createSeo(
                        subtitle, outputSize);
                ExtMosaic mosaic = new ExtMosaic(seo,
                        MiscUtils.s2ms(obj.getTimelineStart()),
                        MiscUtils.s2ms(obj.getTimelineEnd()));
                obj.bindInternalObject(mosaic);
                list.add(mosaic.createBlendVisual());
            }
        }
    }

    private List<BlendVisualM> buildDewatermarkBlends() {
        List<BlendVisualM> list = new ArrayList<BlendVisualM>();
        int size = dewatermarks.size();
        for (int i = 0; i < size; i++) {
            bindMosaic(dewatermarks.get(i), list);
        }
        return list;
    }

    /**
     * Binds each watermark-type object's effect to the object so unbindDewatermark can find it
     * later.
     */
    private List<AnimationEffects> collectWatermarkEffects() {
        List<AnimationEffects> list = new ArrayList<AnimationEffects>();
        int size = dewatermarks.size();
        for (int i = 0; i < size; i++) {
            DewatermarkObject obj = dewatermarks.get(i);
            if (obj.getType() == DewatermarkObject.Type.watermark) {
                AnimationEffects ae = obj.getEffect();
                obj.bindInternalObject(ae);
                list.add(ae);
            }
        }
        return list;
    }

    /**
     * add MV effect
     *
     * @param effect object
     */
    public void addMVEffect(BlendEffectObject effect) {
        // Used only while no MV id is set; setMV clears them.
        mvEffects.add(effect);
    }

    /**
     * @param info
     */
    public VirtualVideo addAEFragment(AEFragmentInfo info) {
        return addAEFragmentInternal(info, 0, 0, false);
    }

    /**
     * add AEFragment
     *
     * @param info
     * @param startTime AEFragment on timeline
     * @return
     */
    public VirtualVideo addAEFragment(AEFragmentInfo info, float startTime) {
        return addAEFragment(info, startTime, 0);
    }

    /**
     * add AEFragment
     *
     * @param info
     * @param startTime timeline start
     * @param endTime   timeline end
     */
    public VirtualVideo addAEFragment(AEFragmentInfo info, float startTime,
                                      float endTime) {
        return addAEFragmentInternal(info, startTime, endTime, false);
    }

    private VirtualVideo addAEFragmentInternal(AEFragmentInfo info,
                                               float startTime, float endTime, boolean usedByClone) {
        // usedByClone marks the track from a loaded MV, which replaces any earlier MV track. A
        // caller's fragment that covers all scenes clears mvId, so no MV loads alongside it.
        AEFragmentTrack track = new AEFragmentTrack(
                (AEFragmentConfig) info, startTime, endTime, usedByClone);
        if (usedByClone) {
            aeFragments.removeAll(mvAeFragments);
            mvAeFragments.clear();
            mvAeFragments.add(track);
        }
        this.aeFragments.add(track);


        if (info.isUseAllScene() && !usedByClone) {
            this.mvId = 0;
        }
        return this;
    }

    /**
     * Remove all AE fragments
     */
    public VirtualVideo clearAEFragments() {
        // Tracks are released through aeHelper before the list is emptied.
        aeHelper.release(this.aeFragments);
        this.aeFragments.clear();
        return this;
    }

    /***
     * Loading Transitional Effects
     */
    private List<OverlapTransition> buildTransitions() {
        // Pairs visualList entries i and i+1 for scene i's transition and skips pairs where either
        // side is shorter than 500 ms. A filter id other than -1 selects a custom shader over the
        // two groups; otherwise TransitionUtils builds the transition, and null results are left
        // out. Each failure is printed and skipped. A 1.2 s transition becomes 1200 ms.
        List<OverlapTransition> list = new ArrayList<OverlapTransition>();
        for (int i = 0; i < scenes.size(); i++) {
            try {
                if (i >= scenes.size())
                    break;
                Transition transition = scenes.get(i).getTransition();
                if (transition == null)
                    continue;
                if (i >= visualList.size())
                    break;
                VisualM fromVisual = visualList.get(i);
                if (i + 1 >= scenes.size())
                    break;
                if (i + 1 >= visualList.size())
                    break;
                VisualM toVisual = visualList.get(i + 1);

                if (fromVisual.getDuration() < 500
                        || toVisual.getDuration() < 500)
                    continue;

                int duration = (int) (transition.getDuration() * 1000f);
                if (transition.getFilterId() != -1) {
                    // 自定义shader
                    VisualM.FilterParams params = TransitionUtils.toFilterParams(transition.getParameter
                            ());
                    TCustomShader shader = new TCustomShader((MGroup) fromVisual, (MGroup) toVisual,
                            transition.getFilterId(), params, duration);
                    list.add(shader);

                } else {

                    OverlapTransition ov = TransitionUtils.createTransition(transition, fromVisual, toVisual, duration);

                    if (ov != null) {
                        list.add(ov);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }


    /**
     * New script object
     *
     * @return a new scene
     */
    public static Scene createScene() {
        return new Scene();
    }

    /**
     * Create a new background music object
     *
     * @param musicPath the path of music
     * @return Music object
     */
    public static Music createMusic(String musicPath) {
        return new Music(musicPath);
    }

    /**
     * Set the export duration of the project.
     *
     * @param duration The resulting duration of the video file is seconds
     */
    public void setExportDuration(float duration) {
        // Converts seconds to whole milliseconds, so 12.3456 becomes 12345; 0 removes the limit.
        this.exportDuration = (int) (duration * 1000);
    }

    /**
     * 释放所有资源
     */
    public void release() {
        this.reset();
    }

    /**
     * Anchor for insertMedia, or null when nothing fits. For subtitles (1), the first MV media or
     * blend visual is used, and only with titling disabled. For effects (2), the custom-draw layer
     * comes first, then the first MV visual, blend visual or SEO. For mosaic and watermark (3, 4),
     * the first SEO is used, only with titling enabled.
     */
    private VisualM findVisualById(int id) {
        VisualM vm = null;
        if (id == 1) {// subtitle
            if (!titlingAndSpEffectEnabled) {
                if (mvMediaList != null && mvMediaList.size() > 0)
                    vm = (VisualM) mvMediaList.get(0);
                else if (blendVisuals.size() > 0)
                    vm = blendVisuals.get(0);
            }
        } else if (id == 2) {// effect
            if (customDrawLayer != null)
                vm = customDrawLayer;
            else if (mvMediaList != null && mvMediaList.size() > 0) {
                for (M mo : mvMediaList) {
                    if (mo instanceof VisualM) {
                        vm = (VisualM) mo;
                        break;
                    }
                }
            } else if (blendVisuals.size() > 0)
                vm = blendVisuals.get(0);
            else if (seoList.size() > 0)
                vm = seoList.get(0);
        } else if ((id == 3 || id == 4)) {// mosaic or watermark effect
            if (titlingAndSpEffectEnabled) {
                if (seoList.size() > 0)
                    vm = seoList.get(0);
            }
        }
        return vm;
    }

}
