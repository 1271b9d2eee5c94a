/*
 * Describes one timed visual effect: a filter id, an EffectType, start and end times, an optional
 * tag and untyped data. The parcel layout is a marker string, a version int, the filter id, a
 * tag-kind code with any tag payload, then the effect type ordinal and the two times. On reading,
 * data without the marker is treated as the older layout, which begins directly with the effect
 * type. data is never written to the parcel, and clone shares tag and data with the source.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 视频或图片 显示效果信息
 *
 */

public class EffectInfo implements Parcelable, EffectResourceStore {
    /**
     * <p>非法类型</p>
     */
    public static final int Unknown = -1;
    public static final Creator<EffectInfo> CREATOR = new EffectInfoCreator();
    /**
     * 存储VisualFilterType
     */
    private int filterId = Unknown;
    private EffectType effectType = EffectType.NONE;
    private float startTime;
    private float endTime;
    private Object tag;
    /**
     * Never written to the parcel, so it is null after a parcel round trip.
     */
    private Object data;

    protected EffectInfo(Parcel in) {
        // Saved so the reader can rewind when the marker string is absent.
        int dataPosition = in.dataPosition();
        String flag = in.readString();
        if ("181229EffectInfo".equals(flag)) {
            // 版本号
            in.readInt();
            filterId = in.readInt();
            // -200 means a Parcelable tag follows, -201 a Serializable one; any other code,
            // including the -202 the writer uses, means no tag.
            int tagType = in.readInt();
            if (tagType == -200)
                tag = in.readParcelable(getClass().getClassLoader());
            else if (tagType == -201) {
                tag = in.readSerializable();
            } else {
                tag = null;
            }
        } else {
            //兼容旧存进草稿的数据
            in.setDataPosition(dataPosition);
        }

        // Indexes by ordinal, so the order of the EffectType constants is part of the stored
        // format.
        effectType = EffectType.values()[in.readInt()];
        startTime = in.readFloat();
        endTime = in.readFloat();
    }

    public EffectInfo(EffectType et) {
        effectType = et;
    }

    public EffectInfo() {
    }

    /**
     * 创建视频滤镜配置
     *
     * @param filterId 滤镜id 参考VisualFilterType
     */
    public EffectInfo(int filterId) {
        setFilterId(filterId);
    }

    public int getFilterId() {
        return filterId;
    }

    /**
     * 设置滤镜ID
     *
     * @param filterId 为 {@link VisualFilterType} 中常量值
     */
    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeString("181229EffectInfo");
        final int ver = 1;
        dest.writeInt(ver);
        dest.writeInt(filterId);
        // Parcelable is checked first, so a tag that is both Parcelable and Serializable is
        // written the Parcelable way.
        if (tag instanceof Parcelable) {
            dest.writeInt(-200);
            dest.writeParcelable((Parcelable) tag, f);
        } else if (tag instanceof Serializable) {
            dest.writeInt(-201);
            dest.writeSerializable((Serializable) tag);
        } else {
            // A null tag, or one that is neither type, writes only the code, so the tag comes back
            // null when read.
            dest.writeInt(-202);
        }
        dest.writeInt(effectType.ordinal());
        dest.writeFloat(startTime);
        dest.writeFloat(endTime);
    }

    @Override
    public String toString() {
        return "EffectInfo{" +
                "mEffectType=" + effectType +
                ", nFilterId=" + filterId +
                ", mStartTime=" + startTime +
                ", mEndTime=" + endTime +
                ", mTag=" + tag +
                ", mObject=" + data +
                '}';
    }

    public EffectType getEffectType() {
        return effectType;
    }

    public void setEffectType(EffectType effectType) {
        this.effectType = effectType;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setTimeRange(float startTime, float endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public EffectInfo clone() {
        // A shallow copy: tag and data are the same object references as in the source.
        EffectInfo effectInfo = new EffectInfo();
        effectInfo.setFilterId(getFilterId());
        effectInfo.setTimeRange(getStartTime(), getEndTime());
        effectInfo.setEffectType(getEffectType());
        effectInfo.setData(getData());
        effectInfo.setTag(getTag());
        return effectInfo;
    }

    static class EffectInfoCreator implements Creator<EffectInfo> {
        @Override
        public EffectInfo createFromParcel(Parcel in) {
            return new EffectInfo(in);
        }

        @Override
        public EffectInfo[] newArray(int size) {
            return new EffectInfo[size];
        }
    }
}
