/*
 * Builds a push-left transition. The In layer moves from its rectangle one output width to the
 * left, and the Out layer enters from one width to the right. In expanding layout mode, with no
 * clip set and a show rectangle covering the output, a layer is first clipped to the output size.
 * offsetX comes from the In layer's resulting rectangle and shifts both paths so the two layers
 * stay aligned.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

public class TLeft extends OverlapTransition {

    public static final Parcelable.Creator<TLeft> CREATOR = new LeftCreator();

    /**
     * 构造函数
     *
     * @param from 过渡效果之前对象
     * @param to   过渡效果之后对象
     */
    public TLeft(VisualM from, VisualM to) {
        this(from, to, 0);
    }

    /**
     * 构造函数
     *
     * @param from 过渡效果之前对象
     * @param to   过渡效果之后对象
     * @param msec 过渡时长，单位为毫秒
     */
    public TLeft(VisualM from, VisualM to, int msec) {
        super(from, to);

        setTransitionTime(msec);
        createOverlapObjects(from, to);
        setTransitionInputObjectsStatus(from, to);
    }

    private TLeft() {
        super();
    }

    @Override
    public OverlapTransition clone(VisualM from, VisualM to) {
        return new TLeft(from, to, m_nTransitionTime);
    }

    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        Rect rcSrc;
        Rect rcDst;

        // 设置矩形区，如果结束区域为空，则取开始区域
        // 开始和结束区域都为空，则取输出区域

        int offsetX = 0;
        final VisualM inputObject = getOverlapIn(true);
        rcSrc = inputObject.getShowRectangleEnd();
        if (rcSrc.isEmpty())
            rcSrc = inputObject.getShowRectangleStart();

        // 布局模式为 2 且未裁剪、显示区覆盖输出区时，按输出尺寸计算裁剪区
        if (inputObject.getLayoutMode() == MEDIA_LAYOUT_MODE_EXPANDING
                && inputObject.getClipRectangleStart().isEmpty()
                && rcSrc.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            // getClipSrcRect writes into rcSrc, which then becomes the clip at both start and end.
            // After applyOutputRectangle, the In layer's end rectangle is read back, and the size
            // of its left edge is kept, e.g. left -140 gives offsetX 140.
            getClipSrcRect(inputObject.getWidth(), inputObject.getHeight(), getWidth(), getHeight(), rcSrc);
            getOverlapIn().setClipRectangle(rcSrc, rcSrc);
            getOverlapIn().applyOutputRectangle(getWidth(), getHeight(), editor);
            rcSrc = getOverlapIn().getShowRectangleEnd();
            offsetX = Math.abs(rcSrc.left);
        }

        if (rcSrc.isEmpty())
            rcSrc.set(0, 0, getWidth(), getHeight());

        rcDst = new Rect(rcSrc);
        // With a 1080-wide output and rcSrc (0, 0, 1080, 1920), rcDst becomes (-1080, 0, 0, 1920),
        // then moves a further offsetX to the left.
        rcDst.offset(-getWidth(), 0);

        rcDst.offset(-offsetX, 0);

        getOverlapIn().setShowRectangle(rcSrc, rcDst, getWidth(), getHeight());
        getOverlapIn().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);

        // 设置矩形区，如果开始区域为空，则取输出区域
        final VisualM outputObject = getOverlapOut(true);
        rcDst = outputObject.getShowRectangleStart();

        if (outputObject.getLayoutMode() == MEDIA_LAYOUT_MODE_EXPANDING
                && outputObject.getClipRectangleStart().isEmpty()
                && rcDst.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            // Same clip step for the Out layer. The rectangle is then emptied so the branch below
            // rebuilds it from offsetX.
            getClipSrcRect(outputObject.getWidth(), outputObject.getHeight(), getWidth(), getHeight(), rcDst);
            getOverlapOut().setClipRectangle(rcDst, rcDst);
            rcDst.setEmpty();
        }

        if (rcDst.isEmpty()) {
            // With offsetX 0, this branch, after the shift below, makes the Out layer start at
            // (1080, 0, 2160, 1920) and end at (0, 0, 1080, 1920).
            rcDst.set(offsetX, 0, getWidth() + offsetX, getHeight());
            rcSrc = new Rect(0, 0, getWidth(), getHeight());
        } else {
            // Otherwise the end position is the start rectangle moved right by offsetX.
            rcDst.offset(offsetX, 0);
            rcSrc = new Rect(rcDst);
        }
        rcDst.offset(getWidth(), 0);

        // The arguments are start then end, so the layer travels from the shifted rectangle to
        // rcSrc.
        getOverlapOut().setShowRectangle(rcDst, rcSrc, getWidth(), getHeight());
        getOverlapOut().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
        return true;
    }

    @Override
    public void setTransitionTime(int msec) {
        // Durations under 300 ms are raised to 300.
        m_nTransitionTime = Math.max(msec, 300);
    }

    static class LeftCreator implements Parcelable.Creator<TLeft> {

        @Override
        public TLeft createFromParcel(Parcel source) {
            TLeft result = new TLeft();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public TLeft[] newArray(int size) {
            return new TLeft[size];
        }
    }
}
