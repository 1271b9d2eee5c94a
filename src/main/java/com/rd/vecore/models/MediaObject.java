/*
 * Represents one image or video clip in an editing timeline. Construction probes the file with
 * EnhanceVideoEditor and records its type, size, source rotation, duration and audio presence. The
 * object then holds user settings such as trim and timeline ranges, display rect or corner points,
 * rotation, flip, blending, visual filters, audio filter and animations. Filter and mix settings
 * are pushed to engine ImageObject frames attached through the *Internal methods, either as one
 * frame or as a list. State round-trips through a Parcel marked with a header and a version
 * number, and the copy constructor and clone reuse that path, so a copy keeps only the fields
 * written there.
 */
package com.rd.vecore.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.rd.lib.utils.FileUtils;
import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.effect.EffectRangeManager;
import com.rd.vecore.utils.MiscUtils;
import com.rd.vecore.utils.aefragment.MediaHelper;
import com.rd.vecore.utils.aefragment.MediaObjectConverter;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AspectRatioProvider;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 表示一媒体对象
 */
public class MediaObject implements Parcelable, VisualFilterInterface, AspectRatioProvider {

    /**
     * Delegates to MediaObjectCreator, which builds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MediaObject> CREATOR = new MediaObjectCreator();

    private final String logTag = "MediaObject";

    /**
     * Each constructor creates one manager tied to this instance. setEffectInfos relies on it, so
     * the Parcel paths create it before calling readFromParcel.
     */
    private final EffectRangeManager effectRangeManager;
    private boolean clearImageDefaultAnimation = false;
    /**
     * Stays null until effect infos are set or read from a headered parcel. getEffectInfos never
     * hands out this list itself.
     */
    private ArrayList<EffectInfo> effectInfos = null;
    private Object tag = null;
    private String mediaPath;
    private boolean blendEnabled;
    /**
     * Position on the output timeline in seconds. setTimelineRange also derives the trim end or
     * the image duration from their difference.
     */
    private float timelineFrom = 0, timelineTo = 0;
    private boolean hasAudio;
    /**
     * Seconds within the source. The probing constructor sets them to 0..intrinsicDuration, and
     * getDuration uses their difference.
     */
    private float trimStart, trimEnd;//裁剪源
    /**
     * originalAngle is the rotation reported by the source. getWidth and getHeight swap the
     * intrinsic sizes when it is a quarter turn.
     */
    private int originalAngle = 0, intrinsicWidth, intrinsicHeight;
    private float intrinsicDuration = 0.0f;
    private int id = 0;

    /**
     * Set only by the probing constructor or a parcel read. The image or video kind gates
     * setIntrinsicDuration, setTimelineRange, setMusicFilterType and enableRepeat.
     */
    private MediaType mediaType;
    private float alpha = 1.0f;
    private int angle = 0;
    private boolean audioMute = false;
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
    /**
     * Not range-checked here; setMixFactor passes it unchanged to bound video frames.
     */
    private int mixFactor = 100;
    private float speed = 1.0f;
    private FlipType flipType = FlipType.FLIP_TYPE_NONE;
    /**
     * Used while showByRectF is true.
     */
    private RectF showRectF = new RectF();//显示区域
    private RectF clipRectF = new RectF();//裁剪区域
    private BlendFactorType blendSrcFactor = BlendFactorType.BLEND_GL_SRC_ALPHA;
    private BlendFactorType blendDstFactor = BlendFactorType.BLEND_GL_ONE_MINUS_SRC_ALPHA;
    private BlendEquationMode blendMode = BlendEquationMode.EQUATION_GL_FUNC_ADD;
    @Deprecated
    private List<AnimationObject> animationObjects;
    private List<VisualFilterConfig> filterList;
    /**
     * 0 means nothing is bound. Otherwise it holds the bind ratio passed through
     * MediaHelper.roundTo with 2.
     */
    private float outputAspectRatio = 0.0f;
    /**
     * 用于绑定一个变换帧
     */
    private ImageObject boundImage;
    /**
     * 用于绑定多个变换帧
     */
    private List<ImageObject> boundImages;
    private MaskObject maskObject;

    /**
     * Only stored and returned; it is not written to the parcel, so copies start with false.
     */
    private boolean independentMixFactor;
    private MusicFilterType musicFilterType = null;
    private MusicFilterType.MusicReverbOption[] echoParam = null;
    private MusicFilterType.MusicReverbOption[] reverbParam = null;
    /**
     * Takes effect only with MUSIC_FILTER_CUSTOM, and is clamped to 0..1 when set that way.
     */
    private float pitch = 0.5f;
    /**
     * The four corner points are used while showByRectF is false and are set together by
     * setShowPointFs.
     */
    private PointF leftTop;
    private PointF rightTop;
    private PointF leftBottom;
    private PointF rightBottom;
    /**
     * Chooses between showRectF (true) and the four corner points (false). Each of the two setters
     * switches it to its own mode.
     */
    private boolean showByRectF = true;
    /**
     * True for sources whose MIME is image/gif. Such images keep their source duration because
     * setIntrinsicDuration ignores them.
     */
    private boolean motionImage = false;
    private boolean repeatEnabled = false;
    private boolean backgroundVisible = true;
    /**
     * The default is one of the two ids setBackgroundFilterType accepts. The param default of 0.1
     * lies inside the 0..1 range that setter clamps to.
     */
    private int backgroundFilterType = 65548;
    private float backgroundFilterParam = 0.1f;
    private List<AnimationGroup> animationGroups;
    /**
     * Combined with the global RdVECore flag in isForceSWDecoder, where the global flag wins.
     */
    private boolean forceSWDecoder = false;

