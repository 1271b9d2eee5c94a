/*
 * Holds one integer time span from begin to end, gives its length, and carries it in a Parcel
 * written and read as begin then end.
 */
package com.rd.vecore.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 时间的数组
 */
public class TimeArray implements Parcelable {
    public static final Creator<TimeArray> CREATOR = new TimeArrayCreator();

    private int begin;
    private int end;

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Values are stored unchanged, with no ordering check.
     */
    public TimeArray(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    /**
     * The length is end minus begin; for example, begin 1000 and end 2500 give 1500. A reversed
     * span gives a negative value.
     */
    public int getDuration() {
        return end - begin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.begin);
        dest.writeInt(this.end);
    }

    /**
     * This reads in the same order writeToParcel writes: begin, then end.
     */
    protected TimeArray(Parcel in) {
        this.begin = in.readInt();
        this.end = in.readInt();
    }

    static class TimeArrayCreator
            implements Parcelable.Creator<TimeArray> {

        @Override
        public TimeArray createFromParcel(Parcel source) {
            return new TimeArray(source);
        }

        @Override
        public TimeArray[] newArray(int size) {
            return new TimeArray[size];
        }

    }
}
