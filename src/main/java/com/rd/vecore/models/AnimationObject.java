package com.rd.vecore.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One key frame of a media or caption animation: where it is shown (a rect, or the four corners
 * of a quad), its crop, alpha and rotation at a time in seconds from the start of the media.
 */
public class AnimationObject implements Parcelable {

    /**
     * Interpolation towards this key frame. Handed on by ordinal: keep the order of the engine's
     * interpolation types.
     */
    public enum AnimationInterpolation {
        LINER,
        ACCELERATE_DECELERATE,
        ACCELERATE,
        DECELERATE,
        CYCLE
    }

    private float atTime;
    private RectF rectPosition;
    private RectF clipRect;
    private float alpha = 1f;
    private int rotate;
    private PointF anchorPoint;
    private boolean showByRectF = true;
    private PointF lt, rt, lb, rb;
    private AnimationInterpolation animationInterpolation;
    private List<VisualFilterConfig> visualFilterConfigList;

    /**
     * @param atTime time of the key frame, in seconds
     */
    public AnimationObject(float atTime) {
        this.atTime = atTime;
    }

    public float getAtTime() {
        return atTime;
    }

    /**
     * Show position as fractions of the stage (0..1); null keeps the media's own show rect.
     */
    public RectF getRectPosition() {
        return rectPosition;
    }

    /**
     * Crop of the media, in its pixels.
     */
    public RectF getClipRect() {
        return clipRect;
    }

    public boolean clipIsValid() {
        return clipRect != null && !clipRect.isEmpty();
    }

    /**
     * Opacity, 0 transparent .. 1 opaque.
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Rotation in degrees.
     */
    public int getRotate() {
        return rotate;
    }

    /**
     * Rotation centre as fractions of the shown rect; null is the centre.
     */
    public PointF getAnchorPoint() {
        return anchorPoint;
    }

    /**
     * True when the key frame is placed by its rect position, false when by its four corners.
     */
    public boolean isShowByRectF() {
        return showByRectF;
    }

    public PointF getLt() {
        return lt;
    }

    public PointF getRt() {
        return rt;
    }

    public PointF getLb() {
        return lb;
    }

    public PointF getRb() {
        return rb;
    }

    public AnimationInterpolation getAnimationInterpolation() {
        return animationInterpolation;
    }

    public List<VisualFilterConfig> getVisualFilterConfigList() {
        return visualFilterConfigList;
    }

    @Override
    public AnimationObject clone() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new AnimationObject(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String toString() {
        return "AnimationObject{atTime=" + atTime + ", rectPosition=" + rectPosition + ", clipRect=" + clipRect
                + ", alpha=" + alpha + ", rotate=" + rotate + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(atTime);
        dest.writeParcelable(rectPosition, flags);
        dest.writeParcelable(clipRect, flags);
        dest.writeFloat(alpha);
        dest.writeInt(rotate);
        dest.writeParcelable(anchorPoint, flags);
        dest.writeByte(showByRectF ? (byte) 1 : (byte) 0);
        dest.writeParcelable(lt, flags);
        dest.writeParcelable(rt, flags);
        dest.writeParcelable(lb, flags);
        dest.writeParcelable(rb, flags);
        dest.writeInt(animationInterpolation == null ? -1 : animationInterpolation.ordinal());
        dest.writeTypedList(visualFilterConfigList);
    }

    protected AnimationObject(Parcel in) {
        atTime = in.readFloat();
        rectPosition = in.readParcelable(RectF.class.getClassLoader());
        clipRect = in.readParcelable(RectF.class.getClassLoader());
        alpha = in.readFloat();
        rotate = in.readInt();
        anchorPoint = in.readParcelable(PointF.class.getClassLoader());
        showByRectF = in.readByte() != 0;
        lt = in.readParcelable(PointF.class.getClassLoader());
        rt = in.readParcelable(PointF.class.getClassLoader());
        lb = in.readParcelable(PointF.class.getClassLoader());
        rb = in.readParcelable(PointF.class.getClassLoader());
        int interpolation = in.readInt();
        animationInterpolation = interpolation == -1 ? null : AnimationInterpolation.values()[interpolation];
        ArrayList<VisualFilterConfig> filters = in.createTypedArrayList(VisualFilterConfig.CREATOR);
        visualFilterConfigList = filters;
    }

    public static final Creator<AnimationObject> CREATOR = new Creator<AnimationObject>() {
        @Override
        public AnimationObject createFromParcel(Parcel source) {
            return new AnimationObject(source);
        }

        @Override
        public AnimationObject[] newArray(int size) {
            return new AnimationObject[size];
        }
    };
}
