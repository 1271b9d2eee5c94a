/*
 * Holds the basic properties of a media item in a native object reached through m_lNativeHandle;
 * only mime, sort weight and tag live in Java fields. Scalar values sit in numbered slots
 * (MO_INDEX_*), lists in numbered arrays (MO_ARRAY_INDEX_*), and byte data such as file paths in
 * byte slots (BYTES_INDEX_*), all reached through the native_* accessors. Several accessors pack
 * more than one value into a slot: width and height share a long, fade times share ints with their
 * maxima, and rectangles are packed as four 16-bit fields in a long. writeToParcel and
 * readFromParcel copy the Java fields and native slots in one fixed order, so the two must change
 * together. Subclasses supply the type code and clone.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * Carry the basic properties of media.
 */
public abstract class MediaObject2 implements Parcelable {

    /**
     * Byte-slot layout: slot 0 holds the source bytes, slots 100 to 200 hold media source paths by
     * position, then 201 and 202 hold filter and audio filter parameters.
     */
    protected static final int BYTES_INDEX_MEDIA_SOURCE_BYTES = 0;
    protected static final int BYTES_INDEX_MEDIA_SOURCE_PATH0 = 100;
    // 上下数据边界值
    protected static final int BYTES_INDEX_MEDIA_SOURCE_PATH_MAX = BYTES_INDEX_MEDIA_SOURCE_PATH0 + 100;

    protected static final int BYTES_INDEX_FILTER_PARAMETERS = BYTES_INDEX_MEDIA_SOURCE_PATH_MAX + 1;
    protected static final int BYTES_INDEX_AUDIO_FILTER_PARAMETERS = BYTES_INDEX_FILTER_PARAMETERS + 1;

    /**
     * Source position used by getMediaFilePath and setMediaFilePath.
     */
    protected static final int DEFAULT_MEDIA_SOURCE_PATH_INDEX = 0;

    /**
     * Array numbers for native_getArrayData and native_setArrayData; the external-property array
     * (4) keeps the flag word at index 0, and the media source time array (3) runs parallel to the
     * path byte slots.
     */
    protected static final int MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY = 4;
    protected static final int MO_ARRAY_INDEX_CLIP_LIST = 0;
    protected static final int MO_ARRAY_INDEX_CLIP_TIME_LIST = 1;
    public static final String TAG = "MediaObject";
    protected static final int MO_ARRAY_INDEX_BIND_DATA = 2;
    protected static final int MO_ARRAY_INDEX_MEDIA_SOURCE_TIME = 3;
    protected static final int MO_ARRAY_INDEX_MULTI_QUAD2_LIST = 5;
    protected static final int MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST = 6;
    protected static final int MO_ARRAY_INDEX_MAX = 6;
    // 对象类型
    protected static final int MO_TYPE_TRANSITION = 0;
    protected static final int MO_TYPE_AUDIO = 1;
    protected static final int MO_TYPE_IMAGE = 2;
    protected static final int MO_TYPE_VIDEO = 3;
    protected static final int MO_TYPE_GROUP = 4;
    protected static final int MO_TYPE_SUBTITLES_EFFECTS = 5;
    protected static final int MO_TYPE_BLEND_VISUAL_OBJECT = 6;
    protected static final int MO_TYPE_ANIMATION_EFFECTS = 7;// 组合特效扩展类
    protected static final int MO_TYPE_CUSTOM_DRAW = 8;
    protected static final int MO_TYPE_PARTICLE_EFFECT = 9;// 粒子特效扩展类.
    /**
     * Scalar slot numbers; the parcel methods copy every slot from 0 through
     * MO_INDEX_SHOW_ANGLE_PARAMS (22), so a slot numbered above 22 would not survive a parcel
     * round trip.
     */
    protected static final int MO_INDEX_TYPE = 0;
    protected static final int MO_INDEX_ID = 1;
    /* 宽(高32位)、高(低32位) */
    protected static final int MO_INDEX_WIDTH_HEIGHT = 2;
    // 时长
    protected static final int MO_INDEX_INTRINSIC_DURATION = 3;
    // 剪辑区间
    protected static final int MO_INDEX_TIME_START = 5;
    protected static final int MO_INDEX_TIME_END = 6;
    // 输出时间
    protected static final int MO_INDEX_TIMELINE_FROM = 7;
    protected static final int MO_INDEX_TIMELINE_TO = 8;
    public static final int MEDIA_LAYOUT_MODE_NONE = 0, MEDIA_LAYOUT_MODE_KEEP = 1, MEDIA_LAYOUT_MODE_EXPANDING = 2;
    protected static final int RESULT_OK = 0;
    /**
     * One Matrix shared by all instances of every subclass, since it is static.
     */
    protected static Matrix matrix = new Matrix();
    /**
     * The fade-in slot packs fade-in milliseconds in bits 0 to 15, the fade-in maximum (0 to 100)
     * in bits 16 to 23 and the mix maximum in bits 24 to 31; the fade-out slot packs fade-out
     * milliseconds low and the fade-out maximum from bit 16 up.
     */
    protected static final int MO_INDEX_FADE_IN = 9;
    protected static final int MO_INDEX_FADE_OUT = 10;
    protected static final int MO_INDEX_TRANSITION_IN = 11;
    protected static final int MO_INDEX_TRANSITION_OUT = 12;
    protected static final int MO_INDEX_MOVE_CLASS = 13;


