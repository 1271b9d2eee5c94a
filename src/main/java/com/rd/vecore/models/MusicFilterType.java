/*
 * Lists the audio effects by name and maps a stored integer back to one of them, falling back to
 * the normal effect for any index outside the enum. The nested reverb option carries a delay in
 * seconds and an attenuation rate. It converts them into the editor's delay parameter and can
 * travel through a Parcel.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.AudioObject;

/**
 * 音频特效
 *
 *
 */
public enum MusicFilterType {
    MUSIC_FILTER_NORMAL, // 正常
    MUSIC_FILTER_BOY, // 男声
    MUSIC_FILTER_GIRL, // 女声
    MUSIC_FILTER_MONSTER,
    MUSIC_FILTER_CARTOON, // 卡通音
    MUSIC_FILTER_REVERB, // 混响
    MUSIC_FILTER_ECHO,//回音
    MUSIC_FILTER_ECHO2,//回音
    MUSIC_FILTER_ECHO3,//回音
    MUSIC_FILTER_ECHO4,//回音
    MUSIC_FILTER_ROOM, // 录音棚
    MUSIC_FILTER_DANCE, // 舞曲
    MUSIC_FILTER_KTV, // KTV
    MUSIC_FILTER_FACTORY, // 工厂
    MUSIC_FILTER_ARENA, // 竞技
    MUSIC_FILTER_ELECTRI, // 电流
    MUSIC_FILTER_CUSTOM, // 自定义
    ;


    /**
     * Indexes into values() by ordinal, so the result depends on declaration order: 3 gives
     * MUSIC_FILTER_MONSTER, while -1 or 17 (one past the seventeen constants) give
     * MUSIC_FILTER_NORMAL instead of throwing.
     */
    public static MusicFilterType valueOf(int index) {
        MusicFilterType type = MusicFilterType.MUSIC_FILTER_NORMAL;
        if (index >= 0 && index < MusicFilterType.values().length) {
            type = MusicFilterType.values()[index];
        }
        return type;
    }

    /**
     * 回响
     */
    public static class MusicReverbOption implements Parcelable {


        /**
         * 回音时间
         */
        private float delaySecond;

        /**
         * 衰减率
         */
        private float attenuation;


        /**
         * Stores both values as given, with no range check.
         */
        public MusicReverbOption(float delaySecond, float attenuation) {
            this.delaySecond = delaySecond;
            this.attenuation = attenuation;
        }


        /**
         * 回响转 音频回音参数
         */
        public AudioObject.AudioEffectParams.DelayParam toReverOption() {
            // Builds a new DelayParam on each call, passing delay first and attenuation second.
            return new AudioObject.AudioEffectParams.DelayParam(delaySecond, attenuation);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Delay is written before attenuation; the Parcel constructor below must read them in
            // this same order.
            dest.writeFloat(this.delaySecond);
            dest.writeFloat(this.attenuation);
        }

        protected MusicReverbOption(Parcel in) {
            this.delaySecond = in.readFloat();
            this.attenuation = in.readFloat();
        }

        public static Creator<MusicReverbOption> CREATOR = new MusicReverbOptionCreator();

        static class MusicReverbOptionCreator implements Creator<MusicReverbOption> {
            @Override
            public MusicReverbOption createFromParcel(Parcel source) {
                return new MusicReverbOption(source);
            }

            @Override
            public MusicReverbOption[] newArray(int size) {
                return new MusicReverbOption[size];
            }
        }

        /**
         * 获取回音时间
         *
         * @return
         */
        public float getDelaySecond() {
            return delaySecond;
        }

        /**
         * 获取 衰减率
         *
         * @return
         */
        public float getAttenuation() {
            return attenuation;
        }
    }

}
