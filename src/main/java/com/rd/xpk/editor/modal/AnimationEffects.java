/*
 * Describes a timed visual animation effect whose show rectangles, clip rectangles and clip points
 * are kept in Java as fractions of the output size and only turned into pixel rectangles in native
 * storage when applyOutputRectangle receives the output width and height. Animation type,
 * interpolation and show angles skip that step: they are packed into longs and written to native
 * slots as soon as they are set. Every constructor except the copy constructor runs the protected
 * no-argument one first, so blending starts disabled. Parcel writing and reading must handle the
 * applied flag, the four optional rectangles and then the clip point array in the same order.
 */
package com.rd.xpk.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.utils.ParcelWriter;

import java.util.ArrayList;
import java.util.List;

public class AnimationEffects extends VisualM implements OutputRectangleApplier {
    /**
     * Disables blending before any other setup; the parcel creator also uses this constructor and
     * then fills the object from the parcel.
     */
    protected AnimationEffects() {
        super();
        setBlendEnabled(false);
    }

    public AnimationEffects(int filterType) {
        // Chains to the four-argument constructor as (filterType, 0, 0, 0), so AnimationEffects(7)
        // ends in setFilterType(7, 0) with a 0..0 timeline.
        this(filterType, 0, 0);
    }

    public AnimationEffects(int timelineFrom, int timelineTo) {
        this(0, timelineFrom, timelineTo);
    }

    public AnimationEffects(int filterType, int timelineFrom, int timelineTo) {
        this(filterType, 0, timelineFrom, timelineTo);
    }

    /**
     * Width and height start at 0 so that the first applyOutputRectangle call, coming from a zero
     * size, does not reset the applied flag.
     */
    public AnimationEffects(int type, int filterType, int timelineFrom, int timelineTo) {
        this();
        setTimelineRange(timelineFrom, timelineTo);
        setWidth(0);
        setHeight(0);
        setShowAngle(0, 0);
        setFilterType(type, filterType);
    }

    public AnimationEffects(int intrinsicDuration, MediaObject2.AnimationType animationType,
                            int timelineFrom, int timelineTo) {
        this(intrinsicDuration, animationType, timelineFrom, timelineTo, null, null);
    }

    public AnimationEffects(int intrinsicDuration, MediaObject2.AnimationType animationType,
                            int timelineFrom, int timelineTo, RectF showRectangleStart, RectF showRectangleEnd) {
        this();
        // An intrinsic duration of 0 (as passed by the AnimationType-only constructor) makes
        // getIntrinsicDuration fall back to the timeline span.
        setIntrinsicDuration(intrinsicDuration);
        setAnimationType(animationType);
        setShowRectangle(showRectangleStart, showRectangleEnd);
        setTimelineRange(timelineFrom, timelineTo);
        setAppliedByMainVideo(true);
        setShowAngle(0, 0);
    }

    public AnimationEffects(MediaObject2.AnimationType animationType, int timelineFrom, int timelineTo) {
        this(0, animationType, timelineFrom, timelineTo, null, null);
    }

    public AnimationEffects(int filterType, FilterParams params) {
        this(filterType, params, 0, 0);
    }

    public AnimationEffects(int filterType, FilterParams params, int timelineFrom, int timelineTo) {
        this();
        setTimelineRange(timelineFrom, timelineTo);
        setWidth(0);
        setHeight(0);
        setShowAngle(0, 0);
        setFilterType(filterType, params);
    }

    protected AnimationEffects(AnimationEffects m) {
        super(m);
    }

    /**
     * Builds a blank instance through the protected constructor and lets readFromParcel restore
     * all state.
     */
    public static final Parcelable.Creator<AnimationEffects> CREATOR = new AnimationEffectsCreator();

    static class AnimationEffectsCreator implements Parcelable.Creator<AnimationEffects> {
        public AnimationEffects createFromParcel(Parcel in) {
            AnimationEffects m = new AnimationEffects();
            m.readFromParcel(in);
            return m;
        }

        public AnimationEffects[] newArray(int size) {
            return new AnimationEffects[size];
        }
    }

    /**
     * Each clip point's rectangle is a fraction of the output size; the list reaches native
     * storage only inside applyOutputRectangle.
     */
    private List<VideoObject.ClipPoint> clipPoints = new ArrayList<>();
    /**
     * The four rectangles are fractions of the output size; a null one is written to its native
     * slot as 0.
     */
    private RectF showRectangleStart;
    private RectF showRectangleEnd;

    private RectF clipRectangleStart;
    private RectF clipRectangleEnd;