    protected static final int MO_INDEX_FILTER_TYPE = 4;

    /**
     * Source and destination show rectangles, stored packed by rectToLong.
     */
    protected static final int MO_INDEX_RC_START = 14;
    protected static final int MO_INDEX_RC_END = 15;
    protected static final int MO_INDEX_RC_CLIP_START = 16;
    protected static final int MO_INDEX_RC_CLIP_END = 17;

    protected static final int MO_INDEX_MIX_FACTOR = 18;
    protected static final int MO_INDEX_SPEED = 19;
    protected static final int MO_INDEX_ANGLE_OR_AUDIO_TYPE = 20;
    protected static final int MO_INDEX_FLIP = 21;
    protected static final int MO_INDEX_SHOW_ANGLE_PARAMS = 22;


    static {
        // Runs once when the class loads, before any constructor's native_setup call.
        native_init();
    }

    /**
     * Index of the flag word inside the external-property array, used by appendFlag, existsFlag
     * and removeFlag.
     */
    final protected int EP_INDEX_FLAG = 0;
    /**
     * Handle of the native object; zero means there is none, which isRecycled and recycle test.
     */
    protected long m_lNativeHandle = 0;
    /**
     * Integer.MIN_VALUE marks that no sort weight was assigned; see isDefaultSortWeight and
     * resetSortWeight.
     */
    private int sortWeight = Integer.MIN_VALUE;
    private Object tag;
    /**
     * Defaults to the wildcard type and is carried through parcels.
     */
    private String mime = "*/*";


    // 基构造函数，在子类中被调用
    protected MediaObject2() {
        // Creates a fresh native object, then stores the type code; getMediaObjectType runs here
        // before subclass fields are initialised, so it must not depend on them.
        native_setup(null);
        native_setData(MO_INDEX_TYPE, getMediaObjectType());
        // Default maxima: fade-in 100, fade-out 100, mix 0.
        setFadeInOutMax(100, 100, 0);
    }

    public MediaObject2(MediaObject2 src) {
        // The native object is built from src, then the id slot is set from this instance's
        // hashCode rather than kept as native_setup left it; unlike the default constructor, no
        // fade maxima are set here.
        native_setup(src);
        setId(hashCode());
        native_setData(MO_INDEX_TYPE, getMediaObjectType());
    }

    /**
     * Rounds down to one decimal place toward negative infinity, using the float's exact binary
     * value: 2.56f gives 2.5 and -2.51f gives -2.6. NaN is returned as is; an infinite value makes
     * the BigDecimal constructor throw NumberFormatException.
     */
    protected static float floor1(float value) {
        if (!Float.isNaN(value)) {
            BigDecimal bigDecimal = new BigDecimal(value);
            value = bigDecimal.setScale(1, BigDecimal.ROUND_FLOOR).floatValue();
        }
        return value;
    }

