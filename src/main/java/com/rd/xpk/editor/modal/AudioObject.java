/*
 * Describes an audio clip whose settings (type, mix factor, speed, filter type) are kept in native
 * slots through native_setData and native_getInteger rather than in Java fields. Effect settings
 * are built as an AudioEffectParams tree, serialized with a ParcelWriter into a byte array and
 * stored in a separate native byte slot before the filter type is set. Parcel reading and writing
 * add nothing beyond the superclass, and the creator builds an empty instance that readFromParcel
 * then fills.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.utils.ParcelWriter;

/**
 * 音频实体类 可以设置音频特定的参数
 */
public class AudioObject extends M {
    /**
     * These three values form the only range setAudioType accepts.
     */
    public static final int AUDIO_TYPE_MAIN = 0;//主音频
    public static final int AUDIO_TYPE_BACKGROUND = 1;//背景音乐
    public static final int AUDIO_TYPE_DUBBING = 2;//配音

    private AudioObject() {
    }

    public AudioObject(AudioObject source) {
        super(source);
    }

    /**
     * timelineTo becomes the intrinsic duration, the mix factor starts at 75 and the type at
     * AUDIO_TYPE_DUBBING.
     */
    public AudioObject(String path, int timelineTo) {
        setIntrinsicDuration(timelineTo);
        setMediaFilePath(path);
        setMixFactor(75);
        setAudioType(AUDIO_TYPE_DUBBING);
    }

    @Override
    public M clone() {
        // Returns a new instance built by the copy constructor.
        return new AudioObject(this);
    }

    public int getAudioFilterType() {
        return native_getInteger(MO_INDEX_FILTER_TYPE);
    }

