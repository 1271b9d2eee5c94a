package com.rd.xpk.editor.modal;

import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;

public abstract class OverlapTransition extends M
    implements OutputRectangleApplier
{

    /**
     * Set from onApply's result, cleared when a nonzero output size changes, persisted in the
     * parcel, and used to gate getDuration.
     */
    private boolean initialized;
    /**
     * The requested overlap length; it caps both trims in applyOverlapObjectsTime and serves as
     * the duration before initialization.
     */
    protected int m_nTransitionTime;
    private VisualM overlapIn;
    private VisualM overlapOut;
    /**
     * Set only by the two-argument constructor, never parceled, and returned first by live
     * lookups.
     */
    private VisualM presetOverlapIn;
    private VisualM presetOverlapOut;

    protected OverlapTransition()
    {
        m_nTransitionTime = 0;
    }

    protected OverlapTransition(OverlapTransition source)
    {
        super(source);
        // Overlap objects, presets and transition time are not carried over from the source.
        m_nTransitionTime = 0;
    }

    protected OverlapTransition(VisualM from, VisualM to)
    {
        m_nTransitionTime = 0;
        // Only the presets are stored; overlapIn and overlapOut stay null until they are created
        // or set.
        presetOverlapIn = from;
        presetOverlapOut = to;
    }

    /**
     * With live true, the lookup order is: preset object, then the editor object with overlapIn's
     * id, then overlapIn itself. With live false, overlapIn is returned directly.
     */
    private VisualM resolveOverlapIn(boolean live, EnhanceVideoEditor editor)
    {
        if (live)
        {
            if (presetOverlapIn != null)
                return presetOverlapIn;
            if (overlapIn != null && editor != null)
            {
                VisualM visual = (VisualM)editor.getMediaObjectById(overlapIn.getId());
                if (visual != null)
                    return visual;
            }
        }
        return overlapIn;
    }

    private boolean applyOverlap(EnhanceVideoEditor editor)
    {
        // Times are trimmed before onApply so the subclass sees the final ranges.
        applyOverlapObjectsTime(editor);
        return onApply(editor);
    }

    private VisualM resolveOverlapOut(boolean live, EnhanceVideoEditor editor)
    {
        if (live)
        {
            if (presetOverlapOut != null)
                return presetOverlapOut;
            if (overlapOut != null && editor != null)
            {
                VisualM visual = (VisualM)editor.getMediaObjectById(overlapOut.getId());
                if (visual != null)
                    return visual;
            }
        }
        return overlapOut;
    }

    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor)
    {
        // All three blocks lock the same monitor. Java monitors are reentrant, so they act as one
        // lock.
        synchronized (this)
        {
            synchronized (this)
            {
                synchronized (this)
                {
                    // A change from a nonzero size forces re-initialization. Example: width 0 to
                    // 1280 keeps the flag, while 1280 to 720 clears it.
                    if (width != getWidth() && getWidth() != 0 || height != getHeight() && getHeight() != 0)
                        initialized = false;
                    setWidth(width);
                    setHeight(height);
                    if (!initialized)
                        initialized = applyOverlap(editor);
                    // The handles are rebound on every call, even when no re-initialization
                    // happened.
                    native_setArrayData(2, 0, overlapIn == null ? 0L : overlapIn.m_lNativeHandle);
                    native_setArrayData(2, 1, overlapOut != null ? overlapOut.m_lNativeHandle : 0L);
                }
            }
        }
    }

    public void applyOverlapObjectsTime(EnhanceVideoEditor editor)
    {
        // Stays 0 when the live out object has no end transition.
        int outTransitionDuration = 0;
        if (overlapIn != null)
        {
            // The live object supplies durations and transition ids, but the trim is applied to
            // the overlapIn copy.
            VisualM in = resolveOverlapIn(true, editor);
            // editor must be non-null whenever an overlap object exists.
            OverlapTransition inTransition = (OverlapTransition)editor.getMediaObjectById(in.getTransitionId());
            int inTransitionDuration;
            if (inTransition != null)
                inTransitionDuration = inTransition.getDuration();
            else
                inTransitionDuration = 0;
            int inEnd = overlapIn.getTimeEnd();
            // Example: live duration 5000, incoming transition 1000, transition time 2000 gives
            // min(3700, 2000) = 2000, so the range is [inEnd-2000, inEnd]. With duration 800 and
            // no transition it gives max(300, min(500, 2000)) = 500.
            overlapIn.setTimeRange(inEnd - Math.max(300, Math.min(in.getDuration(true) - 300 - inTransitionDuration, m_nTransitionTime)), inEnd);
        }
        if (overlapOut != null)
        {
            VisualM out = resolveOverlapOut(true, editor);
            OverlapTransition outTransition = (OverlapTransition)editor.getMediaObjectById(out.getOutTransitionId());
            if (outTransition != null)
            {
                outTransitionDuration = outTransition.getDuration();
                // Example: duration 4000, end transition 1000, transition time 3000. Since 4300 >
                // 4000, outTransitionDuration = 2000, and the length is min(max(300, 1700), 3000)
                // = 1700.
                if (m_nTransitionTime + outTransitionDuration + 300 > out.getDuration())
                    outTransitionDuration = out.getDuration(true) / 2;
            }
            int outStart = overlapOut.getTimeStart();
            overlapOut.setTimeRange(outStart, Math.min(Math.max(300, out.getDuration(true) - 300 - outTransitionDuration), m_nTransitionTime) + outStart);
        }
        // After the separate trims, the longer object is shortened to match the shorter one.
        if (overlapIn != null && overlapOut != null && overlapIn.getDuration() != overlapOut.getDuration())
        {
            int min = Math.min(overlapIn.getDuration(), overlapOut.getDuration());
            if (overlapIn.getDuration() != min)
            {
                int inEnd = overlapIn.getTimeEnd();
                int start;
                if (overlapIn instanceof VideoObject)
                    start = inEnd - (int)(((VideoObject)overlapIn).getSpeed() * min);
                else
                    start = inEnd - min;
                overlapIn.setTimeRange(start, inEnd);
            }
            if (overlapOut.getDuration() != min)
            {
                int outStart = overlapOut.getTimeStart();
                int end;
                if (overlapOut instanceof VideoObject)
                    end = (int)(((VideoObject)overlapOut).getSpeed() * min) + outStart;
                else
                    end = min + outStart;
                overlapOut.setTimeRange(outStart, end);
            }
        }
    }

    @Override
    public M clone()
    {
        // Use clone(from, to) instead; the plain form always throws.
        throw new RuntimeException("Not support!");
    }

    public void createOverlapObjects(VisualM from, VisualM to)
    {
        createOverlapObjects(from, to, false);
    }

    public void createOverlapObjects(VisualM from, VisualM to, boolean placeholders)
    {
        // With placeholders true, both become empty ImageObjects. Otherwise they are copies, with videos
        // going through the VideoObject copy constructor. Only copies get the move animation.
        if (placeholders)
            overlapIn = new ImageObject();
        else
        if (from instanceof VideoObject)
            overlapIn = new VideoObject((VideoObject)from);
        else
            overlapIn = (VisualM)from.clone();
        // The id is copied from the source, so a live lookup by id finds the editor's current
        // source object.
        overlapIn.setId(from.getId());
        if (placeholders)
            overlapOut = new ImageObject();
        else
        if (to instanceof VideoObject)
            overlapOut = new VideoObject((VideoObject)to);
        else
            overlapOut = (VisualM)to.clone();
        overlapOut.setId(to.getId());
        if (!placeholders)
        {
            overlapIn.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
            overlapOut.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
        }
    }

    @Override
    public void finalize()
        throws Throwable
    {
        super.finalize();
        if (overlapIn != null)
        {
            // Calls each overlap object's finalize directly, then drops the reference.
            overlapIn.finalize();
            overlapIn = null;
        }
        if (overlapOut != null)
        {
            overlapOut.finalize();
            overlapOut = null;
        }
    }

    public abstract OverlapTransition clone(VisualM from, VisualM to);

    @Override
    public int getDuration()
    {
        // Once initialized, this is the trimmed overlapIn's duration rather than the requested
        // time.
        if (overlapIn != null && initialized)
            return overlapIn.getDuration();
        else
            return m_nTransitionTime;
    }

    @Override
    public int getIntrinsicDuration()
    {
        if (overlapIn != null && initialized)
            return overlapIn.getDuration();
        else
            return m_nTransitionTime;
    }

    @Override
    public int getMediaObjectType()
    {
        // Each call also resets this object's id to its hashCode.
        setId(hashCode());
        return MO_TYPE_TRANSITION;
    }

    public VisualM getOverlapIn()
    {
        return getOverlapIn(false);
    }

    public VisualM getOverlapIn(boolean live)
    {
        // The editor argument is null, so a live lookup here consults only the preset, never an
        // editor.
        return resolveOverlapIn(live, null);
    }

    public VisualM getOverlapOut()
    {
        return getOverlapOut(false);
    }

    public VisualM getOverlapOut(boolean live)
    {
        return resolveOverlapOut(live, null);
    }

    public boolean isOverlapObjectsSameId()
    {
        // True only when both objects exist and share an id, as after setOverlapObjectsSameId.
        return overlapIn != null && overlapOut != null && overlapIn.getId() == overlapOut.getId();
    }

    public abstract boolean onApply(EnhanceVideoEditor editor);

    @Override
    public void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);
        // Reads in writeToParcel's order, and both objects load with ImageObject's class loader.
        initialized = parcel.readByte() == 1;
        m_nTransitionTime = parcel.readInt();
        if (parcel.readByte() == 1)
            overlapIn = parcel.readParcelable(ImageObject.class.getClassLoader());
        if (parcel.readByte() == 1)
            overlapOut = parcel.readParcelable(ImageObject.class.getClassLoader());
    }

    @Override
    public void recycle()
    {
        super.recycle();
        if (overlapIn != null)
        {
            // Each overlap object is recycled and then dropped, after super.recycle.
            overlapIn.recycle();
            overlapIn = null;
        }
        if (overlapOut != null)
        {
            overlapOut.recycle();
            overlapOut = null;
        }
    }

    public void setOverlapObjects(VisualM in, VisualM out)
    {
        // Stores the given references without copying, keeps their ids, and leaves initialized
        // unchanged.
        overlapIn = in;
        overlapOut = out;
    }

    public void setOverlapObjectsSameId()
    {
        if (overlapIn != null)
            overlapIn.setId(overlapIn.hashCode());
        // overlapOut takes overlapIn's hash when present, so both end up sharing one id.
        if (overlapOut != null)
            overlapOut.setId(overlapIn != null ? overlapIn.hashCode() : overlapOut.hashCode());
    }

    public void setTransitionInputObjectsStatus(VisualM from, VisualM to)
    {
        // Registers this transition as the end transition of from and the start transition of to.
        from.setOutTransition(this);
        to.setTransition(this);
    }

    public abstract void setTransitionTime(int msec);

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        // The flag, time and the two presence-flagged objects must stay in readFromParcel's order;
        // presets are not written.
        parcel.writeByte((byte)(initialized ? 1 : 0));
        parcel.writeInt(m_nTransitionTime);
        if (overlapIn != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(overlapIn, flags);
        } else
        {
            parcel.writeByte((byte)0);
        }
        if (overlapOut != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(overlapOut, flags);
            return;
        } else
        {
            parcel.writeByte((byte)0);
            return;
        }
    }
}
