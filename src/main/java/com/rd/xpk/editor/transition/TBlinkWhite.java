/*
 * Builds a flash transition: each overlap layer is replaced by a single 1x1 pixel of one solid
 * colour, white by default. During the transition the In layer fades out fully while the Out layer
 * fades in, both across the whole output frame. The protected colour constructor is shared with
 * subclasses such as TBlinkBlack. It creates the layers first so that setTransitionTime can give
 * each image layer half of the duration, then replaces their pixels and ids. onApply only sets
 * rectangles, fades, clips and angles.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TBlinkWhite extends OverlapTransition {

    public static final Parcelable.Creator<TBlinkWhite> CREATOR = new BlinkWhiteCreator();

    /**
     * Used only by the parcel creator, which fills the state through readFromParcel.
     */
    protected TBlinkWhite() {
        super(); // for creator
    }

    /**
     * 构造函数
     *
     * @param from 过渡前对象
     * @param to   过渡后对象
     */
    public TBlinkWhite(VisualM from, VisualM to) {
        this(from, to, 0);
    }

    /**
     * 构造函数
     *
     * @param from 过渡前对象
     * @param to   过渡后对象
     * @param msec 过渡时长，单位为毫秒
     */
    public TBlinkWhite(VisualM from, VisualM to, int msec) {
        this(from, to, msec, Color.WHITE);
    }


    /**
     * Overlap objects must exist before setTransitionTime is called, because that method writes
     * half the duration into each ImageObject layer.
     */
    protected TBlinkWhite(VisualM from, VisualM to, int msec, int color) {
        super(from, to);

        // 创建 Overlap 对象
        createOverlapObjects(from, to, true);
        // 设置过渡时间
        setTransitionTime(msec);
        // 生成 1x1 的纯色像素数据
        ByteBuffer bb = ByteBuffer.allocate(4);
        // A little-endian putInt writes the ARGB int lowest byte first, so the bytes come out as
        // blue, green, red, alpha. Color.WHITE gives FF FF FF FF.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).rewind();
        bb.putInt(color);
        // The same array reference is passed to both layers as their 1x1 image.
        byte[] bitmapbytes = bb.array();
        // 并为其重新设置 ImageObject 数据。
        if (getOverlapIn() instanceof ImageObject) {
            ((ImageObject) getOverlapIn()).setMediaSourceBytes(bitmapbytes, 1, 1);
        }
        // 并为其重新设置 ImageObject 数据。
        if (getOverlapOut() instanceof ImageObject) {
            ((ImageObject) getOverlapOut()).setMediaSourceBytes(bitmapbytes, 1, 1);
        }

        // 重新设置重叠对象的 Id
        setOverlapObjectsSameId();

        // 初始化 input 对象的开始和结束时间
        setTransitionInputObjectsStatus(from, to);
    }

    @Override
    public OverlapTransition clone(VisualM from, VisualM to) {
        return new TBlinkWhite(from, to, m_nTransitionTime);
    }

    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        // Both layers use the full output frame, e.g. (0, 0, 1920, 1080), so the colour covers the
        // whole picture.
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        // 第一个文件，从有到黑/白
        // 设置区域不发生变化
        getOverlapIn().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // 设置过渡时为OverlapIn过渡时显示效果
        // 从有到无
        getOverlapIn().setFadeInOut(getOverlapIn().getDuration(), 0);
        // Clearing the clip and angle makes the layer show its whole image unrotated.
        getOverlapIn().setShowRectangle(rect, null);
        getOverlapIn().setClipRectangle(null, null);
        getOverlapIn().setAngle(0);

        // 第二个文件，从黑/白到有
        getOverlapOut().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // 设置过渡时为OverlapOut过渡时显示效果
        // 显示矩形区
        getOverlapOut().setShowRectangle(rect, null);
        // 设置渐显效果
        getOverlapOut().setFadeInOut(0, getOverlapOut().getDuration());
        getOverlapOut().setAngle(0);
        getOverlapOut().setClipRectangle(null, null);
        return true;
    }

    @Override
    public void setTransitionTime(int msec) {
        // Stores at least 300 ms. Each image layer gets half of the stored value, e.g. 600 ms
        // gives 300 ms per layer.
        m_nTransitionTime = Math.max(msec, 300);
        // Only ImageObject layers receive the half duration; other layer types are left as they
        // are.
        if ((getOverlapIn() instanceof ImageObject))
            ((ImageObject) getOverlapIn()).setIntrinsicDuration(m_nTransitionTime / 2);
        if ((getOverlapOut() instanceof ImageObject))
            ((ImageObject) getOverlapOut()).setIntrinsicDuration(m_nTransitionTime / 2);
    }

    static class BlinkWhiteCreator implements Parcelable.Creator<TBlinkWhite> {

        @Override
        public TBlinkWhite createFromParcel(Parcel source) {
            TBlinkWhite result = new TBlinkWhite();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public TBlinkWhite[] newArray(int size) {
            return new TBlinkWhite[size];
        }
    }
}