    /**
     * Used by the creator. The manager must exist before readFromParcel because a headered parcel
     * calls setEffectInfos.
     */
    private MediaObject(Parcel in) {
        effectRangeManager = new EffectRangeManager(this);
        readFromParcel(in);
    }

    /**
     * A null engine result, or an object that is neither VideoObject nor ImageObject, raises
     * InvalidArgumentException. The engine object is only read and is recycled in finally, so no
     * reference to it is kept. Its duration is divided by 1000 to give seconds, and the trim spans
     * the whole source.
     */
    public MediaObject(Context context, String videoPath) throws InvalidArgumentException {
        final M obj = EnhanceVideoEditor.createMediaObject(context, videoPath);
        if (obj == null) {
            throw new InvalidArgumentException(videoPath + " is not image or video");
        }
        try {
            // The test is a case-sensitive suffix check with no dot required. Such paths get
            // blending on, so their alpha channel is used as setBlendEnabled describes.
            if (videoPath.endsWith("png"))
                setBlendEnabled(true);

            id = obj.getId();
            intrinsicDuration = obj.getIntrinsicDuration() / 1000f;
            trimStart = 0;
            trimEnd = intrinsicDuration;
            if (obj instanceof VideoObject) {
                mediaType = MediaType.MEDIA_VIDEO_TYPE;
                hasAudio = ((VideoObject) obj).isHasAudio();
            } else if (obj instanceof ImageObject) {
                mediaType = MediaType.MEDIA_IMAGE_TYPE;
                // The MIME comparison ignores case on both sides.
                motionImage = "image/gif".toLowerCase().equals(obj.getMime().toLowerCase());
            } else {
                throw new InvalidArgumentException(videoPath + " is not image or video");
            }
            // Rotation and size are read through an ImageObject cast for both media kinds.
            originalAngle = ((ImageObject) obj).getAngle();
            intrinsicWidth = ((ImageObject) obj).getIntrinsicWidth();
            intrinsicHeight = ((ImageObject) obj).getIntrinsicHeight();
        } finally {
            if (obj != null)
                obj.recycle();
        }
        // The final manager field is set only after probing succeeds; any exception leaves the
        // constructor before this point.
        this.mediaPath = videoPath;
        effectRangeManager = new EffectRangeManager(this);
    }

    /**
     * Passes a null Context to the probing constructor.
     */
    public MediaObject(String videoPath) throws InvalidArgumentException {
        this(null, videoPath);
    }

    /**
     * Copies by writing the source into a temporary Parcel, rewinding to 0 and reading it back.
     * Fields writeToParcel skips take their field defaults in the copy: bound frames, output
     * ratio, blend settings, independentMixFactor and forceSWDecoder. A tag carries over only when
     * it is Parcelable.
     */
    public MediaObject(MediaObject obj) {
        effectRangeManager = new EffectRangeManager(this);
        Parcel parcel = Parcel.obtain();
        obj.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        readFromParcel(parcel);
        parcel.recycle();
    }

    /**
     * 获取EffectManager二次封装 效果对象管理器
     */
    public EffectRangeManager getInternalObj() {
        return effectRangeManager;
    }