    /**
     * True once onApply has succeeded for the current output size; it is carried through the
     * parcel.
     */
    private boolean applied;

    /**
     * Called from applyOutputRectangle while applied is false; returning true stops further calls
     * until the output size changes, so this default runs once.
     */
    public boolean onApply(EnhanceVideoEditor editor) {
        return true;
    }

    @Override
    public void applyOutputRectangle(int w, int h, EnhanceVideoEditor editor) {
        synchronized (this) {
            // && binds tighter than ||, so the flag resets only when a dimension changes from a
            // nonzero value: width 0 to 1280 keeps it, 1280 to 720 clears it.
            if (w != getWidth() && this.getWidth() != 0 || h != getHeight() && this.getHeight() != 0) {
                applied = false;
            }

            // The new size is stored before the conversions below, which scale by w and h.
            this.setWidth(w);
            this.setHeight(h);

            if (this.showRectangleStart != null) {
                // Scales fractions to pixels, e.g. (0.25, 0, 0.75, 1) at 1280x720 becomes (320, 0,
                // 960, 720); an empty result, such as all zeros, falls back to the full output
                // frame.
                Rect rect = new Rect(
                        Math.round((float) w * this.showRectangleStart.left), Math.round((float) h * this.showRectangleStart.top),
                        Math.round((float) w * this.showRectangleStart.right), Math.round((float) h * this.showRectangleStart.bottom));
                if (rect.isEmpty()) {
                    rect.set(0, 0, w, h);
                }
                native_setData(MO_INDEX_RC_START, this.rectToLong(rect));
            } else {
                native_setData(MO_INDEX_RC_START, 0);
            }

            if (this.showRectangleEnd != null) {
                Rect rect = new Rect(
                        Math.round((float) w * this.showRectangleEnd.left), Math.round((float) h * this.showRectangleEnd.top),
                        Math.round((float) w * this.showRectangleEnd.right), Math.round((float) h * this.showRectangleEnd.bottom));
                if (rect.isEmpty()) {
                    rect.set(0, 0, w, h);
                }
                native_setData(MO_INDEX_RC_END, this.rectToLong(rect));
            } else {
                native_setData(MO_INDEX_RC_END, 0);
            }

            if (this.clipRectangleStart != null) {
                Rect rect = new Rect(
                        Math.round((float) w * this.clipRectangleStart.left), Math.round((float) h * this.clipRectangleStart.top),
                        Math.round((float) w * this.clipRectangleStart.right), Math.round((float) h * this.clipRectangleStart.bottom));
                if (rect.isEmpty()) {
                    rect.set(0, 0, w, h);
                }
                native_setData(MO_INDEX_RC_CLIP_START, this.rectToLong(rect));
            } else {
                native_setData(MO_INDEX_RC_CLIP_START, 0);
            }
            if (this.clipRectangleEnd != null) {
                Rect rect = new Rect(
                        Math.round((float) w * this.clipRectangleEnd.left), Math.round((float) h * this.clipRectangleEnd.top),
                        Math.round((float) w * this.clipRectangleEnd.right), Math.round((float) h * this.clipRectangleEnd.bottom));
                if (rect.isEmpty()) {
                    rect.set(0, 0, w, h);
                }
                native_setData(MO_INDEX_RC_CLIP_END, this.rectToLong(rect));
            } else {
                native_setData(MO_INDEX_RC_CLIP_END, 0);
            }

            // The native clip lists are emptied before re-adding so repeated calls do not pile up
            // entries; unlike the rectangles above, an empty clip rectangle is not widened to the
            // full frame.
            clearClipPoint();
            for (int i = 0; i < clipPoints.size(); i++) {
                Rect rect = new Rect();
                RectF rectf = clipPoints.get(i).rectClip;
                rect.set(Math.round((float) w * rectf.left), Math.round((float) h * rectf.top),
                        Math.round((float) w * rectf.right), Math.round((float) h * rectf.bottom));
                setClipPoint(rect, clipPoints.get(i).clipTime);
            }

            // onApply runs while the lock on this object is still held.
            if (!applied)
                applied = onApply(editor);
        }
    }

    @Override
    public MediaObject2 clone() {
        throw new UnsupportedOperationException("Not support!");
    }

    @Override
    public MediaObject2.AnimationType getAnimationType() {
        // Only the low 16 bits hold the animation type; setAnimationType puts the interpolation in
        // bits 32 to 47.
        return MediaObject2.AnimationType.valueOf(native_getInteger(MO_INDEX_MOVE_CLASS) & 0x0000ffff);
    }

