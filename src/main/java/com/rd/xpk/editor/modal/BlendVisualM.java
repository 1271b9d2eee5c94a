package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Blend visual that mixes a source over a main picture. The blend type sits in the low 32 bits of
 * external property 6 and the mask type in the high 32 bits.
 */
public class BlendVisualM
    extends VisualM
{
    static class BlendVisualCreator
        implements Parcelable.Creator<BlendVisualM>
    {

        @Override
        public BlendVisualM createFromParcel(Parcel parcel)
        {
            // Goes through the no-arg constructor, so no path checks run; all state comes from the
            // parcel.
            BlendVisualM blendVisualM = new BlendVisualM();
            blendVisualM.readFromParcel(parcel);
            return blendVisualM;
        }

        @Override
        public BlendVisualM[] newArray(int i)
        {
            return new BlendVisualM[i];
        }
    }


    public static final int BLEND_MASK_TYPE_LR = 1;
    public static final int BLEND_MASK_TYPE_NONE = 0;
    public static final int BLEND_MASK_TYPE_TB = 2;
    public static final int BLEND_TYPE_ACV_FILTER = 0x10000;
    public static final int BLEND_TYPE_ADD = 6;
    public static final int BLEND_TYPE_MASK = 4;
    public static final int BLEND_TYPE_MASK_REVERSE = 5;
    public static final int BLEND_TYPE_OVERLAY_ALPHA = 1;
    public static final int BLEND_TYPE_SCREEN = 2;
    public static final int BLEND_TYPE_SCREEN_REVERSE = 3;
    public static final android.os.Parcelable.Creator<BlendVisualM> CREATOR = new BlendVisualCreator();
    private ImageObject mainPicture;
    private MGroup mixGroup;

    private BlendVisualM()
    {
    }

    public BlendVisualM(int i, int j)
    {
        // Leaves mainPicture and mixGroup null, so setBlendSourceFilterType returns false for
        // objects built this way.
        setImageFormat(i, null);
        setBlendType(j);
        setBlendMaskType(0);
    }

    public BlendVisualM(int i, MGroup mgroup)
    {
        if (mgroup == null)
            throw new NullPointerException("Blend mix group  is null");
        // Only a top-level group is accepted as the mix group; a group with a parent is rejected.
        if (mgroup.getParentGroup() != null)
        {
            throw new IllegalArgumentException("Blend mix group can`t be child group.");
        } else
        {
            setIntrinsicDuration(0);
            setWidth(0);
            setHeight(0);
            setBlendType(i);
            setBlendMaskType(0);
            setMediaFilePath(null);
            mainPicture = new ImageObject();
            mainPicture.setMediaFilePath("Main_Picture");
            mixGroup = mgroup;
            mixGroup.setTimelineRange(0, 0);
            long l;
            if (mainPicture == null)
                l = 0L;
            else
                l = mainPicture.m_lNativeHandle;
            // Slots 1 and 2 of native array 2 hold the main picture and mix group handles. recycle
            // zeroes the same two slots.
            native_setArrayData(2, 1, l);
            long l1;
            if (mixGroup != null)
                l1 = mixGroup.m_lNativeHandle;
            else
                l1 = 0L;
            native_setArrayData(2, 2, l1);
            return;
        }
    }

    public BlendVisualM(int i, String s)
    {
        this(null, 0, 0, 0, i, s);
    }

    BlendVisualM(BlendVisualCreator blendvisualcreator)
    {
        this();
    }

    public BlendVisualM(BlendVisualM blendvisualm)
    {
        super(blendvisualm);
        mainPicture = blendvisualm.mainPicture;
        mixGroup = blendvisualm.mixGroup;
        native_setArrayData(2, 1, mainPicture == null ? 0L : mainPicture.m_lNativeHandle);
        native_setArrayData(2, 2, mixGroup == null ? 0L : mixGroup.m_lNativeHandle);
    }

    public BlendVisualM(String s, int i, int j, int k)
    {
        this(s, i, j, k, 2, null);
    }

    public BlendVisualM(String s, int i, int j, int k, int l)
    {
        this(s, i, j, k, l, null);
    }

    public BlendVisualM(String s, int i, int j, int k, int l, String s1)
    {
        setIntrinsicDuration(i);
        setWidth(j);
        setHeight(k);
        setBlendType(l);
        setBlendMaskType(0);
        setMediaFilePath(s);
        // A main picture placeholder exists only when no media path is given.
        if (s == null)
        {
            mainPicture = new ImageObject();
            mainPicture.setMediaFilePath("Main_Picture");
        }
        // Types 4 and 5 need a mask source. s1 wins; falling back to s also switches the mask type
        // to left-right (1). With neither, it throws. Every other type needs at least one of s or
        // s1.
        if (l == 4 || l == 5)
        {
            if (s1 != null)
                setMediaSourcePath(1, 0L, s1);
            else
            if (s != null)
            {
                setMediaSourcePath(1, 0L, s);
                setBlendMaskType(1);
            } else
            {
                throw new IllegalArgumentException("Mix media path invalid.");
            }
        } else
        if (s == null && s1 == null)
            throw new IllegalArgumentException("Mix media path invalid.");
    }

    // Blend type lives in the low 32 bits of external property 6
    private void setBlendType(int i)
    {
        // Example: property 0x0000000200000004 with setBlendType(6) becomes 0x0000000200000006,
        // keeping the mask type.
        setExternalProperty(6, getExternalProperty(6) & ~0xffffffffL | i);
    }

    @Override
    public void addFilterType(int i, com.rd.xpk.editor.modal.VisualM.FilterParams filterparams, boolean flag)
    {
        super.addFilterType(i, filterparams, flag);
    }

    @Override
    public M clone()
    {
        return new BlendVisualM(this);
    }

    public int getBlendType()
    {
        // The narrowing cast keeps only the low 32 bits, which is the blend type.
        return (int)getExternalProperty(6);
    }

    @Override
    public int getMediaObjectType()
    {
        // Every call resets the id to this object's hash code.
        setId(hashCode());
        return 6;
    }

    public MGroup getMixGroup()
    {
        return mixGroup;
    }

    @Override
    public void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);
        // Each optional field is prefixed by a presence byte. The order (main picture, then mix
        // group) must match writeToParcel.
        if (parcel.readByte() == 1)
            mainPicture = (ImageObject)parcel.readParcelable(ImageObject.class.getClassLoader());
        if (parcel.readByte() == 1)
            mixGroup = (MGroup)parcel.readParcelable(MGroup.class.getClassLoader());
    }

    @Override
    public void recycle()
    {
        mainPicture = null;
        mixGroup = null;
        native_setArrayData(2, 1, 0L);
        native_setArrayData(2, 2, 0L);
        super.recycle();
    }

    // Mask type lives in the high 32 bits of external property 6
    public void setBlendMaskType(int i)
    {
        // Example: setBlendMaskType(2) on 0x0000000000000004 gives 0x0000000200000004, keeping the
        // blend type.
        setExternalProperty(6, 0xffffffffL & getExternalProperty(6) | (long)i << 32);
    }

    public boolean setBlendSourceFilterType(int i)
    {
        return setBlendSourceFilterType(i, null);
    }

    public boolean setBlendSourceFilterType(int i, com.rd.xpk.editor.modal.VisualM.FilterParams filterparams)
    {
        // Returns false when there is no main picture, meaning a media path or the format
        // constructor was used.
        if (mainPicture == null)
            return false;
        mainPicture.setNeedAppendNormalFilter(false);
        mainPicture.setFilterType(i, filterparams);
        return true;
    }

    @Override
    public void setIntrinsicDuration(int i)
    {
        super.setIntrinsicDuration(i);
    }

    @Override
    public boolean setTimeRange(int i, int j)
    {
        // An ACV filter blend (0x10000) cannot take a source time range.
        if (getBlendType() == 0x10000)
            throw new IllegalArgumentException("Not supported!");
        else
            return super.setTimeRange(i, j);
    }

    @Override
    public boolean setTimelineRange(int i, int j)
    {
        // Rejects only when both ends are positive and the end precedes the start; zero or
        // negative ends pass through.
        if (j > 0 && i > 0 && j - i < 0)
            throw new IllegalArgumentException("Timeline range invalid!");
        else
            return super.setTimelineRange(i, j);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);
        if (mainPicture != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(mainPicture, i);
        } else
        {
            parcel.writeByte((byte)0);
        }
        if (mixGroup != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(mixGroup, i);
            return;
        } else
        {
            parcel.writeByte((byte)0);
            return;
        }
    }
}
