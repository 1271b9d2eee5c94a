/*
 * Holds one audio track's settings: source path, trim range, timeline placement, volume, speed,
 * fades and an audio filter with optional custom echo and reverb groups. All times are in seconds.
 * The media length is queried once, at construction. When an AudioObject is attached,
 * setMixFactor, setFadeInOut and setMusicFilter also push their values to it, and getMixFactor
 * reads back from it; the other setters only change fields. The Parcel format begins with a
 * version tag so the reading constructor can also accept data written without one.
 */
package com.rd.vecore;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.utils.aefragment.MediaObjectConverter;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

import java.util.Arrays;

public class Music implements Parcelable {

    /**
     * Marker written first by writeToParcel. When it is present, the parcel constructor reads the
     * versioned header before the common fields.
     */
    private static final String VERSION = "190514Music";
    public static final Creator<Music> CREATOR = new MusicCreator();
    /**
     * Not written to the Parcel, so it is lost on a round trip.
     */
    boolean original;
    private String musicPath;
    /**
     * A trim range of 0..0 means untrimmed; getDuration then falls back to the intrinsic duration.
     */
    private float trimStart = 0.0f;
    private float trimEnd = 0.0f;
    private float timelineStart = 0f;
    private float timelineEnd = 0.0f;
    /**
     * Volume on a 0..100 scale. MusicPlayer.setVolume maps 0..1 onto the same scale.
     */
    private int mixFactor = 100;
    private float speed = 0f;
    private float fadeIn = 0f;
    private float fadeOut = 0f;

    private float intrinsicDuration = 0.0f;

    private float filterStrength = 0.5f;
    private MusicFilterType musicFilter = MusicFilterType.MUSIC_FILTER_NORMAL;
    private MusicFilterType.MusicReverbOption[] echoParam;
    private MusicFilterType.MusicReverbOption[] reverbParam;

    private AudioObject audioObject;

    Music(String mPath) {
        // The media info result is treated as milliseconds, so 3500 becomes 3.5 seconds.
        intrinsicDuration = (float) EnhanceVideoEditor.getMediaInfo(mPath, null, null) / 1000f;
        musicPath = mPath;
    }

    protected Music(Parcel in) {
        // Saved so that a parcel without the tag can be rewound before the common fields are read.
        int position = in.dataPosition();
        String version = in.readString();
        if (VERSION.equals(version)) {
            int ver = in.readInt();
            // The read order must mirror writeToParcel. Version 2 adds the echo array and then the
            // reverb array, and the strength follows for any version from 1 up.
            if (ver >= 2) {
                Parcelable[] array = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (array != null) {
                    // readParcelableArray returns a Parcelable[]. Arrays.copyOf re-types it to the
                    // option array, which a direct array cast could not do.
                    echoParam = Arrays.copyOf(array, array.length, MusicFilterType.MusicReverbOption[].class);
                }

                array = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (array != null) {
                    reverbParam = Arrays.copyOf(array, array.length, MusicFilterType.MusicReverbOption[].class);
                }
            }
            if (ver >= 1) {
                filterStrength = in.readFloat();
            }
        } else {
            // With no tag, the rewind makes the string just read be read again as musicPath.
            in.setDataPosition(position);
        }
        musicPath = in.readString();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        mixFactor = in.readInt();
        speed = in.readFloat();
        fadeIn = in.readFloat();
        fadeOut = in.readFloat();
        intrinsicDuration = in.readFloat();
        int int1 = in.readInt();
        // -1 stands for null; any other value is an index into values(). Reordering
        // MusicFilterType therefore changes how stored parcels decode.
        musicFilter = int1 == -1 ? null : MusicFilterType.values()[int1];

    }

    @Override
    public String toString() {
        return "Music{" +
                "musicPath='" + musicPath + '\'' +
                ", mTrimStart=" + trimStart +
                ", mTrimEnd=" + trimEnd +
                ", mLineStart=" + timelineStart +
                ", mLineEnd=" + timelineEnd +
                ", mMixFactor=" + mixFactor +
                ", mSpeed=" + speed +
                ", mFadeIn=" + fadeIn +
                ", mFadeOut=" + fadeOut +
                ", mIntrinsicDuration=" + intrinsicDuration +
                '}';
    }

    /**
     * 设置是否启用重复
     *
     * @param isRepeat <p>
     *                 true重复 false不重复
     */
    public void setEnableRepeat(boolean isRepeat) {
        // Acts only when enabling and only if no trim is set. For example, a 12.5 s track with a
        // 0..0 trim gets 0..12.5. Passing false, or calling with an existing trim, changes
        // nothing.
        if (isRepeat) {
            if (trimStart == trimEnd && trimStart == 0) {
                trimEnd = intrinsicDuration;
            }
        }
    }

    /**
     * <pre>
     * 获取音乐滤镜力度
     * </pre>
     *
     * @return 返回滤镜力度范围0~1
     */
    public float getFilterStrength() {
        return filterStrength;
    }

    /**
     * Built through the path constructor, so intrinsicDuration is read from the media again rather
     * than copied. original and audioObject are not carried over, and the echo and reverb arrays
     * are shared rather than copied.
     */
    @Override
    public Music clone() {
        Music m = new Music(musicPath);
        m.trimStart = trimStart;
        m.trimEnd = trimEnd;
        m.timelineStart = timelineStart;
        m.timelineEnd = timelineEnd;
        m.mixFactor = mixFactor;
        m.speed = speed;
        m.fadeIn = fadeIn;
        m.fadeOut = fadeOut;
        m.musicFilter = musicFilter;
        m.filterStrength = filterStrength;
        m.musicFilter = musicFilter;
        m.echoParam = echoParam;
        m.reverbParam = reverbParam;
        return m;
    }