    /**
     * 需要设置顺序，左上-》右上 -》左下-》右下
     */
    public MediaObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        this.leftTop = lt;
        this.rightTop = rt;
        this.leftBottom = lb;
        this.rightBottom = rb;
        showByRectF = false;
        return this;
    }

    @Override
    public String toString() {
        return "MediaObject{" +
                "mMediaPath='" + mediaPath + "' line:" + timelineFrom + " <>" + timelineTo + " trim:"
                + trimStart + "<>" + trimEnd + " mShowRectF:" + showRectF +

                '}';
    }

    public PointF getLt() {
        return leftTop;
    }

    public PointF getRt() {
        return rightTop;
    }

    public PointF getLb() {
        return leftBottom;
    }

    public PointF getRb() {
        return rightBottom;
    }

    /**
     * True by default and after setShowRectF, false after setShowPointFs. The getLt..getRb points
     * apply only in the false case.
     */
    public boolean isShowByRectF() {
        return showByRectF;
    }

    /**
     * 透明度，取值范围 0~1
     * <p/>
     * 该方法与
     * {@link #setBlendEnabled(boolean)}
     * {@link #setBlendParameters(MediaObject.BlendFactorType)}
     * 一起使用
     */

    public float getAlpha() {
        return alpha;
    }

    /**
     * Clamps to 0..1, so 1.3 gives 1 and -0.2 gives 0. A NaN input passes through both Math calls
     * unchanged.
     */
    public MediaObject setAlpha(float alpha) {
        this.alpha = Math.min(1.0f, Math.max(0.0f, alpha));
        return this;
    }

    /**
     * 背景是否显示。
     */
    public boolean isBackgroundVisiable() {
        return backgroundVisible;
    }

    /**
     * @return {@link RdVECore#FILTER_ID_GAUSSIAN_BLUR} / {@link RdVECore#FILTER_ID_DARK}
     */
    public int getBackgroundFilterType() {
        return backgroundFilterType;
    }

    /**
     * @return 背景滤镜参数，NaN 表示未指定
     */
    public float getBackgroundFilterParam() {
        return backgroundFilterParam;
    }

    /**
     * 是否显示背景，默认显示
     */
    public MediaObject setBackgroundVisiable(boolean visible) {
        this.backgroundVisible = visible;
        return this;
    }

    /**
     * Passes NaN as the param, which getBackgroundFilterParam documents as unspecified.
     */
    public MediaObject setBackgroundFilterType(int filterId) {
        return setBackgroundFilterType(filterId, Float.NaN);
    }

    /**
     * 当裁剪框不占满整个取景框，底部背景可设置模糊或者暗色。
     *
     * @param type 背景类型：{@link RdVECore#FILTER_ID_DARK} / {@link RdVECore#FILTER_ID_GAUSSIAN_BLUR}
     */
    public MediaObject setBackgroundFilterType(int type, float param) {
        // Any other type only logs an error, leaves both fields unchanged and still returns this
        // for chaining. A NaN param is kept as NaN; other params are clamped to 0..1, so 1.5 gives
        // 1.
        if (type != 65548
                && type != 65547) {
            Log.e(logTag, "setBackgroundFilterType failed,only support FILTER_ID_GAUSSIAN_BLUR / FILTER_ID_DARK");
        } else {
            backgroundFilterType = type;
            if (Float.isNaN(param)) {
                backgroundFilterParam = Float.NaN;
            } else {
                backgroundFilterParam = Math.min(1, Math.max(param, 0));
            }
        }
        return this;
    }

    public MediaObject setAnimationList(List<AnimationObject> animationObjects) {
        // Replaces every group. The list is cleared first, then a non-empty list becomes one
        // AnimationGroup, while null or empty input leaves no groups. The deprecated
        // animationObjects field is not touched.
        this.clearAnimationGroup();
        if (animationObjects !=null && animationObjects.size() > 0) {
            animationGroups.add(new AnimationGroup(animationObjects));
        }
        return this;
    }
    public MediaObject clearAnimationGroup() {
        // Creates the list lazily, so getAnimGroupList is non-null after any animation setter.
        // Before that it is null unless a parcel read filled it.
        if(animationGroups == null) {
            animationGroups = new ArrayList<AnimationGroup>();
        } else {
            animationGroups.clear();
        }
        return this;
    }
    public List<AnimationGroup> getAnimGroupList() {
        return animationGroups;
    }
    public MediaObject addAnimationGroup(AnimationGroup animationObjects) {
        if (animationGroups == null) {
            animationGroups = new ArrayList<AnimationGroup>();
        }
        // Null groups and groups whose isValid() returns false are dropped without notice.
        if (animationObjects != null && animationObjects.isValid()) {
            animationGroups.add(animationObjects);
        }
        return this;
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        return filterList;
    }

    /**
     * 获取此对象输出的显示比例
     */
    public float getOutputAspectRatio() {
        return outputAspectRatio;
    }

    /**
     * 绑定一个变换帧
     *
     * @param in          变换帧
     * @param aspectRatio 输出比例视频比例
     */
    public void bindImageObjectInternal(ImageObject in, float aspectRatio) {
        // Binding one frame drops any list built by addBindedImageObjectInternal, because the two
        // modes are exclusive; a null frame leaves the list in place. Filters are then reapplied
        // so the frame receives the current filter list.
        boundImage = in;
        outputAspectRatio = MediaHelper.roundTo(aspectRatio, 2);
        if (boundImage != null) {
            clearBoundImages();
        }

        applyFilters();
    }

    private void clearBoundImages() {
        if (boundImages != null) {
            boundImages.clear();
            boundImages = null;
        }
    }

    /**
     * 清除绑定的图像帧
     */
    public void cleanBindedImageObjectInternal() {
        // Returns to the unbound state with an output ratio of 0.
        clearBoundImages();
        boundImage = null;
        outputAspectRatio = 0f;
    }

    /**
     * 绑定帧，可绑定多个。
     */
    public void addBindedImageObjectInternal(ImageObject in, float aspectRatio) {
        // A null frame is ignored entirely, the ratio included. Otherwise the frame is appended
        // and any single bound frame is cleared. Filters are not applied here; list frames get
        // them on the next changeFilter, changeFilterList or bind call through applyFilters.
        if (in != null) {
            if (boundImages == null)
                boundImages = new ArrayList<>();

            boundImages.add(in);
            outputAspectRatio = MediaHelper.roundTo(aspectRatio, 2);
            boundImage = null;
        }
    }

    /**
     * 设置视频滤镜配置列表。
     *
     * @param filterList 滤镜配置列表
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> filterList) throws InvalidArgumentException {
        // Null entries are skipped. A null or all-null input ends up holding only the default
        // filter that applyFilters inserts.
        clearFilterList();

        if (filterList != null) {
            for (int i = 0, size = filterList.size(); i < size; i++) {
                VisualFilterConfig vfc = filterList.get(i);
                if (vfc != null)
                    this.filterList.add(vfc);
            }
        }
        applyFilters();
    }

    /**
     * 用于单个滤镜设置
     *
     * @see #changeFilter(VisualFilterConfig)
     */
    @Override
    public void changeFilter(int filterId, float... params) throws InvalidArgumentException {
        // Earlier filters are discarded, and the params go to VisualFilterConfig unchanged.
        clearFilterList();
        filterList.add(new VisualFilterConfig(filterId, params));
        applyFilters();
    }

    private void clearFilterList() {
        if (filterList == null) {
            filterList = new ArrayList<>();
        } else {
            filterList.clear();
        }
    }

    /**
     * 用于单个滤镜配置设置
     *
     * @see #changeFilterList(List)
     * @see #changeFilter(int, float...)
     */
    @Override
    public void changeFilter(VisualFilterConfig vfc) throws InvalidArgumentException {
        clearFilterList();
        if (vfc != null)
            filterList.add(vfc);
        applyFilters();
    }

    /**
     * 设置滤镜
     */
    private void applyFilters() {
        // An empty or null list becomes a single VisualFilterConfig(0), so after any filter change
        // the list is non-empty for the loops below and for getFilterList.
        if (filterList == null ||
                filterList.size() == 0) {
            filterList = new ArrayList<>();
            filterList.add(new VisualFilterConfig(0));
        }

        // The single bound frame is handled by MediaHelper, and frames bound as a list are filled
        // below.
        MediaHelper.applyFilters(boundImage, this, outputAspectRatio);

        if (boundImages != null) {
            for (ImageObject image : boundImages) {
                if (image != null) {
                    // The flag is true only on the first addFilterType call per image and false
                    // afterwards, whether that call adds a filter or an effect.
                    boolean bFirst = true;
                    for (int i = 0; i < filterList.size(); i++) {
                        VisualFilterConfig vfc = filterList.get(i);
                        image.addFilterType(vfc.getId(), vfc.build(), bFirst);
                        bFirst = false;
                    }
                    if (effectInfos != null) {
                        for (int i = 0, size = effectInfos.size(); i < size; i++) {
                            EffectInfo info = effectInfos.get(i);
                            // Effects with filter id -1 are skipped. A range with start >= end or
                            // end <= 0 is added with no timeline range. Otherwise both bounds go
                            // through MiscUtils.s2ms, so 1.5 to 3.0 becomes s2ms(1.5) to
                            // s2ms(3.0).
                            if (info.getFilterId() != -1) {
                                if (info.getStartTime() >= info.getEndTime()
                                        || info.getEndTime() <= 0) {
                                    image.addFilterType(info.getFilterId(), new VisualM.FilterParams(), bFirst);
                                } else {
                                    image.addFilterType(info.getFilterId(), new VisualM.FilterParams()
                                            .setTimelineRange(MiscUtils.s2ms(info.getStartTime()),
                                                    MiscUtils.s2ms(info.getEndTime())), bFirst);
                                }
                                bFirst = false;
                            }
                        }
                    }
                    // Called once per image, after all of its filters and effects.
                    image.addFilterTypeFinished();
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * 获取对象在时间线上的时长。<br/>
     * 对于图片时长，可通过{@link #setIntrinsicDuration(float)}设置
     * <p/>
     * <p>
     * <br>
     * 计算时长：对于视频类型：<b>结束时间trimEnd</b>-<b>开始时间trimStart </b></br>
     * <br>
     * 对于图片类型：{@link #getIntrinsicDuration()}</br>
     * <p/>
     * <p>
     * <br>
     * {@link #setTimeRange(float, float)}、<b>
     * {@link #setIntrinsicDuration(float)}</b>用来控制时长
     */
    public float getDuration() {
        // Divides the trim span by speed: trim 2..8 at speed 2 gives 3. A span of 0 or NaN falls
        // back to intrinsicDuration, so a 5 s static image with equal trims at speed 1 reports 5.
        // A speed of 0 makes the division yield infinity or NaN.
        float result = trimEnd - trimStart;
        if (Float.isNaN(result) || result == 0) {
            result = getIntrinsicDuration();
        }
        return result / speed;
    }

    /**
     * 设置图片的时长。只对静态图片类型有效
     *
     * @param second 单位：秒
     * @see #setTimeRange(float, float)
     */
    public MediaObject setIntrinsicDuration(final float second) {
        // Ignored for videos and motion images. For a static image it also resets the trim, so 4
        // gives trim 0..4 and a duration of 4/speed. setTimelineRange calls this too.
        if (mediaType == MediaType.MEDIA_IMAGE_TYPE && !isMotionImage()) {
            this.intrinsicDuration = second;
            trimStart = 0;
            trimEnd = intrinsicDuration;
        }
        return this;
    }

    /**
     * 获取对象的内部时长，单位：秒;
     * <p/>
     * <br>对于视频类型：即为视频时长</br>
     * <br>对于图片类型：对于动态图为原始时长；对于静态图为用户设置的时长。<br>
     */
    public float getIntrinsicDuration() {
        return intrinsicDuration;
    }

    /***焦点区域**/
    public RectF getShowRectF() {
        return showRectF;
    }

    /**
     * Stores a copy and switches from corner points back to rect mode.
     */
    public MediaObject setShowRectF(RectF showRectF) {
        this.showRectF = new RectF(showRectF);
        this.showByRectF = true;
        return this;
    }

    //getDisAspectRatio这个函数需要使用到这个
    public RectF getClipRectF() {
        return clipRectF;
    }

    /***裁剪框区域**/
    public MediaObject setClipRectF(RectF clipRectF) {
        // Both clip setters store a new RectF built from the argument, so later changes to the
        // argument do not reach this object.
        this.clipRectF = new RectF(clipRectF);
        return this;
    }

    public MediaObject setClipRect(Rect clipRect) {
        this.clipRectF = new RectF(clipRect);
        return this;
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Adds the user and source angles without normalizing, so 270 + 90 gives 360.
     */
    public int getAngleInternal() {
        return angle + originalAngle;
    }

    /**
     * 获取原始角度
     */
    public int getOriginalAngle() {
        return originalAngle;
    }

    /**
     * 设置旋转角度
     *
     * @param angle 角度
     */
    public MediaObject setAngle(int angle) {
        // Brings -360..-1 into 0..359 and folds large values, so -90 gives 270 and 450 gives 90.
        // Values below -360 stay negative because Java's % keeps the sign: -450 gives -90.
        this.angle = (angle + 360) % 360;
        return this;
    }

    public FlipType getFlipType() {
        return flipType;
    }

    public MediaObject setFlipType(FlipType flipType) {
        this.flipType = flipType;
        return this;
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    public void setAspectRatioFitMode(AspectRatioFitMode aspectRatioFitMode) {
        this.aspectRatioFitMode = aspectRatioFitMode;
    }

    public int getMixFactor() {
        return mixFactor;
    }

    public MediaObject setAudioMute(boolean audioMute) {
        this.audioMute = audioMute;
        return this;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public int getWidth() {
        // Applies only the source rotation: stored 1920x1080 frames with an original angle of 90
        // report width 1080. The user angle is ignored here, and getWidthInternal returns the
        // stored value.
        if (originalAngle % 180 == 0) {
            return intrinsicWidth;
        } else
            return intrinsicHeight;
    }

    public int getHeight() {
        if (originalAngle % 180 == 0) {
            return intrinsicHeight;
        } else
            return intrinsicWidth;
    }

    public int getWidthInternal() {
        return intrinsicWidth;
    }

    public int getHeightInternal() {
        return intrinsicHeight;
    }

    /**
     * 设置对象与其他Video合并时的混合因子。
     *
     * @see #setIndependentMixFactor(boolean)
     */
    public MediaObject setMixFactor(int mixFactor) {
        // Also pushed to bound frames that are VideoObject instances, whether bound singly or as a
        // list. Frames bound later do not receive it from this call.
        this.mixFactor = mixFactor;
        if (boundImage != null) {
            if (boundImage instanceof VideoObject) {
                ((VideoObject) boundImage).setMixFactor(mixFactor);
            }
        }
        if (boundImages != null && boundImages.size() > 0) {
            for (ImageObject obj : boundImages) {
                if (obj != null && obj instanceof VideoObject) {
                    ((VideoObject) obj).setMixFactor(mixFactor);
                }
            }
        }
        return this;
    }

    /**
     * 媒体对象的地址
     */
    public String getMediaPath() {
        return mediaPath;
    }

    public float getTrimStart() {
        return trimStart;
    }

    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * 设置裁剪时间
     *
     * @param trimStart 开始时间，单位：秒
     * @param trimEnd   结束时间，单位：秒
     * @see #setTimelineRange(float, float)
     */
    public MediaObject setTimeRange(float trimStart, float trimEnd) {
        // Clamps only from above: with an intrinsic duration of 10, (3, 12) gives 3..10. Negative
        // or reversed values are stored as given. Equal values make getDuration fall back to the
        // intrinsic duration.
        this.trimStart = Math.min(getIntrinsicDuration(), trimStart);
        this.trimEnd = Math.min(getIntrinsicDuration(), trimEnd);
        return this;
    }


    /**
     * 对象在时间线上的起始时间。
     * <br>注：对于视频类型，也间接调整了裁剪结束时间</br>
     * <p>
     *
     * @param from 位置时间，单位：秒
     * @param to   结束时间，单位：秒
     * @see #setTimeRange(float, float)
     */
    public MediaObject setTimelineRange(float from, float to) {
        // Stores the timeline bounds as given. For static images, a positive span becomes the new
        // intrinsic duration with trim 0..span. For videos, trimEnd moves to trimStart + span
        // capped at the intrinsic duration: trimStart 3, span 5, intrinsic 10 gives 8, and span 9
        // gives 10. A zero or negative span changes only the bounds.
        this.timelineFrom = from;
        this.timelineTo = to;

        float duration = timelineTo - timelineFrom;

        if (mediaType == MediaType.MEDIA_IMAGE_TYPE) {
            //重新设置时长
            if (!isMotionImage() && duration > 0) {
                setIntrinsicDuration(duration);
            }
        } else if (mediaType == MediaType.MEDIA_VIDEO_TYPE) {
            if (duration > 0) {
                trimEnd = Math.min(getIntrinsicDuration(), trimStart + duration);
            }
        }
        return this;
    }

    /**
     * 获取在时间线上的起始时间
     */
    public float getTimelineFrom() {
        return timelineFrom;
    }

    /**
     * 获取在时间线上的结束时间
     */
    public float getTimelineTo() {
        return timelineTo;
    }

    /**
     * 获取线路上的媒体一段时长，单位:秒
     */
    public float getLineDuration() {
        // Rounds the span to 3 decimals, half up, through BigDecimal, so 3.14159 gives 3.142.
        BigDecimal b = new BigDecimal(timelineTo - timelineFrom);
        return b.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }


    /**
     * 视频变速倍率
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 设置变速倍率
     */
    public MediaObject setSpeed(float speed) {
        // No range check; getDuration divides by this value.
        this.speed = speed;
        return this;
    }

    /**
     * 返回是否有声音，视频无声音时为false;
     */
    public boolean isHasAudio() {
        return hasAudio;
    }

    public MediaObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }

    public MediaObject setMaskObject(MaskObject maskObject) {
        this.maskObject = maskObject;
        return this;
    }

    public MaskObject getMaskObject() {
        return maskObject;
    }

    /**
     * 开启混合模式。混合模式时对象的透明通道才有效
     */
    public void setBlendEnabled(boolean enable) {
        // Not written to the parcel, so copies and clones start with false even for png sources.
        this.blendEnabled = enable;
    }

    /**
     * @see #setBlendEnabled(boolean)
     */
    public boolean isBlendEnabled() {
        return blendEnabled;
    }

    /**
     * 设置对象混合参数
     */
    public boolean setBlendParameters(BlendFactorType src) {
        return setBlendParameters(src, BlendFactorType.BLEND_GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * 设置对象混合参数
     */
    public boolean setBlendParameters(BlendFactorType src, BlendFactorType dst) {
        return setBlendParameters(src, dst, BlendEquationMode.EQUATION_GL_FUNC_ADD);
    }

    /**
     * 设置对象混合参数
     */
    public boolean setBlendParameters(BlendFactorType src, BlendFactorType dst, BlendEquationMode mode) {
        // Stores the values unchecked and always returns true. Blend settings are not parceled
        // either.
        this.blendSrcFactor = src;
        this.blendDstFactor = dst;
        this.blendMode = mode;
        return true;
    }

    public BlendFactorType getBlendSrcFactor() {
        return blendSrcFactor;
    }

    public BlendFactorType getBlendDstFactor() {
        return blendDstFactor;
    }

    public BlendEquationMode getBlendMode() {
        return blendMode;
    }

    /**
     * 设置tag标签。
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 开发者预留标签。
     */
    public Object getTag() {
        return tag;
    }

    public boolean isForceSWDecoder() {
        // The global RdVECore setting wins, and the per-object flag matters only when the global
        // one is off.
        if (RdVECore.isForceSWDecoder())
            return true;
        return this.forceSWDecoder;
    }

    /**
     * 设置是否强制软解。默认false；相对于 RdVECore.setForceSWDecoder()方法优先级低。
     *
     * @see RdVECore#setForceSWDecoder(boolean)
     */
    public MediaObject setForceSWDecoder(boolean forceSWDecoder) {
        this.forceSWDecoder = forceSWDecoder;
        return this;
    }

    /**
     * 计算基本裁剪框
     */
    public static void getClipSrcRect(int w, int h, float dstRatio, Rect clip) {
        // Delegates to the engine's M, which writes the result into clip.
        M.getClipSrcRect(w, h, dstRatio, clip);
    }

    @Override
    public float getDisAspectRatio(float aspectRatio) {
        // The show rect wins unless it is empty or exactly the unit square 1x1. Next comes the
        // clip rect, then the media size, which already includes the original rotation. The size
        // is swapped again when the user angle is a quarter turn, e.g. 1920x1080 at angle 90 gives
        // 1080/1920. When no source applies, the incoming ratio is used. The result goes through
        // MediaHelper.roundTo with 2 places.
        if (!showRectF.isEmpty() &&
                (showRectF.width() != showRectF.height() || showRectF.width() != 1.0f)) {
            aspectRatio = showRectF.width() / showRectF.height();
        } else if (!clipRectF.isEmpty()) {
            aspectRatio = clipRectF.width() / clipRectF.height();
        } else if (getWidth() != 0 && getHeight() != 0) {
            if (getAngle() % 180 == 0) {
                aspectRatio = getWidth() / (float) getHeight();
            } else {
                aspectRatio = getHeight() / (float) getWidth();
            }
        }
        return MediaHelper.roundTo(aspectRatio, 2);
    }

    /**
     * 是否使用独立混合因子，默认false
     */
    public boolean isIndependentMixFactor() {
        return independentMixFactor;
    }

    public MediaObject setIndependentMixFactor(boolean independentMixFactor) {
        this.independentMixFactor = independentMixFactor;
        return this;
    }


    @Override
    public MediaObject clone() {
        // Goes through the Parcel copy constructor, so the same copy limits apply.
        return new MediaObject(this);
    }

    /**
     * Written before the version so readFromParcel can tell this format from headerless data.
     */
    private static final String HEADER = "181224mediaobj";

    /**
     * Raise this when adding fields; the reader gates each newer field on the version it reads.
     */
    private static final int VERSION = 7;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly. Newer fields sit right after the
        // version, newest first, matching the descending version checks on the read side. Enums
        // are stored as ordinals with -1 for null, so reordering enum constants changes how stored
        // data is read back.
        dest.writeString(HEADER);
        dest.writeInt(VERSION);
        dest.writeByte((byte) (motionImage ? 1 : 0));
        dest.writeParcelableArray(echoParam, flags);
        dest.writeParcelableArray(reverbParam, flags);
        dest.writeFloat(pitch);
        dest.writeByte((byte) (repeatEnabled ? 1 : 0));
        dest.writeByte((byte) (clearImageDefaultAnimation ? 1 : 0));
        dest.writeInt(musicFilterType == null ? -1 : musicFilterType.ordinal());
        dest.writeTypedList(effectInfos);
        dest.writeString(mediaPath);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        dest.writeByte((byte) (hasAudio ? 1 : 0));
        dest.writeInt(mixFactor);
        dest.writeFloat(speed);
        dest.writeInt(aspectRatioFitMode == null ? -1 : aspectRatioFitMode.ordinal());
        dest.writeInt(angle);
        dest.writeInt(originalAngle);

        dest.writeInt(flipType == null ? -1 : flipType.ordinal());
        dest.writeParcelable(showRectF, flags);
        dest.writeParcelable(clipRectF, flags);

        dest.writeInt(intrinsicWidth);
        dest.writeInt(intrinsicHeight);

        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeByte((byte) (audioMute ? 1 : 0));
        dest.writeInt(id);
        dest.writeFloat(intrinsicDuration);
        dest.writeFloat(timelineFrom);
        dest.writeFloat(timelineTo);
        dest.writeFloat(alpha);
        dest.writeTypedList(getFilterList());
        dest.writeTypedList(animationObjects);
        // A tag that is not Parcelable is written as null and is lost in copies.
        if (tag == null || (!(tag instanceof Parcelable))) {
            dest.writeParcelable(null, flags);
        } else {
            dest.writeParcelable((Parcelable) tag, flags);
        }

        dest.writeParcelable(maskObject, flags);
        dest.writeParcelable(leftTop, flags);
        dest.writeParcelable(rightTop, flags);
        dest.writeParcelable(leftBottom, flags);
        dest.writeParcelable(rightBottom, flags);
        dest.writeByte((byte) (showByRectF ? 1 : 0));
        dest.writeByte((byte) (backgroundVisible ? 1 : 0));
        dest.writeInt(backgroundFilterType);
        dest.writeFloat(backgroundFilterParam);

        dest.writeTypedList(animationGroups);
    }

    public void readFromParcel(Parcel in) {
        // Saved so that data without the header can be read again from its start.
        final int position = in.dataPosition();
        boolean hasHeader = HEADER.equals(in.readString());

        // Each version from 2 to 7 adds one field group read below, newest first. The effect list
        // is read for any headered data.
        if (hasHeader) {
            int version = in.readInt();
            if (version >= 7) {
                motionImage = in.readByte() == 1;
            }
            if (version >= 6) {
                // readParcelableArray returns a Parcelable[], so copy into a typed array
                Parcelable[] a = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (a != null) {
                    echoParam = Arrays.copyOf(a, a.length, MusicFilterType.MusicReverbOption[].class);
                }
                a = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (a != null) {
                    reverbParam = Arrays.copyOf(a, a.length, MusicFilterType.MusicReverbOption[].class);
                }
            }
            if (version >= 5) {
                pitch = in.readFloat();
            }

            if (version >= 4) {
                repeatEnabled = in.readByte() == 1;
            }
            if (version >= 3) {
                clearImageDefaultAnimation = in.readByte() == 1;
            }

            if (version >= 2) {
                int musicOrdinal = in.readInt();
                // -1 maps back to null; other values index values(), so an ordinal past the enum's
                // end throws.
                musicFilterType = (musicOrdinal == -1) ? null : MusicFilterType.values()[musicOrdinal];
            }
            // Effect infos pass through setEffectInfos, and so through the range manager with the
            // current single bound frame. That frame is null during reads from the constructors.
            final ArrayList<EffectInfo> tmp = in.createTypedArrayList(EffectInfo.CREATOR);
            if (tmp != null) {
                setEffectInfos(tmp);
                tmp.clear();
            }
        } else {
            // Without a header, effect infos are cleared and the stream is rewound, so the string
            // just consumed is read again as mediaPath.
            effectInfos = null;
            in.setDataPosition(position);
        }
        mediaPath = in.readString();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        hasAudio = in.readByte() != 0;
        mixFactor = in.readInt();
        speed = in.readFloat();
        int aspectOrdinal = in.readInt();
        setAspectRatioFitMode(aspectOrdinal == -1 ? null : AspectRatioFitMode.values()[aspectOrdinal]);
        angle = in.readInt();
        originalAngle = in.readInt();

        int flipOrdinal = in.readInt();
        flipType = flipOrdinal == -1 ? null : FlipType.values()[flipOrdinal];

        showRectF = in.readParcelable(RectF.class.getClassLoader());
        clipRectF = in.readParcelable(RectF.class.getClassLoader());

        intrinsicWidth = in.readInt();
        intrinsicHeight = in.readInt();

        int typeOrdinal = in.readInt();
        mediaType = (typeOrdinal == -1) ? null : MediaType.values()[typeOrdinal];

        audioMute = in.readByte() != 0;
        id = in.readInt();
        intrinsicDuration = in.readFloat();

        timelineFrom = in.readFloat();
        timelineTo = in.readFloat();

        alpha = in.readFloat();
        // writeTypedList of null reads back here as null, so filterList and the animation lists
        // can be null after a read. applyFilters replaces a null filter list with the default
        // filter.
        filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
        animationObjects = in.createTypedArrayList(AnimationObject.CREATOR);
        // The tag is loaded with this class's class loader.
        tag = in.readParcelable(getClass().getClassLoader());
        maskObject = in.readParcelable(MaskObject.class.getClassLoader());

        leftTop = in.readParcelable(PointF.class.getClassLoader());
        rightTop = in.readParcelable(PointF.class.getClassLoader());
        leftBottom = in.readParcelable(PointF.class.getClassLoader());
        rightBottom = in.readParcelable(PointF.class.getClassLoader());
        showByRectF = in.readByte() != 0;
        backgroundVisible = in.readByte() != 0;
        backgroundFilterType = in.readInt();
        backgroundFilterParam = in.readFloat();
        animationGroups = in.createTypedArrayList(AnimationGroup.CREATOR);
    }

    /**
     * 该方法创建媒体对象副本到指定文件夹中
     *
     * @param subPath 目标目录
     * @return {@code null} {@see FileUtils#isExist(String)},<br/>
     * 否则为 相同对象，但路径为新路径。
     */
    public MediaObject moveToDraft(String subPath) {
        // Returns null when FileUtils.isExist reports the directory missing. A path that already
        // contains subPath as a substring counts as already inside it and is cloned without
        // copying.
        if (!FileUtils.isExist(subPath)) {
            return null;
        }

        if (mediaPath.contains(subPath)) {
            return clone();
        }
        File file = new File(mediaPath);
        // The copy keeps the source file name inside subPath. The returned clone points at the
        // copy if it was made, and this object keeps its original path.
        File xpk = new File(subPath, file.getName());
        MediaObject ret = clone();
        // If the copy fails, the clone keeps the original path.
        if (FileUtils.syncCopyFile(file, xpk, null)) {
            ret.mediaPath = xpk.getAbsolutePath();
        }
        return ret;
    }

    /**
     * 获取设置回音效果
     *
     * @see MusicFilterType
     */
    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return echoParam;
    }

    /**
     * 获取设置音频效果
     */
    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return reverbParam;
    }

    /**
     * 获取音频滤镜
     *
     * @see #setMusicFilterType(MusicFilterType)
     */
    public MusicFilterType getMusicFilterType() {
        return musicFilterType;
    }

    /**
     * 设置音频滤镜和参数
     *
     * @see #setMusicFilterType(MusicFilterType, float)
     */
    public void setMusicFilterType(MusicFilterType MusicFilterType) {
        // Passes pitch 0, which is used only for MUSIC_FILTER_CUSTOM and then stays 0 after
        // clamping.
        setMusicFilterType(MusicFilterType, 0);
    }

    /**
     * 设置音频滤镜和参数
     *
     * @param musicFilterType {@link MusicFilterType#MUSIC_FILTER_NORMAL} 无效果
     * @param pitch           警惕：如果pitch参数传递错误，则will not work
     * @see #setMusicFilterType(MusicFilterType, float, MusicFilterType.MusicReverbOption[], MusicFilterType.MusicReverbOption[])
     */
    public void setMusicFilterType(MusicFilterType musicFilterType, float pitch) {
        setMusicFilterType(musicFilterType, pitch, null, null);
    }

    /**
     * 效果调整
     *
     * @param pitch       {@link MusicFilterType#MUSIC_FILTER_CUSTOM } 调节效果,0.5表示默认。
     * @param echoParam   {@link MusicFilterType#MUSIC_FILTER_CUSTOM } 调节效果，回声效果。
     * @param reverbParam {@link MusicFilterType#MUSIC_FILTER_CUSTOM } 调节效果，混响效果。
     *                    警惕：如果pitch参数，echoParam，reverbParam传递错误，则will not work,效果自己试验。
     * @see #getMusicFilterType()
     * @see MusicFilterType.MusicReverbOption
     */
    public void setMusicFilterType(MusicFilterType musicFilterType, float pitch,
                                   MusicFilterType.MusicReverbOption[] echoParam,
                                   MusicFilterType.MusicReverbOption[] reverbParam) {
        // Ignored for non-video objects. Pitch, echo and reverb are stored only for
        // MUSIC_FILTER_CUSTOM; other types leave earlier custom values in place. Pitch is clamped
        // to 0..1, so 1.4 gives 1.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            this.musicFilterType = musicFilterType;
            boolean isCustom = false;
            if (this.musicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM) {
                isCustom = true;
            }
            if (isCustom) {
                this.pitch = Math.min(1, Math.max(0, pitch));
                this.echoParam = echoParam;
                this.reverbParam = reverbParam;
            }
            // Only the single bound frame gets the audio filter here; list-bound frames are not
            // updated. A null type is sent as MUSIC_FILTER_NORMAL. Custom types send params built
            // by MediaObjectConverter, and other types send null params.
            if (boundImage != null) {
                ((VideoObject) boundImage).setAudioFilterType((musicFilterType == null ?
                                MusicFilterType.MUSIC_FILTER_NORMAL : musicFilterType).ordinal(),
                        isCustom ? MediaObjectConverter.buildAudioEffectParams(this.pitch, this.echoParam, this.reverbParam) : null);
            }
        }
    }

    public ArrayList<EffectInfo> getEffectInfos() {
        // Returns a new list on every call, empty when nothing is set. Its elements are the same
        // objects as in the internal list.
        ArrayList<EffectInfo> tmp = new ArrayList<>();
        if (effectInfos != null) {
            tmp.addAll(effectInfos);
        }
        return tmp;
    }

    public float getPitch() {
        return pitch;
    }

    /**
     * 是否启用重复播放
     *
     * @see #enableRepeat(boolean)
     */
    public boolean isEnableRepeat() {
        return repeatEnabled;
    }

    public boolean isMotionImage() {
        return motionImage;
    }

    /**
     * 开启视频重复播放，仅对视频类型有效
     */
    public void enableRepeat(boolean enable) {
        // A no-op for images.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            this.repeatEnabled = enable;
        }
    }

    /**
     * @param effectInfos 特效属性数组
     */
    public void setEffectInfos(ArrayList<EffectInfo> effectInfos) {
        // After this the internal list is never null. It is cleared, then handed to the range
        // manager together with the incoming list and the single bound frame.
        if (this.effectInfos == null) {
            this.effectInfos = new ArrayList<>();
        } else {
            this.effectInfos.clear();
        }
        effectRangeManager.applyEffects(effectInfos, this.effectInfos, boundImage);
    }

    /**
     * 获取是否清除图片默认动画
     */
    public boolean isClearImageDefaultAnimation() {
        return clearImageDefaultAnimation;
    }


    /**
     * 是否清除图片默认动画
     */
    public void setClearImageDefaultAnimation(boolean clearImageDefaultAnimation) {
        this.clearImageDefaultAnimation = clearImageDefaultAnimation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 混合方式。具体混合参数看OpenGL。
     */
    public enum BlendFactorType {
        BLEND_GL_ZERO,
        BLEND_GL_ONE,
        BLEND_GL_SRC_ALPHA,
        BLEND_GL_ONE_MINUS_SRC_ALPHA,
    }

    public enum BlendEquationMode {
        EQUATION_GL_FUNC_ADD,
    }

    /**
     * Creates instances through the private Parcel constructor, which reads from the parcel's
     * current position.
     */
    static class MediaObjectCreator implements Parcelable.Creator<MediaObject> {

        @Override
        public MediaObject createFromParcel(Parcel source) {
            return new MediaObject(source);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    }

}
