/*
 * A VisualM that describes a blended layer. The constructors set a blend type, a mask type and a
 * media source. The blend type and mask type share external property 6: the blend type sits in the
 * low 32 bits and the mask type in the high 32 bits. Two optional children exist: mainPicture, a
 * placeholder image, and mixGroup, a top-level group. Their native handles are bound into slots 1
 * and 2 of native array 2. recycle clears both. Parceling writes a presence byte and then each
 * child, in the same order that readFromParcel reads them back.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class BlendVisualM
    extends VisualM
{
    /**
     * Builds an empty instance through the private constructor, then restores all state from the
     * parcel.
     */
    static class BlendVisualCreator
        implements Parcelable.Creator<BlendVisualM>
    {

        @Override
        public BlendVisualM createFromParcel(Parcel parcel)
        {
            BlendVisualM blendVisualM = new BlendVisualM();
            blendVisualM.readFromParcel(parcel);
            return blendVisualM;
        }

        @Override
        public BlendVisualM[] newArray(int size)
        {
            return new BlendVisualM[size];
        }
    }


    /**
     * The mask type constants go into the high half of property 6.
     */
    public static final int BLEND_MASK_TYPE_LR = 1;
    public static final int BLEND_MASK_TYPE_NONE = 0;
    public static final int BLEND_MASK_TYPE_TB = 2;
    /**
     * setTimeRange throws for this blend type.
     */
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

    /**
     * Leaves both children null; only parcel restoration fills them.
     */
    private BlendVisualM()
    {
    }

    public BlendVisualM(int imageFormat, int blendType)
    {
        // Sets no media path, mask source or child objects, so setBlendSourceFilterType returns
        // false on such an instance.
        setImageFormat(imageFormat, null);
        setBlendType(blendType);
        setBlendMaskType(BLEND_MASK_TYPE_NONE);
    }

    public BlendVisualM(int blendType, MGroup mixGroup)
    {
        // The group must exist and be top-level; these checks run before any state is touched.
        if (mixGroup == null)
            throw new NullPointerException("Blend mix group  is null");
        if (mixGroup.getParentGroup() != null)
        {
            throw new IllegalArgumentException("Blend mix group can`t be child group.");
        } else
        {
            setIntrinsicDuration(0);
            setWidth(0);
            setHeight(0);
            setBlendType(blendType);
            setBlendMaskType(BLEND_MASK_TYPE_NONE);
            setMediaFilePath(null);
            mainPicture = new ImageObject();
            mainPicture.setMediaFilePath("Main_Picture");
            this.mixGroup = mixGroup;
            // The group's own timeline range is reset to 0..0 when it is adopted.
            this.mixGroup.setTimelineRange(0, 0);
            // The picture and the group must both exist before their handles are bound to native
            // slots 1 and 2.
            native_setArrayData(2, 1, mainPicture.m_lNativeHandle);
            native_setArrayData(2, 2, this.mixGroup.m_lNativeHandle);
            return;
        }
    }

    public BlendVisualM(int blendType, String maskPath)
    {
        // There is no media path, so mask types require a non-null maskPath and every other type
        // requires it too, otherwise the delegate throws.
        this(null, 0, 0, 0, blendType, maskPath);
    }

    BlendVisualM(BlendVisualCreator creator)
    {
        // Only delegates to the private constructor; the creator argument is unused.
        this();
    }

    public BlendVisualM(BlendVisualM source)
    {
        super(source);
        // The children are shared with the source, not copied, so recycling one instance does not
        // null the other's references.
        mainPicture = source.mainPicture;
        mixGroup = source.mixGroup;
        // Missing children bind handle 0 to their slot.
        native_setArrayData(2, 1, mainPicture == null ? 0L : mainPicture.m_lNativeHandle);
        native_setArrayData(2, 2, mixGroup == null ? 0L : mixGroup.m_lNativeHandle);
    }

    public BlendVisualM(String mediaPath, int duration, int width, int height)
    {
        // Defaults to screen blending with no mask.
        this(mediaPath, duration, width, height, BLEND_TYPE_SCREEN, null);
    }

    public BlendVisualM(String mediaPath, int duration, int width, int height, int blendType)
    {
        this(mediaPath, duration, width, height, blendType, null);
    }

    public BlendVisualM(String mediaPath, int duration, int width, int height, int blendType, String maskPath)
    {
        setIntrinsicDuration(duration);
        setWidth(width);
        setHeight(height);
        setBlendType(blendType);
        setBlendMaskType(BLEND_MASK_TYPE_NONE);
        setMediaFilePath(mediaPath);
        if (mediaPath == null)
        {
            // A placeholder main picture exists only when there is no media path.
            mainPicture = new ImageObject();
            mainPicture.setMediaFilePath("Main_Picture");
        }
        // The mask types need a mask source. maskPath wins; falling back to mediaPath also switches
        // the mask type to left-right. With neither, it throws. Every other type needs at least
        // one of mediaPath or maskPath.
        if (blendType == BLEND_TYPE_MASK || blendType == BLEND_TYPE_MASK_REVERSE)
        {
            if (maskPath != null)
                setMediaSourcePath(1, 0L, maskPath);
            else
            if (mediaPath != null)
            {
                setMediaSourcePath(1, 0L, mediaPath);
                setBlendMaskType(BLEND_MASK_TYPE_LR);
            } else
            {
                throw new IllegalArgumentException("Mix media path invalid.");
            }
        } else
        if (mediaPath == null && maskPath == null)
            throw new IllegalArgumentException("Mix media path invalid.");
    }

    // Blend type lives in the low 32 bits of external property 6
    private void setBlendType(int blendType)
    {
        // Keeps the high 32 bits (the mask type) and replaces the low half. Example: property
        // 0x1_00000000 (left-right mask) with blendType 4 gives 0x1_00000004.
        setExternalProperty(6, getExternalProperty(6) & ~0xffffffffL | blendType);
    }

    @Override
    public void addFilterType(int filterType, com.rd.xpk.editor.modal.VisualM.FilterParams filterParams, boolean isFirstTag)
    {
        super.addFilterType(filterType, filterParams, isFirstTag);
    }

    @Override
    public M clone()
    {
        return new BlendVisualM(this);
    }

    public int getBlendType()
    {
        // The int cast keeps only the low 32 bits, dropping the mask type.
        return (int)getExternalProperty(6);
    }

    @Override
    public int getMediaObjectType()
    {
        // Each call also resets this object's id to its hashCode.
        setId(hashCode());
        return MO_TYPE_BLEND_VISUAL_OBJECT;
    }

    public MGroup getMixGroup()
    {
        return mixGroup;
    }

    @Override
    public void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);
        // Each child is read only if its presence byte is 1, matching writeToParcel's layout.
        if (parcel.readByte() == 1)
            mainPicture = parcel.readParcelable(ImageObject.class.getClassLoader());
        if (parcel.readByte() == 1)
            mixGroup = parcel.readParcelable(MGroup.class.getClassLoader());
    }

    @Override
    public void recycle()
    {
        mainPicture = null;
        mixGroup = null;
        // Both native slots are unbound before super.recycle runs.
        native_setArrayData(2, 1, 0L);
        native_setArrayData(2, 2, 0L);
        super.recycle();
    }

    // Mask type lives in the high 32 bits of external property 6
    public void setBlendMaskType(int maskType)
    {
        // Keeps the low 32 bits (the blend type) and replaces the high half. Example: property 0x2
        // (screen) with maskType 2 gives 0x2_00000002.
        setExternalProperty(6, 0xffffffffL & getExternalProperty(6) | (long)maskType << 32);
    }

    public boolean setBlendSourceFilterType(int filterType)
    {
        return setBlendSourceFilterType(filterType, null);
    }

    public boolean setBlendSourceFilterType(int filterType, com.rd.xpk.editor.modal.VisualM.FilterParams filterParams)
    {
        // Only instances holding the placeholder picture accept a source filter. Ones built with a
        // media path, or by the image-format constructor, return false.
        if (mainPicture == null)
            return false;
        // Turns off the appended normal filter on the picture before setting the requested filter.
        mainPicture.setNeedAppendNormalFilter(false);
        mainPicture.setFilterType(filterType, filterParams);
        return true;
    }

    @Override
    public void setIntrinsicDuration(int duration)
    {
        super.setIntrinsicDuration(duration);
    }

    @Override
    public boolean setTimeRange(int start, int end)
    {
        // An ACV filter blend cannot take a source time range.
        if (getBlendType() == BLEND_TYPE_ACV_FILTER)
            throw new IllegalArgumentException("Not supported!");
        else
            return super.setTimeRange(start, end);
    }

    @Override
    public boolean setTimelineRange(int from, int to)
    {
        // Rejects only when both ends are positive and to is before from. Example: (500, 200)
        // throws, while (0, 200) and (500, 0) pass to super.
        if (to > 0 && from > 0 && to - from < 0)
            throw new IllegalArgumentException("Timeline range invalid!");
        else
            return super.setTimelineRange(from, to);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Each child is written as a presence byte plus the parcelable; the order must match
        // readFromParcel.
        super.writeToParcel(parcel, flags);
        if (mainPicture != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(mainPicture, flags);
        } else
        {
            parcel.writeByte((byte)0);
        }
        if (mixGroup != null)
        {
            parcel.writeByte((byte)1);
            parcel.writeParcelable(mixGroup, flags);
            return;
        } else
        {
            parcel.writeByte((byte)0);
            return;
        }
    }
}
