/*
 * Describes one rectangular region of the video, either a mosaic or a watermark-type effect, over
 * a timeline range in seconds. displayRect is treated as a fraction of the parent size, which
 * setVirtualVideo takes from the player's word layout. The object must be bound to a VirtualVideo
 * and VirtualVideoView first; apply then sets the applied flag, and for a mosaic it renders a
 * white bitmap of the region's pixel size, saves it as a PNG and wraps it in a CaptionLiteObject.
 * updateCaption pushes the state to the editor only when applied is set and the player is not
 * playing. Parceling and clone keep the timeline, rectangle, parent size, lite object, flag and
 * type, but not the player bindings or internal object.
 */
package com.rd.vecore.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.rd.lib.utils.BitmapUtils;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.caption.CaptionAnimation;
import com.rd.vecore.models.caption.CaptionLiteObject;
import com.rd.vecore.models.effect.ExtMosaic;
import com.rd.vecore.utils.MiscUtils;
import com.rd.vecore.utils.aefragment.PathUtils;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.VisualM;

public class DewatermarkObject implements Parcelable {
    public static final Creator<DewatermarkObject> CREATOR = new DewatermarkCreator();
    private float timelineStart;
    /**
     * Timeline end in seconds; getEffect converts both ends to milliseconds.
     */
    private float timelineEnd;
    /**
     * Kept only so it can be carried through parceling and clone.
     */
    @Deprecated
    private CaptionAnimation captionAnimation;

    private RectF displayRect = new RectF();
    private Type type = Type.mosaic;
    /**
     * Gate for updateCaption: nothing reaches the editor until apply has run.
     */
    private boolean applied = false;
    private CaptionLiteObject liteObject;
    private VirtualVideo virtualVideo;
    private VirtualVideoView videoView;
    //记录与具体播放器的playerObject  mosaic,sticker;
    private Object internalObject;
    /**
     * 父容器size
     */
    private Point parentSize = new Point(1, 1);

    /**
     * The read order must match writeToParcel field for field; the player bindings and internal
     * object are not restored, so setVirtualVideo is needed again.
     */
    protected DewatermarkObject(Parcel in) {
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
        parentSize = in.readParcelable(Point.class.getClassLoader());
        displayRect = in.readParcelable(RectF.class.getClassLoader());
        liteObject = in.readParcelable(CaptionLiteObject.class.getClassLoader());
        applied = in.readByte() != 0;
        // The type is stored by ordinal, so reordering the Type constants changes the meaning of
        // parceled data.
        type = Type.values()[in.readInt()];
    }

    public DewatermarkObject() {
    }

