/*
 * Represents a particle effect placed at a single point, whose native state travels through
 * parcels as one byte array. Filters, quad animations and setTimeRange throw RuntimeException, and
 * applyOutputRectangle does nothing. Its placement therefore comes only from setPostion, which
 * writes a tiny show rectangle.
 */
package com.rd.xpk.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

public final class ParticleEffect extends VisualM {
    static class ParticleEffectCreator implements Parcelable.Creator<ParticleEffect> {
        @Override
        public ParticleEffect createFromParcel(Parcel source) {
            return new ParticleEffect(source);
        }

        @Override
        public ParticleEffect[] newArray(int size) {
            return new ParticleEffect[size];
        }
    }

    public static final Parcelable.Creator<ParticleEffect> CREATOR = new ParticleEffectCreator();
    /**
     * Reused by every setPostion call, so setShowRectangle receives this same instance each time.
     */
    private Rect rect = new Rect();

    protected ParticleEffect() {
    }

    private ParticleEffect(Parcel in) {
        readFromParcel(in);
    }

    public ParticleEffect(String particleEffectFile) {
        this();
        setMediaFilePath(particleEffectFile);
    }

    public ParticleEffect(ParticleEffect particle) {
        super(particle);
    }

    @Override
    public M clone() {
        return new ParticleEffect(this);
    }

    @Override
    public boolean setTimeRange(int startTime, int endTime) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public int getMediaObjectType() {
        setId(hashCode());
        return MO_TYPE_PARTICLE_EFFECT;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads the byte array that writeToParcel writes after the superclass state and hands it
        // to native slot 0; the order must stay in step with writeToParcel.
        native_setData(0, in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        byte[] array = native_getByteArray(0);
        dest.writeByteArray(array);
    }

    /**
     * Sets or clears flag 1 and returns this for chaining.
     */
    public ParticleEffect enableEmit(boolean enabled) {
        if (enabled) {
            appendFlag(1L);
        } else {
            removeFlag(1L);
        }
        return this;
    }

    /**
     * ParticleEffect 不支持滤镜和自定义动画
     */
    @Override
    public void addFilterType(int filterType) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterType(int filterType, FilterParams filterParams) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterType(int filterType, boolean background) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterType(int filterType, FilterParams filterParams, boolean background) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterTypeFinished() {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addShowQuad2AndTime(PointQuad quadCallback, int durationInMs) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addShowQuad2AndTime(PointQuad quadCallback, int rotation, int durationInMilliSecond) {
        throw new RuntimeException("Not support!");
    }

    /**
     * Does nothing, so output size changes leave the rectangle set by setPostion as it is.
     */
    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor) {

    }

    /**
     * Scales each coordinate by 10000 and rounds it, then makes a 1 by 1 show rectangle. For
     * example, x = 0.25 and y = 0.5 give left 2500, top 5000, right 2501 and bottom 5001. No
     * encode rectangle is passed.
     */
    public ParticleEffect setPostion(float x, float y) {
        rect.left = Math.round(x * 10000);
        rect.top = Math.round(y * 10000);

        rect.right = rect.left + 1;
        rect.bottom = rect.top + 1;
        setShowRectangle(rect, null);
        return this;
    }

    public ParticleEffect setPostion(PointF pf) {
        return setPostion(pf.x, pf.y);
    }

    public ParticleEffect setTotalParticles(int totalParticles) {
        return this;
    }
}
