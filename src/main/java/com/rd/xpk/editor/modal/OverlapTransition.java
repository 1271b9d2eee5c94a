package com.rd.xpk.editor.modal;

import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * Transition built from two overlap objects. overlapIn covers the tail of the outgoing input and
 * overlapOut the head of the incoming one, both timed by m_nTransitionTime.
 */
public abstract class OverlapTransition extends M
    implements OutputRectangleApplier
{

    /**
     * True once onApply succeeded for the current output size; cleared when the size changes, and
     * kept across parceling.
     */
    private boolean initialized;
    protected int m_nTransitionTime;
    private VisualM overlapIn;
    private VisualM overlapOut;
    /**
     * When set, these take precedence over editor lookups in resolveOverlapIn and
     * resolveOverlapOut.
     */
    private VisualM presetOverlapIn;
    private VisualM presetOverlapOut;

    protected OverlapTransition()
    {
        m_nTransitionTime = 0;
    }

    protected OverlapTransition(OverlapTransition overlaptransition)
    {
        super(overlaptransition);
        m_nTransitionTime = 0;
    }

    protected OverlapTransition(VisualM visualm, VisualM visualm1)
    {
        m_nTransitionTime = 0;
        presetOverlapIn = visualm;
        presetOverlapOut = visualm1;
    }

    /**
     * With flag true, the lookup order is: preset object, then the editor object with overlapIn's
     * id, then overlapIn itself. With flag false, overlapIn is returned directly.
     */
    private VisualM resolveOverlapIn(boolean flag, EnhanceVideoEditor enhancevideoeditor)
    {
        if (flag)
        {
            if (presetOverlapIn != null)
                return presetOverlapIn;
            if (overlapIn != null && enhancevideoeditor != null)
            {
                VisualM visualm = (VisualM)enhancevideoeditor.getMediaObjectById(overlapIn.getId());
                if (visualm != null)
                    return visualm;
            }
        }
        return overlapIn;
    }

    private boolean applyOverlap(EnhanceVideoEditor enhancevideoeditor)
    {
        applyOverlapObjectsTime(enhancevideoeditor);
        return onApply(enhancevideoeditor);
    }

    private VisualM resolveOverlapOut(boolean flag, EnhanceVideoEditor enhancevideoeditor)
    {
        if (flag)
        {
            if (presetOverlapOut != null)
                return presetOverlapOut;
            if (overlapOut != null && enhancevideoeditor != null)
            {
                VisualM visualm = (VisualM)enhancevideoeditor.getMediaObjectById(overlapOut.getId());
                if (visualm != null)
                    return visualm;
            }
        }
        return overlapOut;
    }

    @Override
    public void applyOutputRectangle(int i, int j, EnhanceVideoEditor enhancevideoeditor)
    {
        // All three blocks lock the same monitor; Java monitors are reentrant, so this acts as a
        // single lock.
        synchronized (this)
        {
            synchronized (this)
            {
                synchronized (this)
                {
                    // A size change invalidates only when the old dimension was nonzero, so moving
                    // off 0x0 keeps the current state.
                    if (i != getWidth() && getWidth() != 0 || j != getHeight() && getHeight() != 0)
                        initialized = false;
                    setWidth(i);
                    setHeight(j);
                    // A false result from onApply leaves this uninitialized, so the next call
                    // tries again.
                    if (!initialized)
                        initialized = applyOverlap(enhancevideoeditor);
                    long l;
                    if (overlapIn == null)
                        l = 0L;
                    else
                        l = overlapIn.m_lNativeHandle;
                    // Native slots 0 and 1 are refreshed on every call, even when already
                    // initialized; an absent object is sent as 0.
                    native_setArrayData(2, 0, l);
                    long l1;
                    if (overlapOut != null)
                        l1 = overlapOut.m_lNativeHandle;
                    else
                        l1 = 0L;
                    native_setArrayData(2, 1, l1);
                }
            }
        }
    }

    public void applyOverlapObjectsTime(EnhanceVideoEditor enhancevideoeditor)
    {
        int i = 0;
        if (overlapIn != null)
        {
            VisualM visualm = resolveOverlapIn(true, enhancevideoeditor);
            // enhancevideoeditor must be non-null whenever an overlap object exists.
            OverlapTransition overlaptransition = (OverlapTransition)enhancevideoeditor.getMediaObjectById(visualm.getTransitionId());
            int j;
            if (overlaptransition != null)
                j = overlaptransition.getDuration();
            else
                j = 0;
            int k = overlapIn.getTimeEnd();
            // Example: source 5000 ms, start transition 1000, transition time 2000 gives min(3700,
            // 2000) = 2000, so the range is [end-2000, end]. The floor is 300 ms.
            overlapIn.setTimeRange(k - Math.max(300, Math.min(visualm.getDuration(true) - 300 - j, m_nTransitionTime)), k);
        }
        if (overlapOut != null)
        {
            VisualM visualm1 = resolveOverlapOut(true, enhancevideoeditor);
            OverlapTransition overlaptransition1 = (OverlapTransition)enhancevideoeditor.getMediaObjectById(visualm1.getOutTransitionId());
            if (overlaptransition1 != null)
            {
                i = overlaptransition1.getDuration();
                // Example: duration 4000, end transition 1000, transition time 3000. Since 4300 >
                // 4000, i = 2000, and the length is min(max(300, 1700), 3000) = 1700.
                if (m_nTransitionTime + i + 300 > visualm1.getDuration())
                    i = visualm1.getDuration(true) / 2;
            }
            int l = overlapOut.getTimeStart();
            overlapOut.setTimeRange(l, Math.min(Math.max(300, visualm1.getDuration(true) - 300 - i), m_nTransitionTime) + l);
        }
        // The longer overlap is cut to the shorter one. overlapIn keeps its end and overlapOut
        // keeps its start. For video, the source span is min times speed, e.g. 1000 at speed 2
        // spans 2000.
        if (overlapIn != null && overlapOut != null && overlapIn.getDuration() != overlapOut.getDuration())
        {
            int min = Math.min(overlapIn.getDuration(), overlapOut.getDuration());
            if (overlapIn.getDuration() != min)
            {
                int j1 = overlapIn.getTimeEnd();
                int start;
                if (overlapIn instanceof VideoObject)
                    start = j1 - (int)(((VideoObject)overlapIn).getSpeed() * min);
                else
                    start = j1 - min;
                overlapIn.setTimeRange(start, j1);
            }
            if (overlapOut.getDuration() != min)
            {
                int k1 = overlapOut.getTimeStart();
                int end;
                if (overlapOut instanceof VideoObject)
                    end = (int)(((VideoObject)overlapOut).getSpeed() * min) + k1;
                else
                    end = min + k1;
                overlapOut.setTimeRange(k1, end);
            }
        }
    }

    @Override
    public M clone()
    {
        // Use clone(VisualM, VisualM) instead.
        throw new RuntimeException("Not support!");
    }

    public void createOverlapObjects(VisualM visualm, VisualM visualm1)
    {
        createOverlapObjects(visualm, visualm1, false);
    }

    public void createOverlapObjects(VisualM visualm, VisualM visualm1, boolean flag)
    {
        // With flag true, both become empty ImageObjects. Otherwise they are copies, with videos
        // going through the VideoObject copy constructor. Only copies get the move animation.
        if (flag)
            overlapIn = new ImageObject();
        else
        if (visualm instanceof VideoObject)
            overlapIn = new VideoObject((VideoObject)visualm);
        else
            overlapIn = (VisualM)visualm.clone();
        // Ids are copied from the inputs so the resolve methods can find the live objects in the
        // editor.
        overlapIn.setId(visualm.getId());
        if (flag)
            overlapOut = new ImageObject();
        else
        if (visualm1 instanceof VideoObject)
            overlapOut = new VideoObject((VideoObject)visualm1);
        else
            overlapOut = (VisualM)visualm1.clone();
        overlapOut.setId(visualm1.getId());
        if (!flag)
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
            overlapIn.finalize();
            overlapIn = null;
        }
        if (overlapOut != null)
        {
            overlapOut.finalize();
            overlapOut = null;
        }
    }

    public abstract OverlapTransition clone(VisualM visualm, VisualM visualm1);

    @Override
    public int getDuration()
    {
        int i;
        // Before initialization, this reports the requested time; afterwards it reports
        // overlapIn's clamped duration.
        if (overlapIn != null && initialized)
            i = overlapIn.getDuration();
        else
            i = m_nTransitionTime;
        return i;
    }

    @Override
    public int getIntrinsicDuration()
    {
        int i;
        if (overlapIn != null && initialized)
            i = overlapIn.getDuration();
        else
            i = m_nTransitionTime;
        return i;
    }

    @Override
    public int getMediaObjectType()
    {
        // Every call resets the id to this object's hash code.
        setId(hashCode());
        return 0;
    }

    public VisualM getOverlapIn()
    {
        return getOverlapIn(false);
    }

    public VisualM getOverlapIn(boolean flag)
    {
        return resolveOverlapIn(flag, null);
    }

    public VisualM getOverlapOut()
    {
        return getOverlapOut(false);
    }

    public VisualM getOverlapOut(boolean flag)
    {
        return resolveOverlapOut(flag, null);
    }

    public boolean isOverlapObjectsSameId()
    {
        return overlapIn != null && overlapOut != null && overlapIn.getId() == overlapOut.getId();
    }

    public abstract boolean onApply(EnhanceVideoEditor enhancevideoeditor);

    @Override
    public void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);
        // Read order must match writeToParcel: flag, time, then a presence byte and object for in
        // and out.
        initialized = parcel.readByte() == 1;
        m_nTransitionTime = parcel.readInt();
        if (parcel.readByte() == 1)
            overlapIn = (VisualM)parcel.readParcelable(ImageObject.class.getClassLoader());
        if (parcel.readByte() == 1)
            overlapOut = (VisualM)parcel.readParcelable(ImageObject.class.getClassLoader());
    }

    @Override
    public void recycle()
    {
        super.recycle();
        if (overlapIn != null)
        {
            overlapIn.recycle();
            overlapIn = null;
        }
        if (overlapOut != null)
        {
            overlapOut.recycle();
            overlapOut = null;
        }
    }

    public void setOverlapObjects(VisualM visualm, VisualM visualm1)
    {
        overlapIn = visualm;
        overlapOut = visualm1;
    }

    public void setOverlapObjectsSameId()
    {
        if (overlapIn != null)
            overlapIn.setId(overlapIn.hashCode());
        // overlapOut takes overlapIn's hash when present, so both end up sharing one id.
        if (overlapOut != null)
            overlapOut.setId(overlapIn != null ? overlapIn.hashCode() : overlapOut.hashCode());
    }

    public void setTransitionInputObjectsStatus(VisualM visualm, VisualM visualm1)
    {
        // The first input ends with this transition and the second starts with it.
        visualm.setOutTransition(this);
        visualm1.setTransition(this);
    }

    public abstract void setTransitionTime(int i);

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);
        byte byte0;
        if (initialized)
            byte0 = 1;
        else
            byte0 = 0;
        parcel.writeByte(byte0);
        parcel.writeInt(m_nTransitionTime);
        if (overlapIn != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(overlapIn, i);
        } else
        {
            parcel.writeByte((byte)0);
        }
        if (overlapOut != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(overlapOut, i);
            return;
        } else
        {
            parcel.writeByte((byte)0);
            return;
        }
    }
}
