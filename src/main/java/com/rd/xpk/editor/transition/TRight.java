/*
 * Builds a horizontal slide transition between two visual clips by giving each clip a show
 * rectangle paired with a copy moved sideways by the output width. onApply computes these
 * rectangles and falls back to the full output frame when the stored ones are empty. For
 * expanding-layout clips it first sets a clip rectangle and widens the shift by how far the clip
 * overhangs the left edge.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject2;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

/**
 * This class implements a overlapping right transition in effect between two input objects
 * 
 */
public class TRight extends OverlapTransition {
    
    /**
     * Default constructor, used only when restoring from a parcel
     */
    @SuppressWarnings("unused")
    private TRight() {
    
    }
    
    /**
     * Constructor of class overlap transition
     * 
     * @param overlapIn
     *            video object display overlapped in
     * @param overlapOut
     *            video object display overlapped out
     * @see com.rd.xpk.editor.modal.VisualM
     */
    public TRight(VisualM overlapIn, VisualM overlapOut) {
        // A duration of 0 is raised to 300 by setTransitionTime.
        this(overlapIn, overlapOut, 0);
    }
    
    /**
     * Constructor of class overlap transition with duration
     * 
     * @param overlapIn
     *            video object display overlapped in
     * @param overlapOut
     *            video object display overlapped out
     * @param duration
     *            transition time
     * @see com.rd.xpk.editor.modal.VisualM
     */
    public TRight(VisualM overlapIn, VisualM overlapOut, int duration) {
        super(overlapIn, overlapOut);
        this.setTransitionTime(duration);
        createOverlapObjects(overlapIn, overlapOut);
        
        setTransitionInputObjectsStatus(overlapIn, overlapOut);
    }
    
    public static final Parcelable.Creator<TRight> CREATOR = new RightCreator();
    
    static class RightCreator implements Parcelable.Creator<TRight> {
        @Override
        public TRight createFromParcel(Parcel p) {
            // The no-argument constructor does no setup, so readFromParcel must supply the state.
            TRight right = new TRight();
            right.readFromParcel(p);
            return right;
        }
        
        @Override
        public TRight[] newArray(int size) {
            return new TRight[size];
        }
    }
    
    @Override
    public OverlapTransition clone(VisualM overlapIn, VisualM overlapOut) {
        // Passes on the current time, which already meets the 300 minimum, so the copy keeps the
        // same duration.
        return new TRight(overlapIn, overlapOut, m_nTransitionTime);
    }
    
    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        
        VisualM obj = getOverlapIn(true);
        
        Rect rectShowOut = obj.getShowRectangleEnd();
        if (rectShowOut.isEmpty()) {
            rectShowOut = obj.getShowRectangleStart();
        }
        int width = 0;
        // Only an expanding clip with no clip rectangle yet, whose show rectangle covers the whole
        // output, gets a clip rectangle computed here.
        if (obj.getLayoutMode() == MEDIA_LAYOUT_MODE_EXPANDING && obj.getClipRectangleStart().isEmpty()) {
            Rect rectOutputSize = new Rect(0, 0, getWidth(), getHeight());
            if (rectShowOut.contains(rectOutputSize)) {
                getClipSrcRect(obj.getWidth(), obj.getHeight(), getWidth(), getHeight(), rectShowOut);
                
                getOverlapIn().setClipRectangle(rectShowOut, rectShowOut);
                
                getOverlapIn().applyOutputRectangle(getWidth(), getHeight(), editor);
                
                // After applyOutputRectangle the end rectangle is read again, and its left
                // overhang becomes the extra shift: left = -40 gives width 40.
                rectShowOut = getOverlapIn().getShowRectangleEnd();
                width = Math.abs(rectShowOut.left);
            }
            
        }
        
        // Falls back to the full output frame when no stored rectangle had an area.
        if (rectShowOut.isEmpty()) {
            rectShowOut.set(0, 0, getWidth(), getHeight());
        }
        
        // In clip: copy shifted right past the output width
        Rect rectClipIn = new Rect(rectShowOut);
        // With a 1280-wide output and width 40, the copy is moved 1320 pixels right.
        rectClipIn.offset(getWidth() + width, 0);
        getOverlapIn().setShowRectangle(rectShowOut, rectClipIn, getWidth(), getHeight());
        
        getOverlapIn().setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        
        VisualM out = getOverlapOut(true);
        Rect rectStart = out.getShowRectangleStart();
        // Out clip: start rectangle shifted left past the output width
        
        if (out.getLayoutMode() == MEDIA_LAYOUT_MODE_EXPANDING && out.getClipRectangleStart().isEmpty()) {
            Rect rectOutputSize = new Rect(0, 0, getWidth(), getHeight());
            if (rectStart.contains(rectOutputSize)) {
                getClipSrcRect(out.getWidth(), out.getHeight(), getWidth(), getHeight(), rectStart);
                getOverlapOut().setClipRectangle(rectStart, rectStart);
                // Emptied so that the fallback below resets it to the full output frame, while the
                // clip rectangle keeps the source region.
                rectStart.setEmpty();
            }
        }
        
        if (rectStart.isEmpty()) {
            rectStart.set(0, 0, getWidth(), getHeight());
        }
        // rectSrc keeps the unshifted position before rectStart is moved.
        Rect rectSrc = new Rect(rectStart);
        rectStart.offset(-getWidth(), 0);
        // The same overhang width used for the incoming clip is added here, so both clips shift by
        // the same distance.
        rectStart.offset(-width, 0);
        getOverlapOut().setShowRectangle(rectStart, rectSrc, getWidth(), getHeight());
        
        getOverlapOut().setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        return true;
    }
    
    @Override
    public void setTransitionTime(int duration) {
        // Any duration under 300, including 0 or a negative value, becomes 300.
        m_nTransitionTime = Math.max(duration, 300);
    }
}