    /**
     * Copy constructor that shares liteObject, internalObject and the player bindings by
     * reference; applied and captionAnimation are not copied, so applied starts false.
     */
    public DewatermarkObject(DewatermarkObject dwmo) {
        if (null != dwmo) {
            virtualVideo = dwmo.virtualVideo;
            videoView = dwmo.videoView;
            timelineStart = dwmo.timelineStart;
            timelineEnd = dwmo.timelineEnd;
            type = Type.values()[dwmo.type.ordinal()];
            liteObject = dwmo.liteObject;
            if (null != dwmo.displayRect) {
                displayRect.set(dwmo.displayRect);
            }
            internalObject = dwmo.internalObject;
            // Copies the values into this object's own Point rather than sharing it.
            parentSize.set(dwmo.parentSize.x, dwmo.parentSize.y);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeParcelable(captionAnimation, flags);
        dest.writeParcelable(parentSize, flags);
        dest.writeParcelable(displayRect, flags);
        dest.writeParcelable(liteObject, flags);
        dest.writeByte((byte) (applied ? 1 : 0));
        dest.writeInt(type.ordinal());
    }


    @Override
    public DewatermarkObject clone() {
        // Unlike the copy constructor, this deep-copies the lite object, point and rectangle,
        // copies applied, and leaves the player bindings and internal object unset.
        DewatermarkObject out = new DewatermarkObject();
        out.timelineStart = timelineStart;
        out.timelineEnd = timelineEnd;
        out.captionAnimation = captionAnimation;
        out.parentSize = new Point(parentSize);
        out.displayRect = new RectF(displayRect);
        if (null != liteObject)
            out.liteObject = liteObject.clone();
        out.applied = applied;
        out.type = type;
        return out;
    }

    public Type getType() {
        return type;
    }

    public AnimationEffects getEffect() {
        // Only the watermark type produces an effect; a mosaic yields null.
        if (type != Type.watermark)
            return null;
        VisualM.FilterParams mvfp = new VisualM.FilterParams(displayRect);
        mvfp.setTimelineRange(MiscUtils.s2ms(getTimelineStart()), MiscUtils.s2ms(getTimelineEnd()));
        return new AnimationEffects(65558, mvfp, 0, 0);
    }

    @Override
    public String toString() {
        return "DewatermarkObject{" +
                "mStartTimeline=" + timelineStart +
                ", mEndTimeline=" + timelineEnd +
                ", captionObjectId=" + objectId() +
                ", mo=" + type +
                ", mDisplayRectF=" + displayRect +
                ", mLiteObject=" + liteObject +
                '}';
    }

    /**
     * 绑定和使用该方法的具体实例对象.
     *
     * @param object caption 或者sticker
     */
    public void bindInternalObject(Object object) {
        this.internalObject = object;
    }

    public Object getBindInternalObject() {
        return internalObject;
    }

    /**
     * Both fields are assigned before the null check, so they hold the given values even when the
     * exception is thrown.
     */
    public void setVirtualVideo(VirtualVideo mvEditor, VirtualVideoView videoView) throws InvalidArgumentException {
        this.virtualVideo = mvEditor;
        this.videoView = videoView;
        if (null == virtualVideo || null == videoView)
            throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
        else setParentSize(videoView.getWordLayout().getWidth(), videoView.getWordLayout().getHeight());

    }

    public void setParentSize(int width, int height) {
        parentSize.set(width, height);
    }

    /**
     * 删除该对象
     * <p>事先应该设置好{@link #setVirtualVideo(VirtualVideo, VirtualVideoView)} </p>
     */
    public void remove() {

        if (null != virtualVideo && null != videoView) {
            virtualVideo.deleteDewatermark(videoView, this);
        } else Log.e("DewatermarkObject", "remove: 没有绑定虚拟视频或播放器");
    }

    /**
     * 结束对象的编辑模式
     *
     * @param isApplied true 认可结果，更新 false 恢复未编辑前的状态
     */
    public void quitEditCaptionMode(boolean isApplied) {
        if (isApplied) {
            try {
                apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            // On cancel, re-sends the current state, which only reaches the editor if the object
            // was applied earlier.
            updateCaption(virtualVideo);
        }
        if (null != videoView) videoView.refresh();

    }

    public void recycle() {
        Object o = getBindInternalObject();
        // Releases whatever the player bound: AnimationEffects are always recycled, an ExtMosaic
        // only when the type is mosaic, and the binding is cleared in every case.
        if (o instanceof AnimationEffects) {
            ((AnimationEffects) o).recycle();
        } else if (o instanceof ExtMosaic) {
            if (type == Type.mosaic)
                ((ExtMosaic) o).release();
        }
        bindInternalObject(null);
    }

    public void apply() throws InvalidArgumentException {
        apply(true);
    }

    public void apply(boolean notify) throws InvalidArgumentException {
        // Throws before any state changes, so applied stays as it was when no player is bound.
        if (null == videoView || null == virtualVideo)
            throw new InvalidArgumentException("apply   invalid  player. .");
        if (type == Type.mosaic) {
            // The pixel size comes from the parent size times the fractional rectangle; for
            // example, a 1000x500 parent with a rectangle 0.2 wide and 0.4 tall gives a 200x200
            // bitmap.
            Bitmap copy = Bitmap.createBitmap((int) (parentSize.x * displayRect.width()), (int) (parentSize.y * displayRect.height()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(copy);
            canvas.drawColor(Color.WHITE);
            canvas.save();
            // The object's hash code plus System.nanoTime() keeps file names distinct across
            // objects and repeated calls.
            String path = PathUtils.getTempFileNameForSdcard("sub_" + objectId() + "_" + System.nanoTime(), "png");
            try {
                BitmapUtils.saveBitmapToFile(copy, true, 100, path);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Recycled in finally whether or not saving succeeded; a save failure is only
                // printed, and the lite object is still built from the path.
                copy.recycle();
            }
            liteObject = createLiteObject(path, displayRect);
        }
        applied = true;
        if (notify && null != virtualVideo) {
            updateCaption(virtualVideo);
        }
    }

    private CaptionLiteObject createLiteObject(String path, RectF displayRect) {
        // Sized from the player's video dimensions rather than parentSize; for example, a 1280x720
        // video and a rectangle 0.25 by 0.5 give 320x360.
        CaptionLiteObject liteObject = new CaptionLiteObject(path,
                (int) (videoView.getVideoWidth() * displayRect.width()),
                (int) (videoView.getVideoHeight() * displayRect.height()));
        liteObject.setTimelineRange(getTimelineStart(), getTimelineEnd());
        liteObject.setShowRectangle(new RectF(this.displayRect));
        try {
            // If changing the filter throws, the exception is dropped and the lite object is
            // returned without being marked as applied by mask.
            liteObject.changeFilter(new VisualFilterConfig(65554));
            liteObject.setAppliedByMask(true);
        } catch (InvalidArgumentException ex) {

        }
        return liteObject;
    }

    public CaptionLiteObject getLiteObject() {
        return liteObject;
    }

    private int objectId() {
        // Uses hashCode(), which is identity-based unless a subclass overrides it.
        return hashCode();
    }

    public void moveToDraft(String sceneDirectory) {
        // Replaces the reference with the lite object returned by the move.
        if (null != liteObject)
            liteObject = liteObject.moveToDraft(sceneDirectory);
    }

    public void setTimelineRange(float start, float end) {
        setTimelineRange(start, end, true);
    }

    public void setTimelineRange(float start, float end, boolean upCaption) {
        // Does nothing when both ends are unchanged; a mosaic only pushes the update when it
        // already has a lite object.
        if (timelineStart != start || timelineEnd != end) {
            timelineStart = start;
            timelineEnd = end;
            if (type == Type.mosaic && null != liteObject && upCaption) {
                liteObject.setTimelineRange(timelineStart, timelineEnd);
                updateCaption(virtualVideo);
            } else if (type == Type.watermark && upCaption) {
                updateCaption(virtualVideo);
            }
        }
    }

    public float getTimelineStart() {
        return timelineStart;
    }

    public float getTimelineEnd() {
        return timelineEnd;
    }

    public void setMORectF(Type mo, RectF displayRect) throws InvalidArgumentException {
        // An empty rectangle is rejected along with nulls, and the type is not changed when the
        // check fails.
        if (null == mo || null == displayRect || displayRect.isEmpty()) {
            throw new InvalidArgumentException("setMORectF 参数不能为null");
        }
        this.type = mo;
        setShowRectF(displayRect);
    }

    public void setMOType(Type mo) throws InvalidArgumentException {
        if (null == mo) {
            throw new InvalidArgumentException("setMOType 参数不能为null .");
        }
        this.type = mo;
    }

    public void setShowRectF(RectF displayRect) {
        // Keeps a private copy, so later changes to the caller's RectF do not move the region.
        this.displayRect = new RectF(displayRect);
    }

    public void updateCaption(VirtualVideo mvEditor) {
        // The editor is stored even when the update is skipped.
        virtualVideo = mvEditor;
        if (applied && null != virtualVideo && null != videoView && !videoView.isPlaying()) {
            mvEditor.updateDewatermark(videoView, this);
        }
    }


    public enum Type {
        /**
         * 马赛克
         */
        mosaic,
        /**
         * 水印，后期
         */
        watermark;
    }

    static class DewatermarkCreator implements Creator<DewatermarkObject> {
        @Override
        public DewatermarkObject createFromParcel(Parcel in) {
            return new DewatermarkObject(in);
        }

        @Override
        public DewatermarkObject[] newArray(int size) {
            return new DewatermarkObject[size];
        }
    }
}
