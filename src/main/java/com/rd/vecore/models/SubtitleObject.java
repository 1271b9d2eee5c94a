package com.rd.vecore.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.lib.utils.FileUtils;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.caption.CaptionLiteObject;

import java.io.File;

/**
 * 单条字幕信息
 *
 * @deprecated 新接口使用 CaptionLiteObject
 */
@Deprecated
public class SubtitleObject extends CaptionLiteObject {

    public SubtitleObject(SubtitleObject subtitleObject) {
        super(subtitleObject);
    }

    /**
     * 字幕初始化
     *
     * @param path       字幕图片
     * @param clipWidth  字幕图片宽度
     * @param clipHeight 字幕图片高度
     */
    public SubtitleObject(String path, int clipWidth, int clipHeight) {
        super(path, clipWidth, clipHeight);
    }


    public SubtitleObject(String path, int clipWidth, int clipHeight, boolean isNeedCache, int cacheVersion) throws InvalidArgumentException {
        super(path, clipWidth, clipHeight, isNeedCache, cacheVersion);
    }

    /**
     * x and y are ignored; this behaves the same as the three-argument constructor.
     */
    @Deprecated
    public SubtitleObject(String path, int clipWidth, int clipHeight, int x, int y) {
        this(path, clipWidth, clipHeight);
    }

    public SubtitleObject(Context context, String path) {
        super(context, path);
    }

    /**
     * 设置字幕的时间
     *
     * @param start 开始时间，单位：秒
     * @param end   结束时间，单位：秒
     * @return 当前对象
     */
    @Override
    public SubtitleObject setTimelineRange(float start, float end) {
        // This and the following overrides only narrow the return type so that calls can be
        // chained on a SubtitleObject.
        super.setTimelineRange(start, end);
        return this;
    }

    /**
     * 设置显示位置
     *
     * @param MTL 左上角
     * @param MTR 右上角
     * @param MBL 左下角
     * @param MBR 右下角
     */
    @Override
    public SubtitleObject setShowPointFs(PointF MTL, PointF MTR, PointF MBL, PointF MBR) {
        super.setShowPointFs(MTL, MTR, MBL, MBR);
        return this;
    }

    /**
     * 设置字幕位置
     *
     * @param showRectF
     */
    @Override
    public SubtitleObject setShowRectangle(RectF showRectF) {
        super.setShowRectangle(showRectF);
        return this;
    }

    /**
     * 设置淡入淡出时长
     *
     * @param showFadeIn   淡入时长，单位：秒
     * @param showFadeOutd 淡出时长，单位：秒
     */
    @Override
    public SubtitleObject setFadeInOut(float showFadeIn, float showFadeOutd) {
        super.setFadeInOut(showFadeIn, showFadeOutd);
        return this;
    }

    /**
     * 设置是否应用当前蒙版，<br>
     * 可以指定字幕关闭蒙版
     *
     * @param appliedByMask true：使用 false：：不使用
     */
    @Override
    public SubtitleObject setAppliedByMask(boolean appliedByMask) {
        super.setAppliedByMask(appliedByMask);
        return this;
    }

    /**
     * There are no fields of its own; the parent writes everything.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected SubtitleObject(Parcel in) {
        super(in);
    }

    /**
     * Returns null when targetDir does not exist. If the path already contains targetDir, a copy
     * is returned and the file is not moved. Otherwise the file is renamed into targetDir under
     * the same name, or copied there if renaming fails, and the copy's path is set to the
     * destination; if both fail, the copy keeps the old path. The original object keeps its old path.
     */
    @Override
    public SubtitleObject moveToDraft(String targetDir) {
        if (!FileUtils.isExist(targetDir)) return null;
        if (getPath().contains(targetDir)) return new SubtitleObject(this);
        File file = new File(getPath());
        File dest = new File(targetDir, file.getName());
        if (!file.renameTo(dest) && !FileUtils.syncCopyFile(file, dest, null)) {
            return new SubtitleObject(this);
        }
        SubtitleObject item = new SubtitleObject(this);
        item.path = dest.getAbsolutePath();
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubtitleObject> CREATOR = new SubtitleObjectCreator();


    static class SubtitleObjectCreator implements Creator<SubtitleObject> {
        @Override
        public SubtitleObject createFromParcel(Parcel source) {
            return new SubtitleObject(source);
        }

        @Override
        public SubtitleObject[] newArray(int size) {
            return new SubtitleObject[size];
        }
    }
}
