/*
 * Pairs an integer timestamp with the path of a bitmap and lets the pair travel in a Parcel,
 * written as time then path in the same order the Parcel constructor reads them.
 */
package com.rd.vecore.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameInfo implements Parcelable {
    /**
     * Android uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<FrameInfo> CREATOR = new FrameInfoCreator();
    /**
     * 时间戳
     */
    public int time;
    /**
     * 位图路径
     */
    public String path;

    /**
     * Both values are stored unchanged, and neither is checked.
     */
    public FrameInfo(int time,
                     String path) {
        this.time = time;
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.time);
        dest.writeString(this.path);
    }

    protected FrameInfo(Parcel in) {
        this.time = in.readInt();
        this.path = in.readString();
    }

    static class FrameInfoCreator
            implements Parcelable.Creator<FrameInfo> {

        @Override
        public FrameInfo createFromParcel(Parcel source) {
            return new FrameInfo(source);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }

    }
}