    /**
     * 外边按背景比例，左右对齐
     *
     * @param ratio
     * @param displayWidth
     * @param displayHeight
     * @param rect
     */
    public static void getClipDstRect(final float ratio, final int displayWidth, final int displayHeight,
                                      final Rect rect) {
        // Builds a rectangle of the given ratio that covers the whole display, centred, so it can
        // overflow on one axis. Example: display 1000x500 (ratio 2) with ratio 1 gives 1000x1000
        // with top (500-1000)/2 = -250, so rect (0,-250,1000,750).
        int dstWidth, dstHeight;
        float srcRatio = displayWidth / (float) displayHeight;
        dstWidth = (srcRatio > ratio ? displayWidth : Math.round(displayHeight * ratio));
        dstHeight = (srcRatio < ratio ? displayHeight : Math.round(displayWidth / ratio));
        rect.left = (displayWidth - dstWidth) / 2;
        rect.right = rect.left + dstWidth;
        rect.top = (displayHeight - dstHeight) / 2;
        rect.bottom = rect.top + dstHeight;
    }

    /**
     * 内边动屏比例
     *
     * @param displayWidth  max width
     * @param displayHeight max height
     * @param ratio         displayRatio
     * @param rect          out
     */
    public static void getClipSrcRect(final int displayWidth, final int displayHeight, final float ratio,
                                      final Rect rect) {
        // Builds the largest centred rectangle of the given ratio that fits inside the display.
        // Example: display 1000x500 with ratio 1 gives a 500x500 crop at left 250, so rect
        // (250,0,750,500); equal ratios give the full display.
        int cropWidth, cropHeight;
        float displayRatio = displayWidth / (float) displayHeight;

        cropWidth = (ratio > displayRatio ? displayWidth : Math.round(displayHeight * ratio));
        cropHeight = (ratio < displayRatio ? displayHeight : Math.round(displayWidth / ratio));

        rect.left = (displayWidth - cropWidth) / 2;
        rect.right = rect.left + cropWidth;
        rect.top = (displayHeight - cropHeight) / 2;
        rect.bottom = rect.top + cropHeight;
    }

    /**
     * The ratio is ratioWidth/ratioHeight in float, e.g. 16 and 9 give about 1.778.
     */
    public static void getClipSrcRect(final int displayWidth, final int displayHeight, final int ratioWidth,
                                      final int ratioHeight, final Rect rect) {
        getClipSrcRect(displayWidth, displayHeight, (float) ratioWidth / ratioHeight, rect);

    }

    /**
     * 标志位保存在外部属性 {@link #EP_INDEX_FLAG} 中
     *
     * @param value
     */
    public void appendFlag(long value) {
        // A negative stored value counts as 0 before the OR, so an unset flag word starts clean;
        // e.g. stored 0b001 with value 0b100 becomes 0b101.
        setExternalProperty(EP_INDEX_FLAG, value | Math.max(0, getExternalProperty(EP_INDEX_FLAG)));
    }

    /**
     * True only when every bit of value is set, so value 0 always returns true, and 0b110 against
     * stored 0b100 returns false.
     */
    public boolean existsFlag(long value) {
        return (Math.max(0, getExternalProperty(EP_INDEX_FLAG)) & value) == value;
    }

    /**
     * Non-block method to realease native resource.
     */
    @Override
    public void finalize() throws Throwable {
        // Frees the native object when the garbage collector finalises the instance, if recycle
        // was not called earlier.
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }


    /**
     * The media effective duration.
     *
     * @return milliseconds
     */
    public int getDuration() {
        return getDuration(false);
    }

    /**
     * Trimmed length is clip end minus clip start, clamped at 0; with intrinsic duration 5000, no
     * end set and start 1000, it is 4000.
     */
    public int getDuration(boolean isExtraTime) {
        int nDuration = getTimeEnd() - getTimeStart();
        return Math.max(nDuration, 0);
    }

