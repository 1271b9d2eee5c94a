/*
 * Describes one caption effect placed on a timeline: a source video path and size, a time range,
 * where it shows (a rectangle or four corner points), fade times, an optional CaptionAnimation,
 * visual filters and an animation list. An instance is built from a path checked on disk, from
 * media probed through EnhanceVideoEditor for its size, or copied from another instance, and the
 * fluent setters return this so calls can chain. writeToParcel and the Parcel constructor share a
 * header marker and a version number, so that newer data carries the angle and later fields while
 * unmarked data falls back to readLegacy. moveToDraft copies the source file into a draft folder
 * and returns a copy that points at it.
 */
package com.rd.vecore.models.caption;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.lib.utils.FileUtils;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.VisualFilterInterface;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.VisualM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 字幕特效
 */
public class CaptionLiteObject implements Parcelable, VisualFilterInterface {
    /**
     * Android uses this to rebuild instances through the protected Parcel constructor, which
     * detects the marked or legacy layout.
     */
    public static final Parcelable.Creator<CaptionLiteObject> CREATOR = new CaptionLiteObjectCreator();
    private CaptionAnimation captionAnimation;
    //字幕背景视频地址
    protected String path;
    /**
     * Width and height come from the constructor arguments or from the probed media, and are never
     * validated.
     */
    private int width;
    private int height;
    /**
     * The time range is set only through setTimelineRange, which does not check that start is
     * before end.
     */
    private float timelineStart;
    private float timelineEnd;
    //用于指定被矩形截取的区域
    private RectF showRectF;
    //淡入
    private float fadeInTime = 0f;
    //淡出
    private float fadeOutTime = 0f;
    //用户标示
    private Object tag = null;
    /**
     * This is set only by bindInternalObject; the copy constructor, clone() and Parcel all leave
     * it null.
     */
    private Object bindInternalObject = null;
    // 是否用于遮罩
    private boolean appliedByMask;
    // 显示的角度
    private int angle = 0;
    // 是否按照矩形框显示显示
    private boolean showByRectF = true;
    /**
     * setShowPointFs sets these corners and also switches showByRectF off; copies and clones get
     * new PointF objects for them.
     */
    private PointF leftTop, rightTop, leftBottom, rightBottom;
    /**
     * This stays null until a filter method, a copy or a Parcel fills it; each filter method
     * replaces the whole contents.
     */
    private List<VisualFilterConfig> filterList;
    private List<AnimationObject> animationList;

    @Override
    public String toString() {
        // The angle, corner points, filters and animation list are left out of this text.
        return "CaptionLiteObject{"
                + "mCaptionAnimation=" + captionAnimation
                + ", mPath='" + path + '\''
                + ", width=" + width
                + ", height=" + height
                + ", mStartTimeline=" + timelineStart
                + ", mEndTimeline=" + timelineEnd
                + ", showRectF=" + showRectF
                + ", mTagObject=" + tag
                + ", mBindInternalObject=" + bindInternalObject
                + ", mAppliedByMask=" + appliedByMask
                + '}';
    }

