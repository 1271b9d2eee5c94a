/*
 * Holds the settings of one caption text animation (a type from the nested enum plus move points,
 * zoom factors, a fade flag and times) and carries them across Android Parcels. The move, zoom and
 * expand setters all write the same inDuration and outDuration fields, so whichever of them is
 * called last decides both times. Fade times live apart in fadeIn and fadeOut. When given a
 * source, the copy constructor, clone() and the Parcel constructor each rebuild every field, using
 * new PointF objects so a copy never shares points with its source.
 */
package com.rd.vecore.models.caption;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 字幕文字动画对象
 */
public final class CaptionAnimation implements Parcelable {
    /**
     * Android uses this to rebuild instances from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CaptionAnimation> CREATOR = new CaptionAnimationCreator();
    /**
     * This "in" time is shared by the move, zoom and expand animations; setMove, setZoom and
     * setExpand each overwrite this small non-zero default.
     */
    private float inDuration = 0.001f;
    /**
     * This is the scale held after the in phase; setZoom clamps it into [0.01, 3] the same way as
     * zoomIn.
     */
    private float zoomOut = 1;
    private float outDuration = 0.001f;
    private boolean fade = true;
    /**
     * The fade type is also what the private constructor and a null copy source end up with.
     */
    private CaptionAnimationType animationType = CaptionAnimationType.MO_ANIMATION_TYPE_FADE;
    //[0.01,3]
    private float zoomIn = 1;

    private float fadeOut = 0;
    private float fadeIn = 0;
    /**
     * The move start and end points stay null until setMove or a copy supplies them, and they are
     * then written to a Parcel as null Parcelables.
     */
    private PointF pushStartPointF;
    private PointF pushEndPointF;


    /**
     * Only clone() uses this, and it then assigns every field itself.
     */
    private CaptionAnimation() {

    }

