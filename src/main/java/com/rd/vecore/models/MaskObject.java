/*
 * Holds the settings of one mask (media type and path, position, a shape rectangle, shape type and
 * feather values) and lets it be copied or passed across an Android Parcel. Apart from the path,
 * values get in or out only through clone and the Parcel pair. Any change to the field set must
 * therefore be made in all three places, with the write and read order kept identical.
 */
package com.rd.vecore.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 蒙版配置对象
 *
 */

public class MaskObject implements Parcelable {
    private MediaType mediaType;
    private String mediaPath;


    /**
     * 素材坐标X，如果为视频，则为左上角坐标
     */
    private float positionX;

    /**
     * 素材坐标Y,如果是视频，则为左上角坐标
     */
    private float positionY;


    /**
     * 图形的坐标位置
     */
    private RectF rect = new RectF();

    private int shapeType;

    private int featherMode;

    private float feather = 0;


    public MaskObject() {
    }

    /**
     * 设置路径
     *
     * @param mediaPath
     */
    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /**
     * 获取路径
     *
     * @return
     */
    public String getMediaPath() {
        return mediaPath;
    }


    @Override
    public MaskObject clone() {
        MaskObject result = new MaskObject();
        result.setMediaPath(this.getMediaPath());
        result.mediaType = this.mediaType;
        result.positionX = positionX;
        result.positionY = positionY;
        // A new RectF is built so the copy and the source never share one mutable rectangle; a
        // null rectangle stays null.
        result.rect = rect != null ? new RectF(rect) : null;
        result.shapeType = this.shapeType;
        result.featherMode = this.featherMode;
        result.feather = this.feather;
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is stored by ordinal, with -1 for null, so reordering MediaType values would
        // make earlier parcels decode to a different type.
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeString(this.mediaPath);
        dest.writeFloat(this.positionX);
        dest.writeFloat(this.positionY);
        dest.writeParcelable(this.rect, flags);
        dest.writeInt(this.shapeType);
        dest.writeInt(this.featherMode);
        dest.writeFloat(this.feather);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; an ordinal beyond the enum's
     * size would throw ArrayIndexOutOfBoundsException here.
     */
    protected MaskObject(Parcel in) {
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        this.mediaPath = in.readString();
        this.positionX = in.readFloat();
        this.positionY = in.readFloat();
        this.rect = in.readParcelable(RectF.class.getClassLoader());
        this.shapeType = in.readInt();
        this.featherMode = in.readInt();
        this.feather = in.readFloat();
    }

    public static final Creator<MaskObject> CREATOR = new MaskObjectCreator();

    static class MaskObjectCreator implements Creator<MaskObject> {
        @Override
        public MaskObject createFromParcel(Parcel source) {
            return new MaskObject(source);
        }

        @Override
        public MaskObject[] newArray(int size) {
            return new MaskObject[size];
        }
    }
}