    /**
     * 获取外部数据索引内数据
     *
     * @param index
     * @return
     */
    public long getExternalProperty(int index) {
        return native_getArrayData(MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY, index);
    }

    public int getHeight() {
        // Height is the low 32 bits of the shared width/height slot, and width is the high 32
        // bits.
        return ((int) (native_getLong(MO_INDEX_WIDTH_HEIGHT) & 0x00000000ffffffff));
    }

    /**
     * Retrieval media object id.
     *
     * @return id
     */
    public int getId() {
        return native_getInteger(MO_INDEX_ID);
    }

    /**
     * Returns the time-slot end point of the media object.
     *
     * @return
     */
    public int getIntrinsicDuration() {
        return native_getInteger(MO_INDEX_INTRINSIC_DURATION);
    }


    public String getMediaFilePath() {
        return getMediaSourcePath(DEFAULT_MEDIA_SOURCE_PATH_INDEX);
    }

    /**
     * 根据索引获取媒体文件地址
     *
     * @param index
     * @return 范围 [0~100]
     */
    public String getMediaSourcePath(int index) {
        // The path index is offset by 100 into the byte slots; bytes are decoded with the platform
        // default charset, matching getBytes in setMediaSourcePath, and null means nothing is
        // stored.
        byte[] pathBuffers = native_getByteArray(BYTES_INDEX_MEDIA_SOURCE_PATH0 + index);
        if (pathBuffers != null) {
            return new String(pathBuffers);
        }
        return null;
    }

    /**
     * 根据索引获取媒体文件裁剪时间
     *
     * @param index
     * @return 范围 [0~100]
     */
    public long getMediaSourceTime(int index) {
        // Times are stored natively at 1000 times the caller's unit, because setMediaSourcePath
        // multiplies by 1000; this divides back, and a negative stored value comes out as 0.
        long value = native_getArrayData(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME, index);
        return value >= 0 ? value / 1000 : 0;
    }

    /**
     * @return mime(default return "*&#47*")
     */
    public String getMime() {
        return mime;
    }

    public int getSortWeight() {
        return sortWeight;
    }

    /**
     * Return the media attached application extension data on {@link Object}.
     *
     * @return
     */
    public Object getTag() {
        return tag;
    }

    public int getTimeEnd() {
        int value = native_getInteger(MO_INDEX_TIME_END);
        // A stored end of 0 means no clip end was set, so the full intrinsic duration is used.
        return value == 0 ? getIntrinsicDuration() : value;
    }

    /**
     * 获取裁剪时间
     *
     * @return
     */
    public int getTimeStart() {
        return native_getInteger(MO_INDEX_TIME_START);
    }

    /**
     * Retrieval media object timeline position in storyboard edit mode.
     *
     * @return millisecond
     */
    public int getTimelineFrom() {
        return native_getInteger(MO_INDEX_TIMELINE_FROM);
    }

    public int getTimelineTo() {
        return native_getInteger(MO_INDEX_TIMELINE_TO);
    }

    public int getWidth() {
        // Signed shift of the high half; widths written through setWidth are non-negative.
        return (int) (native_getLong(MO_INDEX_WIDTH_HEIGHT) >> 32);
    }

    public boolean isDefaultSortWeight() {
        return sortWeight == Integer.MIN_VALUE;
    }

    public boolean isRecycled() {
        return m_lNativeHandle == 0;
    }

    /**
     * Inverse of rectToLong: each coordinate is a 16-bit field (left bits 0-15, top 16-31, right
     * 32-47, bottom 48-63), and a field above 0x7fff is read as negative by subtracting 65535, so
     * field 65525 gives -10. Round trips hold for coordinates from -32767 to 32767.
     */
    public Rect longToRect(long rect) {
        Rect rt = new Rect();
        rt.left = (int) (rect & 0x000000000000ffff);
        if (rt.left > 0x00007fff) {
            rt.left -= 65535;
        }
        rt.top = (int) ((rect >> 16) & 0x000000000000ffff);
        if (rt.top > 0x00007fff) {
            rt.top -= 65535;
        }
        rt.right = (int) ((rect >> 32) & 0x000000000000ffff);
        if (rt.right > 0x00007fff) {
            rt.right -= 65535;
        }
        rt.bottom = (int) ((rect >> 48) & 0x000000000000ffff);
        if (rt.bottom > 0x00007fff) {
            rt.bottom -= 65535;
        }

        return rt;
    }

