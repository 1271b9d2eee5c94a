package com.rd.vecore.models;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.utils.aefragment.MGroupFactory;
import com.rd.vecore.utils.aefragment.PlaybackBinder;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义绘制对象
 */
public abstract class CustomDrawObject {
    private String name = "CustomDrawObject";
    /**
     * Display length, in the same unit as timelineStart; fixed at construction and passed into
     * every group build.
     */
    private final float duration;
    private final float timelineStart;

    private List<MediaObject> mediaList;
    private List<AudioObject> originalAudios;
    private List<MGroup> mGroupList;

    private CanvasObject canvasObject;
    private PlaybackBinder playbackBinder;
    private VirtualVideo.Size size;
    private List<MediaObject> addedMedia;

    /**
     * Empties each list before nulling it, so a caller still holding a list from getMGroupList or
     * getOriginalAudios sees it empty.
     */
    public void recycle() {
        if (mGroupList != null) {
            mGroupList.clear();
            mGroupList = null;
        }
        if (originalAudios != null) {
            originalAudios.clear();
            originalAudios = null;
        }
        if (mediaList != null) {
            mediaList.clear();
            mediaList = null;
        }
        if (addedMedia != null) {
            addedMedia.clear();
            addedMedia = null;
        }
        playbackBinder = null;
    }

    /**
     * 创建自定义绘制对象
     *
     * @param duration 显示时长
     */
    public CustomDrawObject(float duration) {
        // Starts the window at time 0.
        this(0, duration);
    }

    /**
     * 创建自定义绘制对象
     *
     * @param timelineStart 起始时间
     * @param duration      显示时长
     */
    public CustomDrawObject(float timelineStart, float duration) {

        this.duration = duration;
        this.timelineStart = timelineStart;
        mediaList = new ArrayList<>();
        originalAudios = new ArrayList<>();
        mGroupList = new ArrayList<>();
        addedMedia = new ArrayList<>();
    }

    /**
     * 设置 自定义对象中需要处理的动画 {@link MediaObject}
     */
    public void setMediaList(List<MediaObject> mediaList) {
        // Copies the entries so later changes to the caller's list have no effect; null or empty
        // input leaves the list empty.
        this.mediaList.clear();
        if (mediaList != null && mediaList.size() > 0)
            this.mediaList.addAll(mediaList);
    }

    /**
     * 添加动画播放对象
     */
    public void addMediaObject(MediaObject mediaObject) {
        if (mediaObject != null) {
            playbackBinder.addGroup(createGroup(mediaObject));
            addedMedia.add(mediaObject);
        }
    }

    /**
     * 移除动画播放对象
     */
    public void remove(MediaObject mediaObject) {
        if (mediaObject != null) {
            // Removes the group stored on the media object's internal object rather than building
            // a new one.
            playbackBinder.removeGroup(mediaObject.getInternalObj().getMGroup());
            addedMedia.remove(mediaObject);


        }
    }

    /**
     * 更新动画播放对象
     */
    public void update(MediaObject mediaObject) {
        if (mediaObject != null) {
            // Rebuilds the playback group from the media object's current state by removing the
            // old group and adding a fresh one.
            remove(mediaObject);
            addMediaObject(mediaObject);
        }
    }

    /**
     * 按指定尺寸重新生成 MGroup 列表
     *
     * @param size 尺寸
     */
    public void fixMediaList(VirtualVideo.Size size ) {
        // Stored so that later createGroup calls, including those from addMediaObject, build with
        // this size.
        this.size=size;
        mGroupList.clear();
        originalAudios.clear();
        for (int i = 0, len = mediaList.size(); i < len; i++) {
            addMGroup(mediaList.get(i));
        }
    }

    private void addMGroup(MediaObject mediaObject) {
        MGroup mgroup = createGroup(mediaObject);
        // Items for which the factory returns null are left out of mGroupList.
        if (null != mgroup)
            mGroupList.add(mgroup);
    }

    private MGroup createGroup(MediaObject mediaObject) {
        return MGroupFactory.build(timelineStart, duration, mediaObject, size, originalAudios);
    }

    public List<MGroup> getMGroupList() {
        return mGroupList;
    }

    public List<AudioObject> getOriginalAudios() {
        return originalAudios;
    }

    /**
     * 绘制
     *
     * @param canvas 画布
     * @param time   具体时间
     */
    public abstract void draw(CanvasObject canvas, float time);

    /**
     * 复制一份新的自定义对象效果
     *
     * @return 新的自定义对象效果
     */
    @Override
    public abstract CustomDrawObject clone();

    /**
     * @return 持续时间
     */
    public float getDuration() {
        return duration;
    }

    /**
     * @return 时间线起始
     */
    public float getTimelineFrom() {
        return timelineStart;
    }

    /**
     * @return 时间线结束
     */
    public float getTimelineTo() {
        // For example, a start of 2 and a duration of 3 give an end of 5.
        return timelineStart + duration;
    }

    /**
     * @return 画布对象
     */
    public CanvasObject getCanvasObject() {
        return canvasObject;
    }

    public void bindCanvasObjectInternal(CanvasObject canvasObject, Object object) {
        this.canvasObject = canvasObject;
        // The second argument must be a PlaybackBinder, or the cast throws ClassCastException.
        this.playbackBinder = (PlaybackBinder) object;

    }
}
