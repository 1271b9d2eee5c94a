package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject2;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

/**
 * This class implements a overlapping transition in and out effect between two input objects
 * 
 */
public class TOverlap extends OverlapTransition {
    
    /**
     * Default constructor, used only when restoring from a parcel
     */
    @SuppressWarnings("unused")
    private TOverlap() {
    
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
    public TOverlap(VisualM overlapIn, VisualM overlapOut) {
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
    public TOverlap(VisualM overlapIn, VisualM overlapOut, int duration) {
        super(overlapIn, overlapOut);
        this.setTransitionTime(duration);
        createOverlapObjects(overlapIn, overlapOut);
        
        setTransitionInputObjectsStatus(overlapIn, overlapOut);
    }
    
    public static final Parcelable.Creator<TOverlap> CREATOR           = new OverlapCreator();
                                                                       
    static class OverlapCreator implements Parcelable.Creator<TOverlap> {
        @Override
        public TOverlap createFromParcel(Parcel p) {
            // Empty instance whose state is filled entirely by readFromParcel.
            TOverlap overlap = new TOverlap();
            overlap.readFromParcel(p);
            return overlap;
        }
        
        @Override
        public TOverlap[] newArray(int size) {
            return new TOverlap[size];
        }
    }
    
    @Override
    public OverlapTransition clone(VisualM overlapIn, VisualM overlapOut) {
        // Passes the already clamped time, so a clone keeps this transition's length.
        return new TOverlap(overlapIn, overlapOut, m_nTransitionTime);
    }
    
    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        getOverlapIn().setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        // The in clip's end rectangle is preferred, then its start rectangle, then the full output
        // frame.
        Rect showRect = getOverlapIn(true).getShowRectangleEnd();
        if (showRect.isEmpty()) {
            showRect = getOverlapIn(true).getShowRectangleStart();
        }
        
        if (showRect.isEmpty()) {
            showRect.set(0, 0, getWidth(), getHeight());
        }
        
        // The in clip takes fade values (0, its whole duration), and the out clip below takes the
        // mirror, (its whole duration, 0).
        getOverlapIn().setFadeInOut(0, getOverlapIn().getDuration());
        getOverlapIn().setShowRectangle(showRect, null, getWidth(), getHeight());
        
        getOverlapOut().setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        // Only the out clip's start rectangle is used here, and an empty one falls back to the
        // full output frame.
        Rect showRectOut = getOverlapOut(true).getShowRectangleStart();
        if (showRectOut.isEmpty()) {
            showRectOut.set(0, 0, getWidth(), getHeight());
        }
        getOverlapOut().setShowRectangle(showRectOut, null, getWidth(), getHeight());
        getOverlapOut().setFadeInOut(getOverlapOut().getDuration(), 0);
        return true;
    }
    
    @Override
    public void setTransitionTime(int duration) {
        // Transition time never drops below 300: 0 becomes 300 and 500 stays 500. Both
        // constructors pass through here, so the two-argument form always gets 300.
        m_nTransitionTime = Math.max(duration, 300);
    }
}