    /**
     * 解析Parcel 并且从中构建出该对象
     *
     * @param source
     * @see android.os.Parcelable.Creator
     */
    public void readFromParcel(Parcel source) {
        // Must read in exactly the order writeToParcel writes: mime, sort weight, scalar slots 0
        // to 22, media sources, external properties, then the tag marker.
        mime = source.readString();
        sortWeight = source.readInt();
        int i = 0;
        // Every scalar slot is written straight back, including type and id, so the object takes
        // the parcelled id.
        for (i = 0; i <= MO_INDEX_SHOW_ANGLE_PARAMS; i++) {
            long value = source.readLong();
            native_setData(i, value);
        }
        // Each source is re-added with its time and path; the time was divided by 1000 on write,
        // and setMediaSourcePath multiplies it again.
        int size = source.readInt();
        if (size > 0) {
            for (i = 0; i < size; i++) {
                setMediaSourcePath(i, source.readLong(), source.readString());
            }
        }
        size = source.readInt();
        if (size > 0) {
            // Index -1 is passed each time, relying on an out-of-range index adding an entry at
            // the end, as setMediaSourcePath also does, so values land in parcel order.
            for (i = 0; i < size; i++) { // 外部属性从索引0开始
                setExternalProperty(-1, source.readLong());
            }
        }
        // Marker 1 means a Serializable tag follows and 2 a Parcelable one; 0 leaves tag as it
        // was.
        size = source.readByte();
        if (size == 1) {
            tag = source.readSerializable();
        } else if (size == 2) {
            tag = source.readParcelable(getClass().getClassLoader());
        }
    }

    // {{ for android Rect
    public long rectToLong(Rect rect) {
        // A null rectangle packs to 0, the same value setShowRectangle stores for no rectangle.
        if (rect == null) {
            return 0;
        }
        long value = 0;
        // Negative coordinates are offset by 65535 into their 16-bit field, e.g. -10 becomes
        // 65525; no mask is applied, so a coordinate outside -32767 to 32767 does not decode back
        // to itself.
        if (rect.left < 0) {
            value = rect.left + 65535;
        } else {
            value = rect.left;
        }
        if (rect.top < 0) {
            value |= ((long) (rect.top + 65535) << 16);
        } else {
            value |= ((long) rect.top << 16);
        }
        if (rect.right < 0) {
            value |= ((long) (rect.right + 65535) << 32);
        } else {
            value |= ((long) rect.right << 32);
        }
        if (rect.bottom < 0) {
            value |= ((long) (rect.bottom + 65535) << 48);
        } else {
            value |= ((long) rect.bottom << 48);
        }
        return value;
    }

