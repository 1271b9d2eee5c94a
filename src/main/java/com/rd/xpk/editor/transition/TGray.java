/*
 * Builds a transition in which the Out layer is given a grayscale media file, while both layers
 * keep one rectangle and have no fades. The constructor rejects an empty path and stores it after
 * creating the layers. clone and the parcel methods carry the path.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;

import java.security.InvalidParameterException;

public class TGray extends OverlapTransition {

    private String grayFilePath;
    public static final Parcelable.Creator<TGray> CREATOR = new GrayCreator();

    public TGray(VisualM from, VisualM to, String path) {
        this(from, to, path, 0);
    }

    public TGray(VisualM from, VisualM to, String path, int in_time) {
        super(from, to);

        // Only a null or empty path is rejected here; the file's existence is not checked.
        if (TextUtils.isEmpty(path))
            throw new InvalidParameterException("gray file path is null");

        setTransitionTime(in_time);
        createOverlapObjects(from, to);
        setTransitionInputObjectsStatus(from, to);

        grayFilePath = path;
    }

    /**
     * grayFilePath stays null until readFromParcel fills it; only the creator uses this
     * constructor.
     */
    private TGray() {
    }

    @Override
    public OverlapTransition clone(VisualM from, VisualM to) {
        return new TGray(from, to, grayFilePath, m_nTransitionTime);
    }

    @Override
    public boolean onApply(EnhanceVideoEditor editor) {
        getOverlapIn().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
        Rect showRectangle = getOverlapIn(true).getShowRectangleEnd();
        // An empty end rectangle falls back to the start rectangle. If both are empty, the full
        // output frame is used.
        if (showRectangle.isEmpty())
            showRectangle = getOverlapIn(true).getShowRectangleStart();
        if (showRectangle.isEmpty())
            showRectangle.set(0, 0, getWidth(), getHeight());
        getOverlapIn().setFadeInOut(0, 0);
        getOverlapIn().setShowRectangle(showRectangle, null, getWidth(), getHeight());

        getOverlapOut().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
        //设置灰度媒体文件，此处不做形变参数配置，保存为默认值。
        getOverlapOut().setGrayMediaFilePath(grayFilePath, 0, 0, null);

        // The Out layer looks only at its start rectangle before falling back to the output frame.
        showRectangle = getOverlapOut(true).getShowRectangleStart();
        if (showRectangle.isEmpty())
            showRectangle.set(0, 0, getWidth(), getHeight());
        getOverlapOut().setShowRectangle(showRectangle, null, getWidth(), getHeight());
        getOverlapOut().setFadeInOut(0, 0);

        return true;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The path is read after the base data, matching the write order in writeToParcel.
        grayFilePath = in.readString();
    }

    @Override
    public void setTransitionTime(int msec) {
        // Durations under 300 ms are raised to 300.
        m_nTransitionTime = Math.max(msec, 300);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(grayFilePath);
    }

    static class GrayCreator implements Parcelable.Creator<TGray> {

        @Override
        public TGray createFromParcel(Parcel source) {
            TGray result = new TGray();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public TGray[] newArray(int size) {
            return new TGray[size];
        }
    }
}
