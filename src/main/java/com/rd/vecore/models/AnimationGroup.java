/*
 * Holds a list of key frames, the line and trim ranges and an audio-mute flag, and carries them
 * across a Parcel. Only the two constructors set fields, so a group built from a list has zero for
 * both ranges and audioMute false.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The key frames of one animation of a media object, with the part of the media (trim, seconds)
 * and of its timeline (line, seconds) that the animation covers. A zero range means "the whole".
 */
public class AnimationGroup implements Parcelable {
    private List<AnimationObject> animationObjectList;
    private float lineFrom, lineTo;
    private float trimStart, trimEnd;
    private boolean audioMute;

    public AnimationGroup(List<AnimationObject> animationObjects) {
        // The list is kept as passed and not copied, so later changes the caller makes to it show
        // up in the group.
        animationObjectList = animationObjects;
    }

    /**
     * A group needs at least one key frame.
     */
    public boolean isValid() {
        // A null list and an empty list both count as invalid.
        return animationObjectList != null && animationObjectList.size() > 0;
    }

    public List<AnimationObject> getAnimationObjectList() {
        return animationObjectList;
    }

    public float getLineFrom() {
        return lineFrom;
    }

    public float getLineTo() {
        return lineTo;
    }

    public float getLineDuration() {
        // The result is negative when lineTo comes before lineFrom; for example, from 4 to 1 gives
        // -3. It is zero when neither field was set.
        return lineTo - lineFrom;
    }

    public float getTrimStart() {
        return trimStart;
    }

    public float getTrimEnd() {
        return trimEnd;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    @Override
    public String toString() {
        return "AnimationGroup{line=" + lineFrom + "<>" + lineTo + ", trim=" + trimStart + "<>" + trimEnd
                + ", objects=" + animationObjectList + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor: the list, lineFrom,
        // lineTo, trimStart, trimEnd, then the mute byte. A null list comes back as null.
        dest.writeTypedList(animationObjectList);
        dest.writeFloat(lineFrom);
        dest.writeFloat(lineTo);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        // The boolean travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(audioMute ? (byte) 1 : (byte) 0);
    }

    protected AnimationGroup(Parcel in) {
        ArrayList<AnimationObject> list = in.createTypedArrayList(AnimationObject.CREATOR);
        animationObjectList = list;
        lineFrom = in.readFloat();
        lineTo = in.readFloat();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        audioMute = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild groups, and arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<AnimationGroup> CREATOR = new Creator<AnimationGroup>() {
        @Override
        public AnimationGroup createFromParcel(Parcel source) {
            return new AnimationGroup(source);
        }

        @Override
        public AnimationGroup[] newArray(int size) {
            return new AnimationGroup[size];
        }
    };
}