    public void setAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    public float getFadeIn() {
        return fadeIn;
    }

    public float getFadeOut() {
        return fadeOut;
    }


    /**
     * @return 获取声音滤镜类型
     */
    public MusicFilterType getMusicFilter() {
        return musicFilter;
    }

    /**
     * <pre>
     * 设置音乐滤镜
     * </pre>
     *
     * @param audioFilter 滤镜类型
     */
    public Music setMusicFilter(MusicFilterType audioFilter) {
        // A strength of 0 matters only for the custom filter, where it is stored after clamping.
        return setMusicFilter(audioFilter, 0.0f);
    }


    /**
     * <pre>
     * 设置音乐滤镜
     * </pre>
     *
     * @param musicFilterType 滤镜类型
     * @param filterStrength  滤镜力度范围0~1
     */
    public Music setMusicFilter(MusicFilterType musicFilterType, float filterStrength) {
        return setMusicFilter(musicFilterType, filterStrength, null, null);
    }

    /**
     * 获取自定义滤镜——回声组参数
     */
    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return echoParam;
    }

    /**
     * 获取自定义滤镜——混响组参数
     */
    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return reverbParam;
    }

    /**
     * <pre>
     * 设置音乐滤镜
     * </pre>
     *
     * @param audioFilter    滤镜类型
     * @param filterStrength 滤镜力度范围0~1
     */
    public Music setMusicFilter(MusicFilterType audioFilter, float filterStrength, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam) {

        // A null type becomes NORMAL. Strength and the arrays are stored only for the custom type;
        // any other type keeps the previous values and sends null effect parameters.
        musicFilter = audioFilter != null ? audioFilter : MusicFilterType.MUSIC_FILTER_NORMAL;
        AudioObject.AudioEffectParams effectParams = null;
        if (musicFilter == MusicFilterType.MUSIC_FILTER_CUSTOM) {
            // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
            this.filterStrength = Math.min(1f, Math.max(0, filterStrength));
            this.echoParam = echoParam;
            this.reverbParam = reverbParam;
            effectParams = MediaObjectConverter.buildAudioEffectParams(this.filterStrength, echoParam, reverbParam);

        }

        if (audioObject != null) {
            // The attached object receives the filter as its enum ordinal.
            audioObject.setAudioFilterType(musicFilter.ordinal(), effectParams);
        }
        return this;
    }

    /**
     * <pre>
     * 设置音乐头尾偏移
     * </pre>
     *
     * @param trimStart 音乐开始截取值：第几秒
     * @param trimEnd   音乐开始结束取值：第几秒
     */
    public void setTimeRange(float trimStart, float trimEnd) {
        // Values are in seconds and are not validated. A start at or after the end is read by
        // getDuration as untrimmed.
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
    }

    public float getTrimStart() {
        return trimStart;
    }

    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * <pre>
     * 设置音乐音量大小，默认为100
     * </pre>
     *
     * @param factor 音量大小
     */
    public void setMixFactor(int factor) {
        mixFactor = factor;
        if (audioObject != null) {
            audioObject.setMixFactor(mixFactor);
        }
    }

    /**
     * <pre>
     * 获取音乐音量大小 默认为100
     * </pre>
     */
    public int getMixFactor() {
        // When an AudioObject is attached, its value takes precedence over the local field.
        if (audioObject != null) {
            return audioObject.getMixFactor();
        }
        return mixFactor;
    }

    public void setTimelineRange(float timelineStart, float timelineEnd) {
        this.timelineStart = timelineStart;
        this.timelineEnd = timelineEnd;
    }

    public float getTimelineEnd() {
        return timelineEnd;
    }

    public float getTimelineStart() {
        return timelineStart;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setSpeed(float mSpeed) {
        speed = mSpeed;
    }

    public float getSpeed() {

        return speed;
    }

    public void setFadeInOut(float FadeIn, float FadeOut) {
        fadeIn = FadeIn;
        fadeOut = FadeOut;
        if (audioObject != null) {
            // Seconds are truncated to whole milliseconds: 1.25 becomes 1250, and 0.0005 becomes
            // 0.
            audioObject.setFadeInOut((int) (fadeIn * 1000), (int) (fadeOut * 1000));
        }
    }

    public float getDuration() {
        // The trim range is used only when end is greater than start and end is positive. A range
        // of 2..5 gives 3, while 5..2 or 0..0 gives the intrinsic duration.
        if (trimStart >= trimEnd || trimEnd <= 0) {
            return intrinsicDuration;
        }
        return trimEnd - trimStart;
    }

    public float getIntrinsicDuration() {

        return intrinsicDuration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VERSION);
        // Layout version 2. The parcel constructor reads the echo and reverb arrays only when it
        // sees at least this version.
        dest.writeInt(2);//version

        dest.writeParcelableArray(echoParam, flags);
        dest.writeParcelableArray(reverbParam, flags);

        dest.writeFloat(filterStrength);

        dest.writeString(musicPath);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeInt(mixFactor);
        dest.writeFloat(speed);
        dest.writeFloat(fadeIn);
        dest.writeFloat(fadeOut);
        dest.writeFloat(intrinsicDuration);
        // Writes the ordinal, or -1 for null, mirroring the decode in the parcel constructor.
        dest.writeInt(musicFilter == null ? -1 : musicFilter.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel rebuild Music instances through the parcel constructor.
     */
    static class MusicCreator implements Creator<Music> {
        @Override
        public Music createFromParcel(Parcel source) {
            return new Music(source);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    }
}
