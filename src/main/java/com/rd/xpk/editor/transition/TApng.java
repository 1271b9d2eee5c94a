/*
 * Builds a transition in which one overlap layer plays an animated PNG file while the other stays
 * fixed at its rectangle. The constructor checks the file, clamps the duration and creates the two
 * overlap layers before it stores the path. onApply, called with the editor, then sets both layers
 * to static animation with no fades, fixes their rectangles and gives the Out layer the PNG path.
 * The path is the only state this class adds, and clone and the parcel methods carry it.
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

import java.io.File;
import java.security.InvalidParameterException;

public class TApng extends OverlapTransition {

    /**
     * Apng 文件路径
     */
    private String apngFilePath;
    /**
     * Parcel reads go through the private no-argument constructor and then readFromParcel.
     */
    public static final Parcelable.Creator<TApng> CREATOR = new ApngCreator();

    /**
     * 构造函数
     *
     * @param from Apng 过渡的起始对象。
     * @param to   Apng 过渡的终止对象。
     * @param path Apng 文件路径
     */
    public TApng(VisualM from, VisualM to, String path) {
        this(from, to, path, 0);
    }

    /**
     * 构造函数
     *
     * @param from    Apng 过渡的起始对象。
     * @param to      Apng 过渡的终止对象。
     * @param path    Apng 文件路径
     * @param in_time 过渡时长，单位为毫秒
     */
    public TApng(VisualM from, VisualM to, String path, int in_time) {
        super(from, to);
        // 图片文件为空或不存在时，抛出异常
        if (TextUtils.isEmpty(path) || !new File(path).exists())
            throw new InvalidParameterException("Apng file path is null or not exists!");

        // 设置过渡时间
        setTransitionTime(in_time);
        // 创建 Overlap 对象
        // 初始化 input 对象的开始和结束时间
        createOverlapObjects(from, to);
        setTransitionInputObjectsStatus(from, to);

        // The path is stored only after the file check has passed. By this point a duration below
        // 300 ms has already been raised to 300.
        apngFilePath = path;
    }

    private TApng() {
        super();
    }

    @Override
    public OverlapTransition clone(VisualM from, VisualM to) {
        // The copy reuses the stored, already clamped duration and runs the constructor checks
        // again, so it throws if the file no longer exists.
        return new TApng(from, to, apngFilePath, m_nTransitionTime);
    }

    @Override
    public boolean onApply(EnhanceVideoEditor editor) {

        // 设置动画为没有动画
        getOverlapIn().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // 设置矩形区，如果结束区域为空，则取开始区域
        // 开始和结束区域都为空，则取输出区域
        Rect showRectangle = getOverlapIn(true).getShowRectangleEnd();
        // An empty end rectangle falls back to the start rectangle. If both are empty, the whole
        // output frame is used, e.g. a 1280x720 output gives (0, 0, 1280, 720).
        if (showRectangle.isEmpty())
            showRectangle = getOverlapIn(true).getShowRectangleStart();
        if (showRectangle.isEmpty())
            showRectangle.set(0, 0, getWidth(), getHeight());
        // 设置 OverlapIn 的淡入淡出
        getOverlapIn().setFadeInOut(0, 0);
        // Zero fade-in and fade-out keep the In layer fully visible for the whole transition.
        getOverlapIn().setShowRectangle(showRectangle, null, getWidth(), getHeight());

        //设置转场为APNG模式
        getOverlapOut().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // The Out layer carries the PNG. Its animation type is static, so its rectangle does not
        // move over time.
        getOverlapOut().setAPNGMediaFilePath(apngFilePath);

        // 设置矩形区，如果开始区域为空，则取输出区域
        showRectangle = getOverlapOut(true).getShowRectangleStart();

        // Only the Out layer's start rectangle is checked; the In layer looks at its end rectangle
        // first.
        if (showRectangle.isEmpty())
            showRectangle.set(0, 0, getWidth(), getHeight());
        getOverlapOut().setShowRectangle(showRectangle, null, getWidth(), getHeight());
        getOverlapOut().setFadeInOut(0, 0);

        return true;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The path is read after the base data, in the same order writeToParcel writes it.
        apngFilePath = in.readString();
    }

    @Override
    public void setTransitionTime(int msec) {
        // Durations under 300 ms are raised to 300, including the 0 passed by the three-argument
        // constructor.
        m_nTransitionTime = Math.max(msec, 300);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(apngFilePath);
    }

    static class ApngCreator implements Parcelable.Creator<TApng> {
        @Override
        public TApng createFromParcel(Parcel source) {
            TApng result = new TApng();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public TApng[] newArray(int size) {
            return new TApng[size];
        }
    }
}