    /**
     * Coordinates are rounded to the nearest int before packing, e.g. 10.5f becomes 11.
     */
    public long rectToLong(RectF rect) {
        return rectToLong(new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right),
                Math.round(rect.bottom)));
    }
    // }}

    public void recycle() {
        if (m_lNativeHandle != 0) {
            native_finalize();
        }
    }

    public void removeFlag(long value) {
        // Clears value's bits from the flag word, again treating a negative stored value as 0;
        // e.g. 0b101 with value 0b100 leaves 0b001.
        setExternalProperty(EP_INDEX_FLAG, (~value) & Math.max(0, getExternalProperty(EP_INDEX_FLAG)));
    }

    /**
     * Reset sort weight to default.
     */
    public void resetSortWeight() {
        sortWeight = Integer.MIN_VALUE;
    }

    /**
     * Set external property.
     *
     * @param index The index of the external property.
     */
    public void setExternalProperty(int index, long data) {
        native_setArrayData(MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY, index, data);
    }

    /**
     * 设置媒体文件淡入淡出时间
     *
     * @param fadeInMillionSecond  淡入
     * @param fadeOutMillionSecond 淡出
     */
    public MediaObject2 setFadeInOut(int fadeInMillionSecond, int fadeOutMillionSecond) {
        // Each value is accepted only from 0 to 65534; an out-of-range value leaves its slot
        // unchanged. The upper 16 bits holding the maximum are kept, so a fade-in slot with
        // maximum 100 and input 500 becomes (100 << 16) | 500.
        if (fadeInMillionSecond >= 0 && fadeInMillionSecond < 65535) {
            native_setData(MO_INDEX_FADE_IN,
                    fadeInMillionSecond | ((native_getInteger(MO_INDEX_FADE_IN) >> 16) << 16));
        }
        if (fadeOutMillionSecond >= 0 && fadeOutMillionSecond < 65535) {
            native_setData(MO_INDEX_FADE_OUT, fadeOutMillionSecond
                    | ((native_getInteger(MO_INDEX_FADE_OUT) >> 16) << 16));
        }
        return this;
    }

    public void setFadeInOutMax(int fadeInMax, int fadeOutMax, int mixMax) {
        // A maximum outside 0 to 100 keeps its stored value, and the fade-in milliseconds in the
        // low 16 bits are preserved.
        int value = native_getInteger(MO_INDEX_FADE_IN);

        // 开场黑(不透明)
        // 片尾黑(不透明)
        int mixMaxValue = 0;
        if (mixMax >= 0 && mixMax <= 100) {
            mixMaxValue = mixMax;
        } else {
            mixMaxValue = (value >> 24);
        }

        int fadeInMaxValue = 0;
        if (fadeInMax >= 0 && fadeInMax <= 100) {
            fadeInMaxValue = fadeInMax;
        } else {
            fadeInMaxValue = ((value >> 16) & 0x000000ff);
        }

        // Repacks as mix << 24, fade-in maximum << 16, then fade-in time; the constructor's (100,
        // 100, 0) gives 100 << 16 plus the existing time.
        value = (mixMaxValue << 24) | (fadeInMaxValue << 16) | (value & 0x0000ffff);
        native_setData(MO_INDEX_FADE_IN, value);

        if (fadeOutMax >= 0 && fadeOutMax <= 100) {
            // The fade-out maximum goes to bit 16 and up, while the fade-out milliseconds in the
            // low 16 bits are kept.
            native_setData(MO_INDEX_FADE_OUT, fadeOutMax << 16 | (native_getInteger(MO_INDEX_FADE_OUT) & 0x0000ffff));
        }

    }

    public void setHeight(int height) {
        if (height >= 0) {
            // Keeps the width in the high 32 bits and puts height in the low 32; a negative height
            // is ignored.
            native_setData(MO_INDEX_WIDTH_HEIGHT, (native_getLong(MO_INDEX_WIDTH_HEIGHT) >> 32) << 32 | height);
        }
    }

    /**
     * Set media object id.
     *
     * @param id
     */
    public void setId(int id) {
        native_setData(MO_INDEX_ID, id);
    }

    public void setIntrinsicDuration(int duration) {
        native_setData(MO_INDEX_INTRINSIC_DURATION, duration);
    }

    /**
     * 设置媒体文件
     *
     * @param filePath 文件路径
     */
    public void setMediaFilePath(String filePath) {
        setMediaSourcePath(DEFAULT_MEDIA_SOURCE_PATH_INDEX, 0, filePath);
    }

    public boolean setMediaSourcePath(int index, long curTime, String filePath) {

        // An index outside the current source-time list means a new entry: the time is written
        // with that index, then the path goes to the last position, relying on the native array
        // having added the entry at its end.
        boolean hasNotIndex = index < 0 || index >= native_getArrayDataSize(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME);
        // Times are stored multiplied by 1000; getMediaSourceTime divides them back.
        native_setArrayData(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME, index, curTime * 1000);
        if (hasNotIndex) {
            index = native_getArrayDataSize(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME) - 1;
        }

        // A null path is passed as null bytes; a native status of 0 or more counts as success.
        int iresult = native_setData(index + BYTES_INDEX_MEDIA_SOURCE_PATH0, filePath == null ? null :
                filePath.getBytes());
        return iresult >= RESULT_OK;
    }


    public MediaObject2 setMime(String mime) {
        this.mime = mime;
        return this;
    }

    /**
     * @param src
     * @param dst
     */
    public void setShowRectangle(Rect src, Rect dst) {
        // Null or empty rectangles are stored as 0.
        native_setData(MO_INDEX_RC_START, (src != null && !src.isEmpty()) ? rectToLong(src) : 0);
        native_setData(MO_INDEX_RC_END, (dst != null && !dst.isEmpty()) ? rectToLong(dst) : 0);
    }

    /**
     * @param src
     * @param end
     */
    public void setShowRectangle(RectF src, RectF end) {
        // Unlike the Rect overload, an empty RectF is still packed; only null stores 0.
        native_setData(MO_INDEX_RC_START, src != null ? rectToLong(src) : 0);
        native_setData(MO_INDEX_RC_END, end != null ? rectToLong(end) : 0);
    }

    /**
     * Assigned media object sort weight.
     *
     * @param sortWeight
     */
    public void setSortWeight(int sortWeight) {
        this.sortWeight = sortWeight;
    }

    /**
     * Attach application expansion data to {@link Object}.
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 裁剪区间
     *
     * @param start
     * @param end
     * @return true 成功裁剪
     */
    public boolean setTimeRange(int start, int end) {
        // Accepts start below end, or both 0, and clamps both to the intrinsic duration, so that
        // must be set first. Example: intrinsic 5000 with (1000, 8000) stores 1000 and 5000; (0,
        // 0) stores end 0, which getTimeEnd reads as the full duration; with intrinsic duration
        // still 0, every value clamps to 0.
        if (start < end || start == end && start == 0) {
            native_setData(MO_INDEX_TIME_START, Math.min(start, getIntrinsicDuration()));
            native_setData(MO_INDEX_TIME_END, Math.min(end, getIntrinsicDuration()));
            return true;
        }
        return false;
    }

    /**
     * 时间线中的开始、结束时间点
     *
     * @param start millisecond (required)
     * @param end   millisecond (required)
     * @return
     */
    public boolean setTimelineRange(int start, int end) {
        // No check is made; a start after the end is stored as given and true is still returned.
        native_setData(MO_INDEX_TIMELINE_FROM, start);
        native_setData(MO_INDEX_TIMELINE_TO, end);
        return true;
    }

    public void setWidth(int width) {
        if (width >= 0) {
            native_getLong(MO_INDEX_WIDTH_HEIGHT);
            // getHeight supplies the low 32 bits so the height survives; e.g. width 1920 with
            // height 1080 gives (1920 << 32) | 1080.
            native_setData(MO_INDEX_WIDTH_HEIGHT, (((long) width) << 32) | getHeight());
        }
    }

    /**
     * 变换mo的基本信息
     */
    @Override
    public String toString() {
        // Reports path, sort weight, clip range, timeline range, trimmed and intrinsic durations,
        // then Object's default string.
        return String.format(Locale.getDefault(),
                "Media path:%s,sort weight:%d,clip time(%d,%d),timeline(%d,%d),duration(%d,#%d),%s",
                getMediaFilePath(), getSortWeight(), getTimeStart(), getTimeEnd(), getTimelineFrom(), getTimelineTo(),
                getDuration(), getIntrinsicDuration(), super.toString());
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     *              {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     * @see android.os.Parcelable.Creator
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format that readFromParcel reads back field for field.
        dest.writeString(mime);
        dest.writeInt(sortWeight);
        int i = 0;
        // Writes scalar slots 0 to 22 in index order.
        for (i = 0; i <= MO_INDEX_SHOW_ANGLE_PARAMS; i++) {
            dest.writeLong(native_getLong(i));
        }
        int size = native_getArrayDataSize(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME);
        dest.writeInt(size);
        if (size > 0) {
            for (i = 0; i < size; i++) {
                // Each source writes its time, already divided by 1000, before its path, which may
                // be null.
                dest.writeLong(getMediaSourceTime(i));
                dest.writeString(getMediaSourcePath(i));

            }
        }
        size = native_getArrayDataSize(MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY);
        dest.writeInt(size);
        for (i = 0; i < size; i++) { // 外部属性从索引0开始
            dest.writeLong(getExternalProperty(i));
        }
        // Serializable is tested first, so a tag that is both goes as Serializable; any other
        // non-null tag is not written, and the reader keeps whatever tag it already had.
        if (tag instanceof Serializable) {// tag 为Serializable
            dest.writeByte((byte) 1);
            dest.writeSerializable((Serializable) tag);
        } else if (tag instanceof Parcelable) {// tag 为Parcelable
            dest.writeByte((byte) 2);
            dest.writeParcelable((Parcelable) tag, flags);
        } else {
            dest.writeByte((byte) 0);
        }

    }

    /**
     * Subclasses return a copy of their own type.
     */
    @Override
    public abstract MediaObject2 clone();

    /**
     * 返回 该此种 内容描述
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Type code stored in slot 0 by both constructors; the MO_TYPE_* constants list the codes.
     */
    public abstract int getMediaObjectType();

    private final native void native_finalize();

    private static final native void native_init();

    private final native void native_setup(MediaObject2 source);

    /**
     * 从本地读取数据
     */
    public final native long native_getArrayData(int arrayIndex, int index);

    /**
     * 获取数组数据长度
     *
     * @return
     */
    public final native int native_getArrayDataSize(int arrayIndex);

    /**
     * 读取字节数据
     *
     * @return
     */
    public final native byte[] native_getByteArray(int index);

    public final native int native_getInteger(int index);

    public final native long native_getLong(int index);

    public final native int native_removeArrayData(int arrayIndex);

    public final native void native_setArrayData(int arrayIndex, int index, long value);

    /**
     * Returns a status that setMediaSourcePath compares against RESULT_OK.
     */
    public final native int native_setData(int index, byte[] data);

    public final native void native_setData(int index, int value);

    public final native void native_setData(int index, long value);


    /**
     * @ingroup AnimationEffectsmo
     **/
    public static enum AnimationType {
        MO_ANIMATION_TYPE_STATIC,// 静止
        MO_ANIMATION_TYPE_MOVE,// 移动
        MO_ANIMATION_TYPE_ZOOM_IN,// 放大
        MO_ANIMATION_TYPE_ZOOM_OUT,// 缩小
        MO_ANIMATION_TYPE_FADE_IN,// 淡入
        MO_ANIMATION_TYPE_FADE_OUT,// 淡出
        MO_ANIMATION_TYPE_EXPAND,// 扩张
        MO_ANIMATION_TYPE_SCROLL,// 滚动
        MO_ANIMATION_TYPE_SHAKE,// 晃动
        MO_ANIMATION_TYPE_STRETCH,// 拉伸
        MO_ANIMATION_TYPE_USER;// 用户自定义类型,扩充使用

        /**
         * Maps an ordinal to a constant and falls back to MO_ANIMATION_TYPE_STATIC outside the
         * range; e.g. 2 gives MO_ANIMATION_TYPE_ZOOM_IN and 99 gives STATIC, so the constant order
         * must not change.
         */
        public static MediaObject2.AnimationType valueOf(int type) {
            if (type >= 0 && type < values().length) {
                return values()[type];
            }
            return MO_ANIMATION_TYPE_STATIC;
        }
    }

    public static enum InterpolationType {
        LINER, // 线性
        ACCELERATE_DECELERATE, // 开始结束时慢，中间时快
        ACCELERATE, // 慢到快
        DECELERATE, // 快到慢
        CYCLE; // 循环

        /**
         * Same ordinal lookup with LINER as the fallback; 3 gives DECELERATE and -1 gives LINER.
         */
        public static MediaObject2.InterpolationType valueOf(int type) {
            if (type >= 0 && type < values().length) {
                return values()[type];
            }
            return LINER;
        }
    }


}
