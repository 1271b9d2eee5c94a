/*
 * Groups VisualM children into one media object whose intrinsic duration is built from the
 * children's timeline ranges. Children are tracked in two places: an ordered list that fixes
 * timeline order and the native array, and a SparseArray keyed by id that rejects duplicates.
 * Every add or remove keeps the two in step and sets or clears the child's parent group.
 * refreshTimeline lays out untimed children back to back, pushes each child's native handle into
 * the native array and sets the group duration, and batch adds defer it to one call at the end.
 * Parcelling writes the superclass state, then a Bundle holding the child list, then the display
 * aspect ratio, and reading follows the same order.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MGroup extends VisualM {

    static class GroupCreator implements Parcelable.Creator<MGroup> {
        @Override
        public MGroup createFromParcel(Parcel source) {
            return new MGroup(source);
        }

        @Override
        public MGroup[] newArray(int size) {
            return new MGroup[size];
        }
    }

    public static final Parcelable.Creator<MGroup> CREATOR = new GroupCreator();

    /**
     * Ordered children; their order decides where untimed children land on the timeline and the
     * order of handles in the native array.
     */
    private ArrayList<VisualM> children = new ArrayList<>();
    /**
     * The same children keyed by getId(), used for duplicate checks in addChild and for lookup in
     * removeChild.
     */
    private SparseArray<VisualM> childById = new SparseArray<>();
    /**
     * Fallback display aspect ratio for a group whose child count is not one; 0 means unset, and
     * getDisAspectRatio then computes a ratio from the children.
     */
    private float disAspectRatio = 0f;

    /**
     * Field initializers run before this body, so readFromParcel finds the empty children
     * containers already created.
     */
    private MGroup(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Deep copy: each child is cloned and added without a refresh, then the timeline is rebuilt
     * once for the copies.
     */
    public MGroup(MGroup source) {
        super(source);
        for (int i = 0; i < source.children.size(); i++) {
            VisualM child = source.children.get(i);
            this.addChild((VisualM) child.clone(), false);
        }
        refreshTimeline();
        this.disAspectRatio = source.disAspectRatio;
    }

    /**
     * Unlike the varargs constructor, this one does not set the layout mode, so it keeps whatever
     * the superclass set.
     */
    public MGroup(List<VisualM> children) {
        initChildren(children);
    }

    public MGroup(VisualM... children) {
        ArrayList<VisualM> arrayList = new ArrayList<>(children.length);
        Collections.addAll(arrayList, children);
        initChildren(arrayList);
        setLayoutMode(MEDIA_LAYOUT_MODE_NONE);
    }

    /**
     * Children that addChild rejects are dropped without notice, and repeat is enabled even for a
     * null or empty list.
     */
    private void initChildren(List<VisualM> children) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                // The timeline is refreshed once, after all adds, so a null or empty list triggers
                // no refresh.
                addChild(children.get(i), false);
            }
            if (!children.isEmpty())
                refreshTimeline();
        }
        enableRepeat(true);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        Bundle bundle = new Bundle(getClass().getClassLoader());
        bundle.readFromParcel(in);
        // The key must match the one writeToParcel uses.
        ArrayList<VisualM> oldList = bundle.getParcelableArrayList("child");
        // Detaches any current children before the parcelled ones are added.
        clear();
        if (oldList != null) {
            for (int i = 0; i < oldList.size(); i++) {
                VisualM child = oldList.get(i);
                // Only the last add refreshes, so the timeline is rebuilt once; an empty list
                // leaves the zero duration that clear() set.
                addChild(child, i == oldList.size() - 1);
            }
        }
        bundle.clear();
        // The float follows the Bundle, the same order writeToParcel writes it in.
        disAspectRatio = in.readFloat();
    }

    /**
     * Lays children without a timeline range one after another and passes their native handles on.
     */
    private void refreshTimeline() {
        // The native array is emptied first, so the loop rebuilds it from scratch in list order.
        native_removeArrayData(7);
        int time = 0;
        M m;
        for (int i = 0; i < children.size(); i++) {
            m = children.get(i);
            // A child with a from or to above 0 keeps its range and can only move the cursor
            // forward; any other child starts at the cursor. Example: A (3000 ms, no range) gets 0
            // to 3000, B (range 5000 to 8000) moves the cursor to 8000, and C (2000 ms, no range)
            // gets 8000 to 10000, so the group duration is 10000.
            if (m.getTimelineFrom() > 0 || m.getTimelineTo() > 0) {
                time = Math.max(time, m.getTimelineTo());
            } else {
                m.setTimelineRange(time, time + m.getDuration());
                time += m.getDuration();
            }
            native_setArrayData(7, -1, m.m_lNativeHandle);
        }
        setIntrinsicDuration(time);
    }

    public boolean addChild(VisualM child) {
        return addChild(child, true);
    }

    /**
     * Returns false without changing anything for a null child, an id already in this group, or a
     * child that already has a parent group.
     */
    public boolean addChild(VisualM child, boolean refresh) {
        if (child == null)
            return false;
        if (childById.get(child.getId()) != null) {
            return false;
        }
        if (child.getParentGroup() != null) {
            return false;
        }
        children.add(child);
        childById.put(child.getId(), child);
        child.setParentGroup(this);
        if (refresh)
            refreshTimeline();
        return true;
    }

    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor mediaProcessor) {
        for (VisualM child : children) {
            child.applyOutputRectangle(width, height, mediaProcessor);
        }
        if (getIntrinsicWidth() == 0 || getIntrinsicHeight() == 0) {
            setWidth(width);
            setHeight(height);
        }
        super.applyOutputRectangle(width, height, mediaProcessor);
    }

    /**
     * The child must be non-null, since its id is read first. The instance stored under that id is
     * the one removed and detached, even if the argument is a different object with the same id.
     */
    public boolean removeChild(VisualM child) {
        VisualM c = childById.get(child.getId());
        if (c == null) {
            return false;
        }
        childById.remove(child.getId());
        children.remove(c);
        c.setParentGroup(null);
        refreshTimeline();
        return true;
    }

    public M getChildAt(int i) {
        if (i < 0 || i >= getChildCount()) {
            throw new IndexOutOfBoundsException("Invalid index " + i + ", size is " + getChildCount());
        }
        return children.get(i);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Detaches every child, empties both containers, zeroes the duration and empties the native
     * array; readFromParcel and recycle rely on this reset.
     */
    public void clear() {
        for (VisualM child : children) {
            child.setParentGroup(null);
        }
        children.clear();
        for (int i = 0; i < childById.size(); i++) {
            childById.valueAt(i).setParentGroup(null);
        }
        childById.clear();
        setIntrinsicDuration(0);
        native_removeArrayData(7);
    }

    @Override
    public void recycle() {
        clear();
        super.recycle();
    }

    @Override
    public M clone() {
        return new MGroup(this);
    }

    @Override
    public int getMediaObjectType() {
        // Side effect: every call resets the id to this object's hashCode.
        setId(hashCode());
        return MO_TYPE_GROUP;
    }

    public MGroup enableRepeat(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_REPEAT);
        } else {
            removeFlag(EP_FLAG_REPEAT);
        }
        return this;
    }

    public void setDisAspectRatio(float disAspectRatio) {
        this.disAspectRatio = disAspectRatio;
    }

    @Override
    public float getDisAspectRatio(float defAR) {
        float ar = super.getDisAspectRatio(defAR);
        if (ar == 0 || Float.compare(ar, Float.NaN) == 0) {
            if (children.size() == 1) {
                ar = children.get(0).getDisAspectRatio(defAR);
            } else {
                ar = disAspectRatio;
                if (!(ar > 0f))
                    ar = EnhanceVideoEditor.getMediaObjectOutSize(new ArrayList<AspectRatioProvider>(children), null, defAR, 640, false, false);
            }
        }
        return ar;
    }

    public boolean repeatEnabled() {
        return existsFlag(EP_FLAG_REPEAT);
    }

    public boolean delayedLoadEnabled() {
        return existsFlag(EP_FLAG_DELAYED_LOAD);
    }

    public void enableDelayedLoad(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_DELAYED_LOAD);
        } else {
            removeFlag(EP_FLAG_DELAYED_LOAD);
        }
    }

    public boolean mergeMediaLoadEnabled() {
        return existsFlag(EP_FLAG_MERGE_MEDIA_LOAD);
    }

    public void enableMergeMediaLoad(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_MERGE_MEDIA_LOAD);
        } else {
            removeFlag(EP_FLAG_MERGE_MEDIA_LOAD);
        }
    }

    public boolean noneDefaultOutputEnabled() {
        return existsFlag(EP_FLAG_NONE_DEFAULT_OUTPUT);
    }

    public void enableNoneDefaultOutput(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_NONE_DEFAULT_OUTPUT);
        } else {
            removeFlag(EP_FLAG_NONE_DEFAULT_OUTPUT);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("child", children);
        bundle.writeToParcel(dest, flags);
        bundle.clear();
        dest.writeFloat(disAspectRatio);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s,gray apng path:%s,childCount(%d)", super.toString(), getGrayOrAPNGMediaFilePath(), getChildCount());
    }

    @Override
    public void setShowRectangle(Rect show, Rect encode) {
        super.setShowRectangle(show, encode);
    }

    @Override
    public void setFilterType(int filterType) {
        // Only a group with no parent passes the filter type down to its children; a nested group
        // ignores the call, and the group itself never calls the superclass setter.
        if (getParentGroup() != null)
            return;
        for (VisualM child : children) {
            child.setFilterType(filterType);
        }
    }

    @Override
    public void setClipRectangle(Rect clip, Rect encodeClip) {
        super.setClipRectangle(clip, encodeClip);
    }

    @Override
    public boolean setTimelineRange(int from, int to) {
        return super.setTimelineRange(from, to);
    }
}