    /**
     * 构造方法
     *
     * @param animationType 类型
     */
    public CaptionAnimation(CaptionAnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * A null source leaves every field at its default: fade type, fade on, zoom 1 and 0.001 times.
     */
    public CaptionAnimation(CaptionAnimation captionAnimation) {
        if (null != captionAnimation) {
            setFadeInOut(captionAnimation.fade, captionAnimation.fadeIn,
                    captionAnimation.fadeOut);
            this.animationType = captionAnimation.animationType;
            if (null != captionAnimation.pushStartPointF)
                pushStartPointF = new PointF(captionAnimation.pushStartPointF.x,
                        captionAnimation.pushStartPointF.y);
            if (null != captionAnimation.pushEndPointF)
                pushEndPointF = new PointF(captionAnimation.pushEndPointF.x,
                        captionAnimation.pushEndPointF.y);

            this.inDuration = captionAnimation.inDuration;
            this.outDuration = captionAnimation.outDuration;
            this.zoomIn = captionAnimation.zoomIn;
            this.zoomOut = captionAnimation.zoomOut;
        }
    }

    /**
     * 淡入时长
     */
    public float getFadeIn() {
        return fadeIn;
    }

    /**
     * 淡出时长
     */
    public float getFadeOut() {
        return fadeOut;
    }

    /**
     * 设置位移动画
     *
     * @param pushStartPointF 开始位移点
     * @param inDuration      播放入的时长
     * @param pushEndPointF   接着停留的位移点
     * @param outDuration     出的时长
     */
    public void setMove(PointF pushStartPointF, float inDuration, PointF pushEndPointF, float outDuration) {
        // A null point leaves the earlier point in place, while both durations are always
        // overwritten and are not range-checked.
        if (null != pushStartPointF)
            this.pushStartPointF = new PointF(pushStartPointF.x, pushStartPointF.y);
        this.inDuration = inDuration;
        if (null != pushEndPointF)
            this.pushEndPointF = new PointF(pushEndPointF.x, pushEndPointF.y);
        this.outDuration = outDuration;
    }

    /**
     * 设置缩放动画
     *
     * @param startZoom   开始缩放倍率
     * @param inDuration  入时长
     * @param endZoom     停留是缩放倍率
     * @param outDuration 出时长
     */
    public void setZoom(float startZoom, float inDuration, float endZoom, float outDuration) {
        // The value is clamped into [0.01, 3]: startZoom 5 gives 3, startZoom 0 gives 0.01, and
        // 1.5 stays 1.5.
        zoomIn = Math.min(3f, Math.max(0.01f, startZoom));
        zoomOut = Math.min(3f, Math.max(0.01f, endZoom));
        // These are the same duration fields that setMove and setExpand write.
        this.inDuration = inDuration;
        this.outDuration = outDuration;
    }

    /**
     * 设置淡入淡出动画
     *
     * @param fade     ture 执行淡入淡出时使用
     * @param fadeIn   入时长
     * @param fadeOut  出时长
     */
    public void setFadeInOut(boolean fade, float fadeIn, float fadeOut) {
        this.fade = fade;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    /**
     * 设置展开效果动画
     *
     * @param inDuration  入时长
     * @param outDuration 出时长
     */
    public void setExpand(float inDuration, float outDuration) {
        // Negative durations become 0; for example, setExpand(-1, 2) stores 0 and 2.
        this.inDuration = Math.max(0, inDuration);
        this.outDuration = Math.max(0, outDuration);
    }

    /**
     * 是否执行淡入淡出
     *
     * @see #setFadeInOut(boolean, float, float)
     */
    public boolean isFade() {
        return fade;
    }

    /**
     * 位移动画开始点
     */
    public PointF getPushStartPointF() {
        return pushStartPointF;
    }

    public PointF getPushEndPointF() {
        return pushEndPointF;
    }

    /**
     * 类型
     */
    public CaptionAnimationType getAnimationType() {
        return animationType;
    }

    /**
     * 设置类型
     */
    public void setAnimationType(CaptionAnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * 开始缩放值
     */
    public float getZoomIn() {
        return zoomIn;
    }

    /**
     * 停留时缩放值
     */
    public float getZoomOut() {
        return zoomOut;
    }

    public float getInDuration() {
        return inDuration;
    }

    /**
     * 从动画至停留时长
     */
    public float getOutDuration() {
        return outDuration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; the type is written by
        // its ordinal, with -1 standing for null.
        dest.writeByte((byte) (this.fade ? 1 : 0));
        dest.writeFloat(this.fadeIn);
        dest.writeFloat(this.fadeOut);
        dest.writeInt(this.animationType == null ? -1 : this.animationType.ordinal());
        dest.writeParcelable(this.pushStartPointF, flags);
        dest.writeParcelable(this.pushEndPointF, flags);
        dest.writeFloat(this.zoomIn);
        dest.writeFloat(this.inDuration);
        dest.writeFloat(this.outDuration);
        dest.writeFloat(this.zoomOut);
    }

    protected CaptionAnimation(Parcel in) {
        this.fade = in.readByte() != 0;
        this.fadeIn = in.readFloat();
        this.fadeOut = in.readFloat();
        int tmpAnimationType = in.readInt();
        // The ordinal is looked up again in values(), so adding or reordering enum constants
        // changes what stored data decodes to.
        this.animationType = tmpAnimationType == -1 ? null : CaptionAnimationType.values()[tmpAnimationType];
        this.pushStartPointF = in.readParcelable(PointF.class.getClassLoader());
        this.pushEndPointF = in.readParcelable(PointF.class.getClassLoader());
        this.zoomIn = in.readFloat();
        this.inDuration = in.readFloat();
        this.outDuration = in.readFloat();
        this.zoomOut = in.readFloat();
    }

    @Override
    public CaptionAnimation clone() {
        // The copy starts from the private constructor and copies each field, making new PointF
        // objects so the clone can move its points independently.
        CaptionAnimation animation = new CaptionAnimation();
        animation.fade = this.fade;
        animation.fadeIn = this.fadeIn;
        animation.fadeOut = this.fadeOut;
        animation.animationType = this.animationType;
        if (null != this.pushStartPointF) {
            animation.pushStartPointF = new PointF(this.pushStartPointF.x, this.pushStartPointF.y);
        }
        if (null != this.pushEndPointF) {
            animation.pushEndPointF = new PointF(this.pushEndPointF.x, this.pushEndPointF.y);
        }

        animation.zoomIn = this.zoomIn;
        animation.zoomOut = this.zoomOut;
        animation.inDuration = this.inDuration;
        animation.outDuration = this.outDuration;
        return animation;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 类型
     */
    public enum CaptionAnimationType {
        /**
         * 移动
         */
        MO_ANIMATION_TYPE_MOVE,
        /**
         * 缩放
         */
        MO_ANIMATION_TYPE_ZOOM,
        /**
         * 展开
         */
        MO_ANIMATION_TYPE_EXPAND,
        /**
         * 淡入淡出
         */
        MO_ANIMATION_TYPE_FADE
    }

    static class CaptionAnimationCreator implements Parcelable.Creator<CaptionAnimation> {

        @Override
        public CaptionAnimation createFromParcel(Parcel source) {
            return new CaptionAnimation(source);
        }

        @Override
        public CaptionAnimation[] newArray(int size) {
            return new CaptionAnimation[size];
        }

    }
}