    public int getClipListSize() {
        return clipPoints.size();
    }

    public RectF getClipRectangleStartF() {
        return clipRectangleStart;
    }

    public RectF getClipShowRectangleEndF() {
        return clipRectangleEnd;
    }

    public VideoObject.ClipPoint getClipTime(int index) {
        // Throws IndexOutOfBoundsException from the list when index is outside
        // 0..getClipListSize()-1.
        return clipPoints.get(index);
    }

    @Override
    public int getIntrinsicDuration() {
        int duration = super.getIntrinsicDuration();
        if (duration == 0) {
            // With no intrinsic duration set, the timeline span is used, e.g. 1000 to 4000 gives
            // 3000.
            return getTimelineTo() - getTimelineFrom();
        }
        return duration;
    }

    @Override
    public int getMediaObjectType() {
        // Also sets the id to the hash code as a side effect of the query.
        this.setId(this.hashCode());
        return MO_TYPE_ANIMATION_EFFECTS;
    }

    @Override
    public int getShowAngleEnd() {
        // Undoes the +65535 shift that setShowAngle applies to negative angles: -90 is stored as
        // 65445 and read back as 65445 - 65535 = -90.
        int angle = (int) (native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) & 0xffff);
        if (angle > 32767)
            angle -= 65535;
        return angle;
    }

    @Override
    public int getShowAngleStart() {
        // The start angle sits in bits 16 to 31 and uses the same sign mapping as the end angle.
        int angle = (int) ((native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) >> 16) & 0xffff);
        if (angle > 32767)
            angle -= 65535;
        return angle;
    }

    public RectF getShowRectangleEndF() {
        return showRectangleEnd;
    }

    public RectF getShowRectangleStartF() {
        return showRectangleStart;
    }

    public boolean isAppliedByMainVideo() {
        return existsFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        applied = in.readByte() == 1;
        if (in.readByte() == 1)
            this.showRectangleStart = in.readParcelable(this.getClass().getClassLoader());
        if (in.readByte() == 1)
            this.showRectangleEnd = in.readParcelable(this.getClass().getClassLoader());

        if (in.readByte() == 1)
            this.clipRectangleStart = in.readParcelable(this.getClass().getClassLoader());
        if (in.readByte() == 1)
            this.clipRectangleEnd = in.readParcelable(this.getClass().getClassLoader());

        Parcelable[] points = in.readParcelableArray(this.getClass().getClassLoader());

        // The list is rebuilt from scratch; a null array leaves it empty.
        clipPoints = new ArrayList<>();
        for (int i = 0; points != null && i < points.length; i++) {
            clipPoints.add((VideoObject.ClipPoint) points[i]);
        }
    }

    public void removeAllClipPoints() {
        // Clears only the Java list; the native clip lists follow on the next
        // applyOutputRectangle.
        clipPoints.clear();
    }

    @Override
    public void setAnimationType(MediaObject2.AnimationType type) {
        setAnimationType(type, MediaObject2.InterpolationType.LINER);
    }

    @Override
    public void setAnimationType(MediaObject2.AnimationType type, MediaObject2.InterpolationType interpolationType) {
        // Stored values are enum ordinals, so reordering either enum changes what is written; e.g.
        // type ordinal 3 with interpolation ordinal 1 packs to 0x100000003.
        long animID = type.ordinal();
        long interpolationID = interpolationType.ordinal();
        long data = (interpolationID << 32) & 0xffff00000000L;
        data = data | animID;
        native_setData(MO_INDEX_MOVE_CLASS, data);
    }

    public void setAppliedByMainVideo(boolean value) {
        if (value) {
            this.appendFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        } else {
            this.removeFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        }
    }

    public AnimationEffects setClipRectangle(RectF start, RectF end) {
        // Stored as copies, so later edits to the caller's rectangles have no effect; the pixel
        // values are pushed on the next applyOutputRectangle.
        this.clipRectangleStart = new RectF(start);
        this.clipRectangleEnd = new RectF(end);
        return this;
    }

    public void setFilterType(int intensity, float type) {
        // Wraps the value in FilterParams and delegates to the FilterParams overload.
        this.setFilterType(intensity, new FilterParams(type));
    }

    public void setFilterType(int intensity, int type) {
        this.setFilterType(intensity, new FilterParams(type));
    }

    @Override
    public void setShowAngle(int startAngle, int EndAngle) {
        // Rotates about the centre, (0.5, 0.5).
        setShowAngle(startAngle, EndAngle, new PointF(0.5f, 0.5f));
    }

    @Override
    public void setShowAngle(int startAngle, int endAngle, PointF point) {
        // bits 0-15: end angle, bits 16-31: start angle, bits 32 and up: rotation center
        if (endAngle < 0) {
            // Negative angles are shifted by 65535 to fit the 16-bit field; the getters reverse
            // this.
            endAngle = endAngle + 65535;
        }
        long showAngle = endAngle;

        if (startAngle < 0) {
            startAngle = startAngle + 65535;
        }
        showAngle = showAngle | ((long) startAngle << 16);


        long rotationCenter;

        // Coordinates within 0..1 are scaled by 10000, e.g. (0.5, 0.25) becomes x 5000 and y 2500,
        // packed as x in the high 16 bits and y in the low 16 bits.
        if (point.x >= 0 && point.x <= 1 && point.y >= 0 && point.y <= 1) {

            long x = (long) (10000 * point.x);
            long y = (long) (10000 * point.y);

            rotationCenter = (x & 0xffff) << 16
                    | y & 0xffff;
        } else if (point.x <= 4999 && point.y <= 4999 && point.x >= 0 && point.y >= 0) {
            // Coordinates from 0 to 4999, with at least one above 1, are taken as already scaled
            // and truncated to whole numbers.
            rotationCenter = ((long) point.x & 0xffff) << 16
                    | (long) point.y & 0xffff;
        } else {
            // Any other point falls back to 5000, 5000, the same as a normalised (0.5, 0.5).
            rotationCenter = (5000 & 0xffff) << 16 | 5000 & 0xffff;
        }

        // The rotation centre goes above bit 32, beside the two 16-bit angles.
        showAngle = showAngle | ((rotationCenter) << 32);

        native_setData(MO_INDEX_SHOW_ANGLE_PARAMS, showAngle);
    }

    @Override
    public void setShowRectangle(RectF start, RectF end) {
        // Copies are stored; the native start and end slots are written only in
        // applyOutputRectangle.
        this.showRectangleStart = new RectF(start);
        this.showRectangleEnd = new RectF(end);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (applied ? 1 : 0));
        out.writeByte((byte) (showRectangleStart != null ? 1 : 0));
        if (showRectangleStart != null)
            out.writeParcelable(showRectangleStart, flags);
        out.writeByte((byte) (showRectangleEnd != null ? 1 : 0));
        if (showRectangleEnd != null)
            out.writeParcelable(showRectangleEnd, flags);

        out.writeByte((byte) (clipRectangleStart != null ? 1 : 0));
        if (clipRectangleStart != null)
            out.writeParcelable(clipRectangleStart, flags);
        out.writeByte((byte) (clipRectangleEnd != null ? 1 : 0));
        if (clipRectangleEnd != null)
            out.writeParcelable(clipRectangleEnd, flags);

        // The list is copied into a typed array because writeParcelableArray takes an array.
        VideoObject.ClipPoint[] points = new VideoObject.ClipPoint[clipPoints.size()];
        clipPoints.toArray(points);
        out.writeParcelableArray(points, flags);
    }

    @Override
    public int addFilterParametersData(int type, FilterParams filterParams, ParcelWriter writer, boolean isFirstTag, boolean isSetDefault) {
        // The type is written only when isFirstTag is false, and a negative type is written as 0. The
        // unmodified type is still returned.
        if (!isFirstTag)
            writer.writeInt(type >= 0 ? type : 0);
        // A null argument is replaced with a default FilterParams, so parameter data is always
        // written.
        if (filterParams == null)
            filterParams = new FilterParams();
        filterParams.writeToParcel(writer);
        return type;
    }

    private void setClipPoint(Rect rectlocation, int videoTime) {
        // Appends the packed pixel rectangle and its time to two parallel native lists, which
        // keeps them index-aligned.
        this.native_setArrayData(MO_ARRAY_INDEX_CLIP_LIST, -1, this.rectToLong(rectlocation));
        this.native_setArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, -1, videoTime);
    }

    private boolean clearClipPoint() {
        boolean result = this.native_removeArrayData(MO_ARRAY_INDEX_CLIP_LIST) >= 0;
        // Short-circuiting skips clearing the time list when clearing the rectangle list returns a
        // negative value.
        result = result && this.native_removeArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST) >= 0;
        return result;
    }

    public void addClipTime(RectF rect, int clipTime) {
        // The rectangle is a fraction of the output size; it reaches native storage on the next
        // applyOutputRectangle.
        this.clipPoints.add(new VideoObject.ClipPoint(rect, clipTime));
    }
}
