/*
 * Black variant of the flash transition. It reuses all of TBlinkWhite's setup and onApply, and
 * only supplies Color.BLACK as the solid colour.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

public class TBlinkBlack extends TBlinkWhite {

    public static final Parcelable.Creator<TBlinkBlack> CREATOR = new BlinkBlackCreator();

    /**
     * 构造函数
     *
     * @param from 过渡前对象
     * @param to   过渡后对象
     */
    public TBlinkBlack(VisualM from, VisualM to) {
        this(from, to, 0);
    }

    /**
     * 构造函数
     *
     * @param from 过渡前对象
     * @param to   过渡后对象
     * @param msec 过渡时长，单位为毫秒
     */
    public TBlinkBlack(VisualM from, VisualM to, int msec) {
        // Color.BLACK, 0xFF000000, becomes the little-endian pixel bytes 00 00 00 FF.
        super(from, to, msec, Color.BLACK);
    }

    private TBlinkBlack() {
        super();
    }

    @Override
    public OverlapTransition clone(VisualM from, VisualM to) {
        // Overridden so that a copy stays black; the inherited clone would build a white
        // TBlinkWhite.
        return new TBlinkBlack(from, to, m_nTransitionTime);
    }

    static class BlinkBlackCreator implements Parcelable.Creator<TBlinkBlack> {

        @Override
        public TBlinkBlack createFromParcel(Parcel source) {
            // Used only here, and readFromParcel fills in the state.
            TBlinkBlack result = new TBlinkBlack();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public TBlinkBlack[] newArray(int size) {
            return new TBlinkBlack[size];
        }
    }
}