    /**
     * This starts true and only setShowPointFs changes it, to false; copies, clones and Parcels
     * carry the current value over.
     */
    public boolean isShowByRectF() {
        return showByRectF;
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
     * 构造方法
     *
     * @param captionVideoPath  字幕背景视频
     * @param videoW            视频宽
     * @param videoH            视频高
     */
    public CaptionLiteObject(String captionVideoPath, int videoW,
                             int videoH) {
        // An empty path is rejected, and a path starting with "asset" skips the existence check;
        // any other path must exist on disk, so a missing /sdcard/x.mp4 throws
        // IllegalArgumentException.
        if (TextUtils.isEmpty(captionVideoPath)
                || (!captionVideoPath.startsWith("asset")
                && !new File(captionVideoPath).exists())) {
            throw new IllegalArgumentException("Invalid subtitle path.");
        }
        this.path = captionVideoPath;
        // The size is stored exactly as given, with no check that it is positive.
        this.width = videoW;
        this.height = videoH;
    }

    /**
     * 构造方法
     *
     * @param captionVideoPath 字幕视频地址
     * @param width            源宽
     * @param height           源高
     * @param appliedByMask    只用来遮罩使用
     * @param f                {@link VisualFilterConfig}
     * @throws InvalidArgumentException 错误
     */
    public CaptionLiteObject(String captionVideoPath, int width, int height, boolean appliedByMask, int f) throws InvalidArgumentException {
        // The path checks run first; then the object is marked for mask use and the filter list is
        // replaced with a single config built from f and the parameter 0.2.
        this(captionVideoPath, width, height);
        setAppliedByMask(appliedByMask);
        changeFilter(f, 0.2f);
    }

    /**
     * 构造方法
     *
     * @param srcFile 特效地址
     */
    public CaptionLiteObject(Context context,
                             String srcFile) {
        // The source is probed once here only to learn its dimensions.
        M mediaObject = EnhanceVideoEditor
                .createMediaObject(context, srcFile);
        // Null or non-visual media is rejected, because only a VisualM exposes the width and
        // height read below.
        if (mediaObject == null || !(mediaObject instanceof VisualM)) {
            throw new IllegalArgumentException(
                    "Invalid subtitle. path:" + srcFile);
        }
        this.path = srcFile;
        VisualM media = (VisualM) mediaObject;
        this.width = media.getWidth();
        this.height = media.getHeight();
        // The media object is recycled only after its width and height are read, since it is not
        // kept.
        mediaObject.recycle();
    }

    /**
     * 复制源
     *
     * @param captionLiteObject 源
     */
    public CaptionLiteObject(CaptionLiteObject captionLiteObject) {
        // The tag and the bound internal object are not copied, so both stay null on the new
        // instance.
        path = captionLiteObject.getPath();
        width = captionLiteObject.getWidth();
        height = captionLiteObject.getHeight();
        timelineStart = captionLiteObject.getTimelineStart();
        timelineEnd = captionLiteObject.getTimelineEnd();
        if (null != captionLiteObject.getShowRectF()) {
            showRectF = new RectF(captionLiteObject.getShowRectF());
        }
        fadeInTime = captionLiteObject.getFadeInTime();
        fadeOutTime = captionLiteObject.getFadeOutTime();
        // The rectangle and corners above are copied into new objects, but the CaptionAnimation
        // and the animation list are the source's own instances, so changing them through either
        // object shows in both.
        CaptionAnimation showAnimation = captionLiteObject
                .getCaptionAnimation();
        animationList = captionLiteObject.getAnimationList();
        captionAnimation = showAnimation;
        showByRectF = captionLiteObject.isShowByRectF();
        if (null != captionLiteObject.leftTop) {
            leftTop = new PointF(captionLiteObject.leftTop.x, captionLiteObject.leftTop.y);
        }
        if (null != captionLiteObject.rightTop) {
            rightTop = new PointF(captionLiteObject.rightTop.x, captionLiteObject.rightTop.y);
        }
        if (null != captionLiteObject.leftBottom) {
            leftBottom = new PointF(captionLiteObject.leftBottom.x, captionLiteObject.leftBottom.y);
        }
        if (null != captionLiteObject.rightBottom) {
            rightBottom = new PointF(captionLiteObject.rightBottom.x, captionLiteObject.rightBottom.y);
        }
        angle = captionLiteObject.getAngle();
        appliedByMask = captionLiteObject.isAppliedByMask();

        // changeFilterList puts the source's configs into a fresh list, so the two lists are
        // separate while the configs in them are shared; if the checked exception is raised, it is
        // only printed.
        try {
            changeFilterList(captionLiteObject.getFilterList());
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only clone() uses this, and it fills every field it copies itself.
     */
    private CaptionLiteObject() {
    }

    /**
     * 字幕在时间轴上的时间范围
     *
     * @param start 开始时间
     * @param end   结束时间
     */
    public CaptionLiteObject setTimelineRange(float start, float end) {
        // Both values are stored as given and not ordered or bounded.
        timelineStart = start;
        timelineEnd = end;
        return this;
    }

    /**
     * see {@link #setShowRectF(RectF)}
     */
    @Deprecated
    public CaptionLiteObject setShowRectangle(RectF showRectF) {
        return setShowRectF(showRectF);
    }

    /**
     * 字幕的显示区域
     *
     * @param showRectF 区域
     */
    public CaptionLiteObject setShowRectF(RectF showRectF) {
        // The rectangle is kept by reference, not copied, and showByRectF is left unchanged.
        this.showRectF = showRectF;
        return this;
    }

    /**
     * 显示角度
     */
    public int getAngle() {
        return angle;
    }

    public CaptionLiteObject setAngle(int angle) {
        this.angle = angle;
        return this;
    }

    /**
     * 使用四点定位
     *
     * @param leftTop  lt
     * @param rightTop rt
     */
    public CaptionLiteObject setShowPointFs(PointF leftTop, PointF rightTop,
                                            PointF lb, PointF rb) {
        // The points are kept by reference, not copied; turning showByRectF off tells users of
        // getLt/getRt/getLb/getRb to use the corners instead of the rectangle.
        this.leftTop = leftTop;
        this.rightTop = rightTop;
        leftBottom = lb;
        rightBottom = rb;
        showByRectF = false;
        return this;
    }

    /**
     * 淡入淡出时长
     *
     * @param fadeInTime  淡入时长
     * @param fadeOutTime 淡出时长
     */
    public CaptionLiteObject setFadeInOut(float fadeInTime, float fadeOutTime) {
        this.fadeInTime = fadeInTime;
        this.fadeOutTime = fadeOutTime;
        return this;
    }

    /**
     * 字幕动画
     *
     * @param subtitleAnimation 动画对象
     */
    public CaptionLiteObject setCaptionAnimation(
            CaptionAnimation subtitleAnimation) {
        this.captionAnimation = subtitleAnimation;
        return this;
    }

    /**
     * 字幕背景的视频地址
     */
    public String getPath() {
        return path;
    }

    /**
     * 字幕的宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 字幕的高
     */
    public int getHeight() {
        return height;
    }

    /**
     * 字幕的开始时间戳
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 字幕的结束时间戳
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 返回当前字幕作用的矩形区域
     */
    public RectF getShowRectF() {
        return showRectF;
    }

    /**
     * 入时长
     *
     * @see #setFadeInOut(float, float)
     * @see CaptionLiteObject#getFadeOutTime()
     */
    public float getFadeInTime() {
        return fadeInTime;
    }

    /**
     * 出时长
     *
     * @see #setFadeInOut(float, float)
     * @see CaptionLiteObject#getFadeInTime()
     */
    public float getFadeOutTime() {
        return fadeOutTime;
    }

    /**
     * 返回当前字幕的动画
     *
     * @see #setCaptionAnimation(CaptionAnimation)
     */
    public CaptionAnimation getCaptionAnimation() {
        return captionAnimation;
    }

    /**
     * 是否用于遮罩
     */
    public boolean isAppliedByMask() {
        return appliedByMask;
    }

    /**
     * 是否用于遮罩
     *
     * @param appliedByMask true 为遮罩
     */
    public CaptionLiteObject setAppliedByMask(boolean appliedByMask) {
        this.appliedByMask = appliedByMask;
        return this;
    }

    /**
     * 设置滤镜
     *
     * @param configs 滤镜
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> configs) throws InvalidArgumentException {
        // This replaces rather than appends: the list is created once and cleared on later calls,
        // so null or empty configs leave it empty rather than null.
        if (null == filterList)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        if (configs != null && configs.size() > 0)
            filterList.addAll(configs);
    }

    @Override
    public void changeFilter(int filter, float... params) throws InvalidArgumentException {
        if (null == filterList)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        // The id and params are wrapped in one new config, so the list ends with exactly that
        // single entry.
        filterList.add(new VisualFilterConfig(filter, params));
    }

    @Override
    public void changeFilter(VisualFilterConfig filter) throws InvalidArgumentException {
        if (null == filterList)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        // A null filter leaves the list empty, which clears any earlier filters.
        if (filter != null)
            filterList.add(filter);
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // This returns the live list, or null when no filter call, copy or Parcel has set it yet.
        return filterList;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * 绑定sdk内部对象
     *
     * @param internal sdk内部对象
     * @hide
     */
    public void bindInternalObject(Object internal) {
        bindInternalObject = internal;
    }

    /**
     * 绑定内部对象
     */
    public Object getBindInternalObject() {
        return bindInternalObject;
    }

    /**
     * 特效内的动画列表
     */
    public List<AnimationObject> getAnimationList() {
        return animationList;
    }

    /**
     * @see #getAnimationList()
     */
    public void setAnimationList(List<AnimationObject> animationList) {
        this.animationList = animationList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A header marker and version 2 are written before the fields; the Parcel constructor
        // relies on them to tell this layout from the legacy one, and the field order below must
        // stay in step with it.
        dest.writeString("180724SubObj");
        dest.writeInt(2);
        dest.writeInt(this.angle);
        dest.writeString(this.path);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.timelineStart);
        dest.writeFloat(this.timelineEnd);
        // writeParcelable accepts null here, and the reader gets null back.
        dest.writeParcelable(this.showRectF, flags);
        dest.writeFloat(this.fadeInTime);
        dest.writeFloat(this.fadeOutTime);
        dest.writeParcelable(this.captionAnimation, flags);
        // A null list is written as a -1 count, which createTypedArrayList reads back as null.
        dest.writeTypedList(this.filterList);
        dest.writeByte((byte) (this.appliedByMask ? 1 : 0));
        dest.writeByte((byte) (this.showByRectF ? 1 : 0));
        dest.writeParcelable(this.leftTop, flags);
        dest.writeParcelable(this.rightTop, flags);
        dest.writeParcelable(this.leftBottom, flags);
        dest.writeParcelable(this.rightBottom, flags);
        dest.writeTypedList(this.animationList);
    }

    @Override
    public CaptionLiteObject clone() {
        // This is a deep copy: the animation, rectangle, corner points, each filter config and
        // each animation object are cloned. Lists that are null or empty stay null on the clone,
        // and the tag and the bound internal object are not carried over.
        CaptionLiteObject object = new CaptionLiteObject();
        object.path = this.path;
        object.angle = this.angle;
        object.width = this.width;
        object.height = this.height;
        object.timelineStart = this.timelineStart;
        object.timelineEnd = this.timelineEnd;
        if (this.captionAnimation != null)
            object.captionAnimation = this.captionAnimation.clone();

        object.fadeInTime = this.fadeInTime;
        object.fadeOutTime = this.fadeOutTime;
        object.appliedByMask = this.appliedByMask;
        object.showByRectF = this.showByRectF;
        if (null != this.showRectF) {
            object.showRectF = new RectF(this.showRectF);
        }
        if (null != this.leftTop) {
            object.leftTop = new PointF(this.leftTop.x, this.leftTop.y);
        }
        if (null != this.rightTop) {
            object.rightTop = new PointF(this.rightTop.x, this.rightTop.y);
        }
        if (null != this.leftBottom) {
            object.leftBottom = new PointF(this.leftBottom.x, this.leftBottom.y);
        }
        if (null != this.rightBottom) {
            object.rightBottom = new PointF(this.rightBottom.x, this.rightBottom.y);
        }
        if (null != this.filterList && this.filterList.size() > 0) {
            object.filterList = new ArrayList<>();
            for (int i = 0, len = this.filterList.size(); i < len; i++) {
                object.filterList.add(this.filterList.get(i).clone());
            }
        }
        if (null != this.animationList && this.animationList.size() > 0) {
            object.animationList = new ArrayList<>();
            for (int i = 0, len = this.animationList.size(); i < len; i++) {
                object.animationList.add(this.animationList.get(i).clone());
            }
        }
        return object;
    }

    protected CaptionLiteObject(Parcel in) {
        // The start position is remembered so that, when no header marker is found, the reader can
        // rewind and parse the same bytes in the legacy layout.
        int p = in.dataPosition();
        String header = in.readString();
        if ("180724SubObj".equals(header)) {
            int ver = in.readInt();
            // The angle exists only from version 2 on, so older marked data leaves it at 0.
            if (ver >= 2) {
                this.angle = in.readInt();
            }
            this.path = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();
            this.timelineStart = in.readFloat();
            this.timelineEnd = in.readFloat();
            this.showRectF = in.readParcelable(RectF.class.getClassLoader());
            this.fadeInTime = in.readFloat();
            this.fadeOutTime = in.readFloat();
            this.captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
            this.filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
            this.appliedByMask = in.readByte() != 0;
            this.showByRectF = in.readByte() != 0;
            this.leftTop = in.readParcelable(PointF.class.getClassLoader());
            this.rightTop = in.readParcelable(PointF.class.getClassLoader());
            this.leftBottom = in.readParcelable(PointF.class.getClassLoader());
            this.rightBottom = in.readParcelable(PointF.class.getClassLoader());
            this.animationList = in.createTypedArrayList(AnimationObject.CREATOR);
        } else {
            // This rewinds past the string just consumed, so the legacy reader starts at the first
            // field.
            in.setDataPosition(p);
            readLegacy(in);
        }
    }

    @Deprecated
    private void readLegacy(Parcel in) {
        // The legacy layout shares the first eight fields, then has two ints that are read and
        // dropped, then the animation; the angle, filters, mask flag, corners and animation list
        // keep their defaults, with showByRectF true.
        this.path = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.timelineStart = in.readFloat();
        this.timelineEnd = in.readFloat();
        this.showRectF = in.readParcelable(RectF.class.getClassLoader());
        this.fadeInTime = in.readFloat();
        this.fadeOutTime = in.readFloat();
        in.readInt();
        in.readInt();
        this.captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
    }

    /**
     * 拷贝字幕到草稿目录中，防止误删除或异常情况
     *
     * @param draftDir 草稿目录
     * @return CaptionLiteObject 拷贝草稿目录的新对象
     */
    public CaptionLiteObject moveToDraft(String draftDir) {
        // This returns null when the draft directory is missing. A path that already contains
        // draftDir is taken as already in place, and only a new object is made.
        if (!FileUtils.isExist(draftDir))
            return null;
        if (getPath().contains(draftDir)) {
            return new CaptionLiteObject(this);
        }
        File file = new File(getPath());
        // The target keeps the file name: /sdcard/a/x.mp4 with draftDir /d becomes /d/x.mp4.
        File draftFile = new File(draftDir, file.getName());
        final CaptionLiteObject src = new CaptionLiteObject(this);
        // If the file copy fails, the returned object still points at the original path.
        if (FileUtils.syncCopyFile(file, draftFile, null)) {
            src.path = draftFile.getAbsolutePath();
        }
        return src;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static class CaptionLiteObjectCreator
            implements Parcelable.Creator<CaptionLiteObject> {

        @Override
        public CaptionLiteObject createFromParcel(Parcel source) {
            return new CaptionLiteObject(source);
        }

        @Override
        public CaptionLiteObject[] newArray(int size) {
            return new CaptionLiteObject[size];
        }

    }
}
