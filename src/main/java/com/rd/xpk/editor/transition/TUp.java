package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject2;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

/**
 * This class implements a overlapping up transition in effect between two input objects
 * 
 */
public class TUp extends OverlapTransition {
    
    /**
     * Default constructor, used only when restoring from a parcel
     */
    @SuppressWarnings("unused")
    private TUp() {
    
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
    public TUp(VisualM overlapIn, VisualM overlapOut) {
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
    public TUp(VisualM overlapIn, VisualM overlapOut, int duration) {
        super(overlapIn, overlapOut);
        this.setTransitionTime(duration);
        createOverlapObjects(overlapIn, overlapOut);
        
        setTransitionInputObjectsStatus(overlapIn, overlapOut);
    }
    
    public static final Parcelable.Creator<TUp> CREATOR = new UpCreator();
    
    static class UpCreator implements Parcelable.Creator<TUp> {
        @Override
        public TUp createFromParcel(Parcel p) {
            TUp up = new TUp();
            up.readFromParcel(p);
            return up;
        }
        
        @Override
        public TUp[] newArray(int size) {
            return new TUp[size];
        }
    }
    
    @Override
    public OverlapTransition clone(VisualM overlapIn, VisualM overlapOut) {
        // Passes the already clamped time, so a clone keeps this transition's length.
        return new TUp(overlapIn, overlapOut, m_nTransitionTime);
    }
    
    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        getOverlapIn().setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        VisualM overlapIn = getOverlapIn(true);
        Rect showRect = overlapIn.getShowRectangleEnd();
        
        if (showRect.isEmpty()) {
            showRect = overlapIn.getShowRectangleStart();
            if (showRect.isEmpty()) {
                // Like the other fallbacks here, this one uses the output size.
                showRect.set(0, 0, getWidth(), getHeight());
            }
        }
        // In clip: copy shifted up by the output height, less the top offset
        int offset = showRect.top;
        Rect rectMirror = new Rect(showRect);
        // Example: output height 720 and top 40 give an offset of -680, so the copy's top moves
        // from 40 to -640.
        rectMirror.offset(0, -getHeight() + offset);
        getOverlapIn().setShowRectangle(showRect, rectMirror);
        
        getOverlapOut().setAnimationType(MediaObject2.AnimationType.MO_ANIMATION_TYPE_MOVE);
        Rect rectStart = getOverlapOut(true).getShowRectangleStart();
        Rect rectSrc;
        if (rectStart.isEmpty()) {
            // A new Rect is used when the start is empty; otherwise the returned start rectangle
            // itself is shifted below.
            rectStart = new Rect(0, 0, getWidth(), getHeight());
            rectSrc = new Rect(rectStart);
        }
        else {
            // Copied before the shift so the source keeps the unshifted position.
            rectSrc = new Rect(rectStart);
        }
        // Out clip: shifted down by the output height, less the top offset
        rectStart.offset(0, getHeight() - offset);
        getOverlapOut().setShowRectangle(rectStart, rectSrc);
        
        return true;
    }
    
    @Override
    public void setTransitionTime(int duration) {
        m_nTransitionTime = Math.max(duration, 300);
    }
}
