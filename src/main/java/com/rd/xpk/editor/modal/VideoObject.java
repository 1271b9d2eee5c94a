/*
 * A video media object with a speed-adjusted duration, audio settings and a list of clip points,
 * each pairing a clip rectangle with a time. Clip points live in two native arrays kept in
 * lockstep, one of packed rectangles and one of times. The parcel format writes them as pairs
 * after an audio byte and a count. Audio type and audio filter type each sit in the upper 32 bits
 * of a shared 64-bit native slot, and the lower 32 bits are kept.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class VideoObject extends ImageObject {

    /**
     * A clip rectangle with its time, as getClipTime returns it; it is parcelled as the rectangle
     * followed by the int.
     */
    public static class ClipPoint implements Parcelable {
        public static final Parcelable.Creator<ClipPoint> CREATOR = new ClipPointCreator();
        public final RectF rectClip;
        public final int clipTime;

        public ClipPoint(RectF clip, int clipTime) {
            this.rectClip = clip;
            this.clipTime = clipTime;
        }

        protected ClipPoint(Parcel in) {
            rectClip = in.readParcelable(Rect.class.getClassLoader());
            clipTime = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(rectClip, flags);
            dest.writeInt(clipTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        static class ClipPointCreator implements Parcelable.Creator<ClipPoint> {
            @Override
            public ClipPoint createFromParcel(Parcel source) {
                return new ClipPoint(source);
            }

            @Override
            public ClipPoint[] newArray(int size) {
                return new ClipPoint[size];
            }
        }
    }

    static class VideoObjectCreator implements Parcelable.Creator<VideoObject> {
        @Override
        public VideoObject createFromParcel(Parcel source) {
            VideoObject object = new VideoObject();
            object.readFromParcel(source);
            return object;
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    }

    public static final Parcelable.Creator<VideoObject> CREATOR = new VideoObjectCreator();

    /**
     * Held only on the Java side and parcelled as one byte ahead of the clip list.
     */
    private boolean hasAudio;

    /**
     * Used only by the Parcelable creator, which then calls readFromParcel.
     */
    private VideoObject() {

    }

    /**
     * Starts with mix factor 100, layout mode keep and audio type 0.
     */
    public VideoObject(int duration, int width, int height) {
        setIntrinsicDuration(duration);
        setWidth(width);
        setHeight(height);
        setMixFactor(100);
        setLayoutMode(MEDIA_LAYOUT_MODE_KEEP);
        setAudioType(0);
    }

    /**
     * 视频源
     *
     * @param encodeOutputWidth      视频宽度
     * @param encodeOutputHeight     视频高度
     * @param hasAudio               是否有音频
     * @param totalVideoTimeInMillis 视频时长
     * @param videoFilePath          视频文件
     */
    public VideoObject(String videoFilePath, int totalVideoTimeInMillis, int encodeOutputWidth, int encodeOutputHeight,
                       boolean hasAudio) {
        this(totalVideoTimeInMillis, encodeOutputWidth, encodeOutputHeight);
        setMediaFilePath(videoFilePath);
        setHasAudio(hasAudio);
    }

    /**
     * 拷贝资源
     */
    public VideoObject(VideoObject source) {
        super(source);
        hasAudio = source.hasAudio;
    }

    @Override
    public M clone() {
        return new VideoObject(this);
    }

    @Override
    public int getMediaObjectType() {
        setId(hashCode());
        return MO_TYPE_VIDEO;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Follows writeToParcel's order: the audio byte, the count, then rectangle and time pairs,
        // each added with index -1 as addClipTime does.
        hasAudio = in.readByte() == 1;

        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            native_setArrayData(MO_ARRAY_INDEX_CLIP_LIST, -1,
                    in.readLong());
            native_setArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, -1,
                    in.readLong());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The count comes from the rectangle array, and entry i of both arrays is written for each
        // i below it, so the two arrays must hold the same number of entries.
        int size = getClipListSize();
        dest.writeByte((byte) (hasAudio ? 1 : 0));
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {

            dest.writeLong(native_getArrayData(MO_ARRAY_INDEX_CLIP_LIST,
                    i));
            dest.writeLong(native_getArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST
                    , i));
        }
    }

    @Override
    public void setAngle(int angle) {
        super.setAngle(angle);
    }

    @Override
    public int getDuration(boolean intrinsic) {
        // For the non-intrinsic duration the length is divided by the speed: 10000 ms at speed 2
        // gives 5000, and at speed 0.5 gives 20000. A speed of 0 returns the unscaled duration
        // instead of dividing, and the result is truncated to int.
        if (!intrinsic) {
            float rate = getSpeed();
            if (rate != 0) {
                rate = super.getDuration(false) / rate;
                return (int) rate;
            } else {
                rate = super.getDuration(false);
                return (int) rate;
            }
        }
        return super.getDuration(intrinsic);
    }

    @Override
    public final void setDefaultZoomAnimation(boolean enabled) {

    }

    @Override
    public final void setMediaSourceBytes(byte[] datas, int offset, int length) {

    }

    /**
     * 是否静音
     *
     * @return 静音返回 true
     */
    public boolean isAudioMute() {
        return existsFlag(EP_FLAG_AUDIO_MUTE);
    }

    /**
     * 设置视频静音
     *
     * @param isAudioMute 是否静音
     */
    public void setAudioMute(boolean isAudioMute) {
        if (isAudioMute) {
            appendFlag(EP_FLAG_AUDIO_MUTE);
        } else {
            removeFlag(EP_FLAG_AUDIO_MUTE);
        }
    }

    /**
     * 启用强制软件编解码器
     *
     * @param enabled true=强制软件编解码器
     */
    public void enableForceSW(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_FORCE_SW);
        } else {
            removeFlag(EP_FLAG_FORCE_SW);
        }
    }

    /**
     * 预加载视频
     *
     * @return 打开返回true
     */
    public boolean preloadingEnabled() {
        return existsFlag(EP_FLAG_PRELOADING);
    }

    /**
     * 预加载视频
     *
     * @param enabled 是否开启预加载支持
     */
    public void enablePreloading(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_PRELOADING);
        } else {
            removeFlag(EP_FLAG_PRELOADING);
        }
    }

    /**
     * 获取软编码状态
     *
     * @return 强制软件编解码器状态
     */
    public boolean forceSWEnabled() {
        return existsFlag(EP_FLAG_FORCE_SW);
    }

    /**
     * 是否有音频
     *
     * @return 有音频返回true
     */
    public boolean isHasAudio() {
        return hasAudio;
    }

    /**
     * 设置是否有音频
     *
     * @param hasAudio 是否有音频
     */
    public VideoObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }

    public void setMixFactor(int mixFactor) {
        native_setData(MO_INDEX_MIX_FACTOR, mixFactor);
    }

    public int getMixFactor() {
        return native_getInteger(MO_INDEX_MIX_FACTOR);
    }

    /**
     * 获取视频音频类型
     */
    public int getAudioType() {
        // A signed shift that takes the upper 32 bits of the shared slot.
        return (int) (native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE) >> 32);
    }

    /**
     * 设置视频音频类型
     *
     * @param type 0 到 2
     */
    public boolean setAudioType(int type) {
        // Out-of-range types return false and leave the slot untouched. For type 2, the lower 32
        // bits are kept and the upper half becomes 2, so 2L << 32 is OR'd in.
        if (type < 0 || type > 2)
            return false;
        long property = native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE) & 0xffffffffL;
        property |= (long) type << 32;
        native_setData(MO_INDEX_ANGLE_OR_AUDIO_TYPE, property);
        return true;
    }

    public void setAudioFilterType(int audioFilterType) {
        setAudioFilterType(audioFilterType, null);
    }

    /**
     * Writes the effect parameters first, then stores the filter type in the upper 32 bits of the
     * filter slot, keeping the lower 32; the one-argument form passes null parameters.
     */
    public void setAudioFilterType(int audioFilterType, AudioObject.AudioEffectParams audioEffectParams) {
        AudioObject.writeEffects(this, audioEffectParams);
        long property = native_getLong(MO_INDEX_FILTER_TYPE) & 0xffffffffL;
        property |= (long) audioFilterType << 32;
        native_setData(MO_INDEX_FILTER_TYPE, property);
    }

    public int getAudioFilterType() {
        return (int) (native_getLong(MO_INDEX_FILTER_TYPE) >> 32);
    }

    /**
     * 获取视频摇动列表尺寸
     */
    public int getClipListSize() {
        return native_getArrayDataSize(MO_ARRAY_INDEX_CLIP_LIST);
    }

    /**
     * 获取视频摇动信息
     */
    public ClipPoint getClipTime(int i) {
        // Entry i of the rectangle array and entry i of the time array together form one
        // ClipPoint.
        RectF rect = new RectF(longToRect(native_getArrayData(MO_ARRAY_INDEX_CLIP_LIST, i)));
        int time = (int) native_getArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, i);
        return new ClipPoint(rect, time);
    }

    /**
     * 设置视频摇动信息
     *
     * @param clipRect 摇动Rect
     * @param clipTime 摇动时长
     */
    public void addClipTime(Rect clipRect, int clipTime) {
        // Writes one entry to each array in the same call, so entry i of both stays paired.
        native_setArrayData(MO_ARRAY_INDEX_CLIP_LIST, -1, rectToLong(clipRect));
        native_setArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, -1, clipTime);
    }

    public boolean removeAllClipTimeList() {
        // Short-circuits: the time list is cleared only if clearing the rectangle list returns a
        // non-negative result.
        return native_removeArrayData(MO_ARRAY_INDEX_CLIP_LIST) >= 0
                && native_removeArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST) >= 0;
    }

    @Override
    public Rect getValidClipRectangleStart() {
        // When the start clip is empty and clip points exist, the first clip point's rectangle is
        // rounded into the rectangle getClipRectangleStart returned, so a video that has only clip
        // points still gets a start clip.
        Rect clip = getClipRectangleStart();
        if (clip.isEmpty()) {
            if (getClipListSize() > 0) {
                getClipTime(0).rectClip.round(clip);
            }
        }
        return clip;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s,speed(%.3f),factor(%d)", super.toString(), getSpeed(),
                getMixFactor());
    }
}
