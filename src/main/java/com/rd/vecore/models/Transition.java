/*
 * Describes a transition between scenes: its type, duration (1 second by default), optional gray
 * alpha image path, numeric filter id, title, user tag and a key-value parameter map. Typed put
 * overloads fill the map and return this for chaining, as do several setters. The object
 * round-trips through a Parcel headed by a marker string, and the reader also accepts a parcel
 * that begins directly with the title.
 */
package com.rd.vecore.models;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 转场
 *
 */
public class Transition implements Parcelable {
    public final static int Unknown = -1;
    /**
     * Stays Unknown (-1) when the transition is built from a type rather than an id.
     */
    private int filterId = Unknown;
    /**
     * 转场特效类型
     */
    private TransitionType type;
    /**
     * 容器
     */
    private HashMap<String, Object> parameter = new HashMap<String, Object>();

    /**
     * 转场时长
     */
    private float duration = 1.0f;
    /**
     * 用户指定灰度遮罩，当类型为{@link TransitionType#ALPHA_GRAY} 时才有用
     */
    private String grayAlphaPath;

    /**
     * 调用底层动画的标题
     */
    private String title;

    private Object tag;

    /**
     * Builds a transition by id alone, leaving type null until setType is called.
     */
    public Transition(int filterId) {
        this.filterId = filterId;
    }

    /**
     * 利用一个转场，创建一个新的转场
     *
     * @param typeTransition 转场类型
     * @param filePath       灰度图路径
     */
    public Transition(TransitionType typeTransition, String filePath) {
        this.type = typeTransition;
        grayAlphaPath = filePath;
    }

    public Transition(TransitionType typeTransition) {
        this.type = typeTransition;
    }

    /**
     * 复制一个转场
     *
     * @return 新的转场
     */
    @Override
    public Transition clone() {
        // Copies type, title, gray path, filter id and duration into a new object, which starts
        // with its own empty parameter map.
        Transition transition = new Transition(type);
        transition.setTitle(this.title);
        transition.setGrayAlphaPath(this.grayAlphaPath);
        transition.setFilterId(this.filterId);
        transition.setDuration(this.duration);
        return transition;
    }

    /**
     * 用户自定义 参数
     *
     * @param cls
     */
    public void setTag(Object cls) {
        this.tag = cls;
    }

    public Object getTag() {
        return tag;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public int getFilterId() {
        return filterId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HashMap<String, Object> getParameter() {
        return parameter;
    }

    /**
     * Each put overload stores its value boxed under key, replacing any earlier value for that
     * key, and returns this for chaining.
     */
    public Transition put(String key, int value) {
        parameter.put(key, value);
        return this;
    }

    public Transition put(String key, float value) {
        parameter.put(key, value);
        return this;
    }

    public Transition put(String key, Point value) {
        parameter.put(key, value);
        return this;
    }

    public Transition put(String key, PointF value) {
        parameter.put(key, value);
        return this;
    }

    public Transition put(String key, Rect value) {
        parameter.put(key, value);
        return this;
    }

    public Transition put(String key, RectF value) {
        parameter.put(key, value);
        return this;
    }

    public void remove(String key) {
        // A null or empty key is ignored rather than passed to the map.
        if (!TextUtils.isEmpty(key))
            parameter.remove(key);
    }

    /**
     * 转场类型
     *
     * @return
     * @see TransitionType
     */
    public TransitionType getType() {
        return type;
    }

    /**
     * Returns this so type, gray path and duration setters can be chained.
     */
    public Transition setType(TransitionType transitionType) {
        this.type = transitionType;
        return this;
    }

    public String getGrayAlphaPath() {
        return grayAlphaPath;
    }

    /**
     * 仅类型为{@link TransitionType#ALPHA_GRAY}时 有效
     *
     * @param grayAlphaPath
     */
    public Transition setGrayAlphaPath(String grayAlphaPath) {
        this.grayAlphaPath = grayAlphaPath;
        return this;
    }

    /**
     * 转场时长，默认1秒
     *
     * @return
     */
    public float getDuration() {
        return duration;
    }

    /**
     * 设置转场时长，默认1.0f
     *
     * @param duration 时长
     */
    public Transition setDuration(float duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: marker string, layout number, filter id, tag kind code and tag, title, type
        // ordinal or -1, gray path, duration; the Parcel constructor reads in the same order.
        dest.writeString("190220Transition");
        final int newVersion = 1;
        dest.writeInt(newVersion);
        dest.writeInt(this.filterId);
        // Tag kind codes: -200 for Parcelable, -201 for Serializable, -202 for anything else
        // including null, with no tag data written in that case.
        if (tag instanceof Parcelable) {
            dest.writeInt(-200);
            dest.writeParcelable((Parcelable) tag, flags);
        } else if (tag instanceof Serializable) {
            dest.writeInt(-201);
            dest.writeSerializable((Serializable) tag);
        } else {
            dest.writeInt(-202);
        }
        dest.writeString(this.title);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.grayAlphaPath);
        dest.writeFloat(this.duration);
    }

    /**
     * Without the marker the reader rewinds to the saved position and reads the title first, so
     * filterId stays Unknown and tag stays null.
     */
    protected Transition(Parcel in) {
        //兼容老版本
        int p = in.dataPosition();

        {
            //最新版本
            String s = in.readString();
            if ("190220Transition".equals(s)) {
                // 版本号
                in.readInt();
                this.filterId = in.readInt();
                int tagClsaaId = in.readInt();
                if (tagClsaaId == -200) {
                    tag = in.readParcelable(getClass().getClassLoader());
                } else if (tagClsaaId == -201) {
                    tag = in.readSerializable();
                } else {
                    tag = null;
                }
            } else {
                in.setDataPosition(p);
            }
        }
        this.title = in.readString();
        int tmpType = in.readInt();
        // Type is stored by ordinal, so reordering TransitionType changes how saved parcels
        // decode; -1 restores a null type.
        this.type = tmpType == -1 ? null : TransitionType.values()[tmpType];
        this.grayAlphaPath = in.readString();
        this.duration = in.readFloat();
    }

    public static final Creator<Transition> CREATOR = new TransitionCreator();


    static class TransitionCreator implements Creator<Transition> {
        @Override
        public Transition createFromParcel(Parcel source) {
            return new Transition(source);
        }

        @Override
        public Transition[] newArray(int size) {
            return new Transition[size];
        }
    }

}
