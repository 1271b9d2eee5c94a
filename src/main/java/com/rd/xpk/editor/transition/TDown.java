/*
 * Builds a push-down transition. The In layer slides down until its top reaches the bottom edge of
 * the output, while the Out layer comes down from above into its own rectangle. Both layers use
 * move animation, and onApply sets their start and end rectangles from the input objects' show
 * rectangles, or from the full output frame when those are empty.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

public class TDown extends OverlapTransition {

    public static final Parcelable.Creator<TDown> CREATOR = new DownCreator();

    /**
     * 构造函数
     *
     * @param from 过渡效果之前对象
     * @param to   过渡效果之后对象
     */
    public TDown(VisualM from, VisualM to) {
        this(from, to, 0);
    }

    /**
     * 构造函数
     *
     * @param from 过渡效果之前对象
     * @param to   过渡效果之后对象
     * @param msec 过渡时长，单位为毫秒
     */
    public TDown(VisualM from, VisualM to, int msec) {
        super(from, to);

        setTransitionTime(msec);
        createOverlapObjects(from, to);
        setTransitionInputObjectsStatus(from, to);
    }

    private TDown() {
        super();
    }

    @Override
    public OverlapTransition clone(VisualM from, VisualM to) {
        return new TDown(from, to, m_nTransitionTime);
    }

    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        // 设置动画为移动动画
        getOverlapIn().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
        // 设置矩形区，如果结束区域为空，则取开始区域
        // 开始和结束区域都为空，则取输出区域
        Rect rcSrc;
        final VisualM inputObject = getOverlapIn(true);
        rcSrc = inputObject.getShowRectangleEnd();
        if (rcSrc.isEmpty()) {
            rcSrc = inputObject.getShowRectangleStart();
            if (rcSrc.isEmpty()) {
                rcSrc.set(0, 0, getWidth(), getHeight());
            }
        }

        // offsetY records the In layer's top, so the Out layer can start the same distance above
        // its target.
        final int offsetY = rcSrc.top;
        Rect rcDst = new Rect(rcSrc);
        // Shifting by height minus top puts the top edge at the bottom of the frame: with height
        // 1920 and top 100, the top becomes 1920.
        rcDst.offset(0, getHeight() - offsetY);// 纵坐标在Y轴上的偏移量

        getOverlapIn().setShowRectangle(rcSrc, rcDst, getWidth(), getHeight());
        // 设置动画为运动动画
        getOverlapOut().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);

        // 设置矩形区，如果开始区域为空，则取输出区域
        rcSrc = getOverlapOut(true).getShowRectangleStart();
        // An empty start rectangle means the Out layer ends on the full output frame.
        if (rcSrc.isEmpty()) {
            rcDst = new Rect(0, 0, getWidth(), getHeight());
            rcSrc = new Rect(rcDst);
        } else {
            rcDst = new Rect(rcSrc);
        }
        // Moves the start up by height minus offsetY. With height 1920, offsetY 0 and an empty
        // rectangle, the Out layer travels from (0, -1920, W, 0) to (0, 0, W, 1920), where W is
        // the output width.
        rcSrc.offset(0, offsetY + (-getHeight()));
        getOverlapOut().setShowRectangle(rcSrc, rcDst, getWidth(), getHeight());
        return true;
    }

    @Override
    public void setTransitionTime(int msec) {
        // Durations under 300 ms are raised to 300.
        m_nTransitionTime = Math.max(msec, 300);
    }

    static class DownCreator implements Parcelable.Creator<TDown> {

        @Override
        public TDown createFromParcel(Parcel source) {
            // The no-argument constructor leaves the state to readFromParcel.
            TDown result = new TDown();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public TDown[] newArray(int size) {
            return new TDown[size];
        }
    }
}