    /**
     * 获取音频类型
     */
    public int getAudioType() {
        long value = native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE);
        // The native slot is a long; only its low 32 bits are returned.
        return (int) value;
    }

    @Override
    public int getDuration(boolean onMainTimeline) {
        // Off the main timeline the length is divided by the speed, e.g. 10000 at speed 2.0 gives
        // 5000; a speed of 0 skips the division rather than dividing by zero, and the float result
        // is truncated.
        if (!onMainTimeline && this.getSpeed() != 0)
            return (int) (super.getDuration(onMainTimeline) / this.getSpeed());
        else
            return super.getDuration(onMainTimeline);

    }

    @Override
    public int getMediaObjectType() {
        this.setId(this.hashCode());
        return MO_TYPE_AUDIO;
    }

    /**
     * 获取当前音频的混音因子。
     */
    public int getMixFactor() {
        return native_getInteger(MO_INDEX_MIX_FACTOR);
    }

    public float getSpeed() {
        // Speed is stored in hundredths, so a stored 150 reads back as 1.5.
        return native_getInteger(MO_INDEX_SPEED) / 100.0F;
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Nothing beyond the superclass state is read, which matches writeToParcel.
        super.readFromParcel(in);
    }

    public void setAudioFilterType(int type) {
        // Passing no options stores null in the effect-parameter bytes.
        setAudioFilterType(type, null);
    }

    public void setAudioFilterType(int type, AudioEffectParams options) {
        // The effect bytes are written before the filter type is stored.
        writeEffects(this, options);
        native_setData(MO_INDEX_FILTER_TYPE, (long) type);
    }

    /**
     * 音频类型
     */
    public boolean setAudioType(int value) {
        // Values outside 0..2 return false and leave the stored type unchanged.
        if (value < AUDIO_TYPE_MAIN || value > AUDIO_TYPE_DUBBING)
            return false;
        native_setData(MO_INDEX_ANGLE_OR_AUDIO_TYPE, value);
        return true;
    }

    /**
     * 设置音频文件路径
     */
    @Override
    public void setMediaFilePath(String filePath) {
        super.setMediaFilePath(filePath);
    }

    /**
     * 设置当前音频的混音因子。
     */
    public void setMixFactor(int value) {
        // No range check is made on the value.
        native_setData(MO_INDEX_MIX_FACTOR, value);
    }

    public boolean setSpeed(float speedValue) {
        // Accepts 0.25 to 4 inclusive; the value is truncated to hundredths, so 1.337 is stored as
        // 133 and reads back as 1.33.
        if (speedValue < 0.25 || speedValue > 4f) {
            return false;
        }
        int data = (int) (speedValue * 100);
        native_setData(MO_INDEX_SPEED, data);
        return true;
    }

    @Override
    public String toString() {
        return String.format("%s,factor(%d)", super.toString(), this.getMixFactor());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only superclass state is written, so readFromParcel needs no extra reads.
        super.writeToParcel(out, flags);
    }

    static void writeEffects(MediaObject2 mediaObject, AudioEffectParams options) {
        // The writer is recycled at the end on both branches, after marshall has copied out its
        // bytes.
        ParcelWriter writable = ParcelWriter.obtain();
        if (options != null) {
            options.write(writable);
            mediaObject.native_setData(BYTES_INDEX_AUDIO_FILTER_PARAMETERS, writable.marshall());
        } else {
            // Null options clear any previously stored effect parameters.
            mediaObject.native_setData(BYTES_INDEX_AUDIO_FILTER_PARAMETERS, null);
        }
        writable.recycle();
    }

    public static final class AudioEffectParams {
        /**
         * All three ratios start at 1; the effect lists and the sox option start null, and write
         * treats null as absent.
         */
        private double tempo = 1f, pitch = 1f, rate = 1f;
        private DelayParam[] echoParams, reverbParams;
        private SoxEffectOption soxOption;//不自定义则是默认

        public AudioEffectParams() {
        }

        public AudioEffectParams(double tempo, double pitch, double rate) {
            this.tempo = tempo;
            this.pitch = pitch;
            this.rate = rate;
        }

        public DelayParam[] getEchoParam() {
            return echoParams;
        }

        public double getPitch() {
            return pitch;
        }

        public double getRate() {
            return rate;
        }

        public DelayParam[] getReverbParam() {
            return reverbParams;
        }

        public SoxEffectOption getSoxOption() {
            return soxOption;
        }

        public double getTempo() {
            return tempo;
        }

        public AudioEffectParams setEchoParam(DelayParam[] echoParams) {
            this.echoParams = echoParams;
            return this;
        }

        public AudioEffectParams setPitch(double pitch) {
            this.pitch = pitch;
            return this;
        }

        public AudioEffectParams setRate(double rate) {
            this.rate = rate;
            return this;
        }

        public AudioEffectParams setReverbParam(DelayParam[] reverbParams) {
            this.reverbParams = reverbParams;
            return this;
        }

        public AudioEffectParams setSoxOption(SoxEffectOption soxOption) {
            this.soxOption = soxOption;
            return this;
        }

        public AudioEffectParams setTempo(double tempo) {
            this.tempo = tempo;
            return this;
        }

        /**
         * Byte layout: three doubles, then an echo count with delay pairs, a reverb count with
         * delay pairs, and finally the sox option marker with its fields.
         */
        public void write(ParcelWriter mediaWrite) {
            mediaWrite.writeDouble(this.tempo);
            mediaWrite.writeDouble(this.pitch);
            mediaWrite.writeDouble(this.rate);
            // A null array and an empty array both produce a count of 0 and no entries.
            if (this.echoParams != null && this.echoParams.length > 0) {
                mediaWrite.writeInt(echoParams.length);
                for (DelayParam p : this.echoParams) {
                    p.write(mediaWrite);
                }
            } else {
                mediaWrite.writeInt(0);
            }

            if (this.reverbParams != null && this.reverbParams.length > 0) {
                mediaWrite.writeInt(reverbParams.length);
                for (DelayParam p : this.reverbParams) {
                    p.write(mediaWrite);
                }
            } else {
                mediaWrite.writeInt(0);
            }

            // A present option is marked by writing 1 before its fields; an absent one writes -1
            // through writeValue instead.
            if (this.soxOption != null) {
                mediaWrite.writeInt(1);
                this.soxOption.write(mediaWrite);
            } else {
                mediaWrite.writeValue(-1);
            }
        }

        /**
         * One delay entry, written as two floats: delay first, then attenuation.
         */
        public static class DelayParam {
            private float delaySecond;
            private float attenuation;

            public DelayParam(float delaySecond, float attenuation) {
                this.delaySecond = delaySecond;
                this.attenuation = attenuation;
            }

            public void write(ParcelWriter mediaWrite) {
                mediaWrite.writeFloat(this.delaySecond);
                mediaWrite.writeFloat(this.attenuation);
            }

            public float getAttenuation() {
                return attenuation;
            }

            public float getDelaySecond() {
                return delaySecond;
            }
        }

        /**
         * Each constructor sets only its own subset of fields; the rest keep 0 or null and are
         * still written by write.
         */
        public static class SoxEffectOption {
            private int effectGroup;
            private int index;
            private String effectName;
            private String effectParam;
            private int reverberance, hfDamping, roomScale, stereoDepth, preDelay, wetGain;

            public SoxEffectOption() {
            }

            public SoxEffectOption(int reverberance, int hfDamping, int roomScale, int stereoDepth, int preDelay, int wetGain) {
                this.reverberance = reverberance;
                this.hfDamping = hfDamping;
                this.roomScale = roomScale;
                this.stereoDepth = stereoDepth;
                this.preDelay = preDelay;
                this.wetGain = wetGain;
            }

            public SoxEffectOption(int effectGroup, int index, String effectName, String effectParam, int reverberance, int hfDamping, int roomScale, int stereoDepth, int preDelay, int wetGain) {
                this.effectGroup = effectGroup;
                this.index = index;
                this.effectName = effectName;
                this.effectParam = effectParam;
                this.reverberance = reverberance;
                this.hfDamping = hfDamping;
                this.roomScale = roomScale;
                this.stereoDepth = stereoDepth;
                this.preDelay = preDelay;
                this.wetGain = wetGain;
            }

            public SoxEffectOption(String effectName, String effectParam) {
                // Group and index are set to 0 explicitly; the numeric reverb fields stay 0.
                this.effectGroup = 0;
                this.index = 0;
                this.effectName = effectName;
                this.effectParam = effectParam;
            }

            public SoxEffectOption(int effectGroup, int index) {
                this.effectGroup = effectGroup;
                this.index = index;
            }

            /**
             * Writes all ten fields in a fixed order whichever constructor was used, so the reader
             * can rely on the same layout.
             */
            public void write(ParcelWriter mediaWrite) {
                mediaWrite.writeInt(effectGroup);
                mediaWrite.writeInt(index);
                mediaWrite.writeString(effectName);
                mediaWrite.writeString(effectParam);
                mediaWrite.writeInt(reverberance);
                mediaWrite.writeInt(hfDamping);
                mediaWrite.writeInt(roomScale);
                mediaWrite.writeInt(stereoDepth);
                mediaWrite.writeInt(preDelay);
                mediaWrite.writeInt(wetGain);
            }

            public int getEffectGroup() {
                return effectGroup;
            }

            public String getEffectName() {
                return effectName;
            }

            public String getEffectParam() {
                return effectParam;
            }

            public int getHfDamping() {
                return hfDamping;
            }

            public int getIndex() {
                return index;
            }

            public int getPreDelay() {
                return preDelay;
            }

            public int getReverberance() {
                return reverberance;
            }

            public int getRoomScale() {
                return roomScale;
            }

            public int getStereoDepth() {
                return stereoDepth;
            }

            public int getWetGain() {
                return wetGain;
            }

            public SoxEffectOption setEffectGroup(int effectGroup) {
                this.effectGroup = effectGroup;
                return this;
            }

            public SoxEffectOption setEffectName(String effectName) {
                this.effectName = effectName;
                return this;
            }

            public SoxEffectOption setEffectParam(String effectParam) {
                this.effectParam = effectParam;
                return this;
            }

            public SoxEffectOption setHfDamping(int hfDamping) {
                this.hfDamping = hfDamping;
                return this;
            }

            public SoxEffectOption setIndex(int index) {
                this.index = index;
                return this;
            }

            public SoxEffectOption setPreDelay(int preDelay) {
                this.preDelay = preDelay;
                return this;
            }

            public SoxEffectOption setReverberance(int reverberance) {
                this.reverberance = reverberance;
                return this;
            }

            public SoxEffectOption setRoomScale(int roomScale) {
                this.roomScale = roomScale;
                return this;
            }

            public SoxEffectOption setStereoDepth(int stereoDepth) {
                this.stereoDepth = stereoDepth;
                return this;
            }

            public SoxEffectOption setWetGain(int wetGain) {
                this.wetGain = wetGain;
                return this;
            }
        }
    }

    /**
     * Builds an empty instance through the private constructor and lets readFromParcel restore its
     * state.
     */
    public static final Parcelable.Creator<AudioObject> CREATOR = new AudioObjectCreator();

    static class AudioObjectCreator implements Parcelable.Creator<AudioObject> {
        public AudioObject createFromParcel(Parcel in) {
            AudioObject m = new AudioObject();
            m.readFromParcel(in);
            return m;
        }

        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    }
}
