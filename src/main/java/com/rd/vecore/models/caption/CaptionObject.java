/*
 * Models one caption on a video timeline and turns its text, style, background frames and
 * placement into rendered PNG layers for the player. Settings live in fields; while editing mode
 * is on, most style setters also forward to a live CaptionView placed on the player's word layout,
 * and quitEditCaptionMode reads the final bounds, scale, text and font back from it. apply renders
 * an optional background layer and a text layer off-screen, saves each to a temp PNG as a
 * CaptionLiteObject with a relative show rectangle, and pushes the caption to the VirtualVideo
 * through updateCaption. Positions are kept as fractions of the container (center, displayRect,
 * showRect) and turned into pixels with parentSize or the word layout's size. setVirtualVideo must
 * come before editCaptionMode or apply, which throw while the player or video is missing; the
 * whole object also round-trips through a Parcel.
 */
package com.rd.vecore.models.caption;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.rd.lib.utils.FileUtils;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.caption.CaptionView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.utils.aefragment.PathUtils;
import com.rd.xpk.editor.modal.SEO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字幕的数据模型。 每进行一次操作，都需要调用
 * {@link #apply()}保存<br>
 * 需要编辑字幕位置的调用{@link #editCaptionMode()}<br>
 */
public class CaptionObject implements Parcelable {
    public static final float MIN_SCALE = 0.8F;

    /**
     * 对齐方式,居左
     */
    public static final int TEXT_ALIGNMENT_LEFT = 0;
    /**
     * 对齐方式,中间对齐
     */
    public static final int TEXT_ALIGNMENT_CENTER = 1;
    /**
     * 对齐方式,居右
     */
    public static final int TEXT_ALIGNMENT_RIGHT = 2;
    public static final float MAX_SCALE = 2.8F;
    /**
     * Player and timeline bound by setVirtualVideo; apply and editCaptionMode throw while either
     * is null, and updateCaption pushes changes only when a player is present.
     */
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    /**
     * Live editing view. It is non-null only between editCaptionMode and quitEditCaptionMode,
     * which is what isEditing reports and what the setters check before forwarding a change.
     */
    private CaptionView captionView = null;
    /**
     * 字幕的起始时间
     */
    private float timelineStart;
    /**
     * 渲染完成的对象列表，只读操作
     */
    private ArrayList<CaptionLiteObject> liteObjects;
    /**
     * 字幕的结束时间
     */
    private float timelineEnd;
    /**
     * Plain form of the caption text; setText(CharSequence) and quitEditCaptionMode keep it equal
     * to styledText.toString(), and setText(String) turns "" in for null.
     */
    private String text;
    /**
     * Styled form of the text, or null after setText(String); applyStyledText prefers it and falls
     * back to the plain text when it is null.
     */
    private CharSequence styledText;
    /**
     * Holds one of the three TEXT_ALIGNMENT_* values; setTextAlignment clamps input into 0..2 and
     * getAlignment maps it to a Layout.Alignment.
     */
    private int textAlignment = TEXT_ALIGNMENT_CENTER;
    private boolean shadow = false;
    private boolean bold;
    private boolean italic;
    private int textColor;
    /**
     * Fill alpha on the 0..255 scale, starting fully opaque; it is forwarded to the editing view
     * as its fill alpha.
     */
    private int textColorAlpha;
    /**
     * Outline alpha on the 0..255 scale, starting fully opaque.
     */
    private int strokeAlpha;
    private float textStrokeWidth;
    /**
     * Sent to the editing view as its stroke colour and read back from getStrokeColor on quit, so
     * this one value sets the outline colour as well.
     */
    private int shadowColor;
    private float fontSize;
    private String fontFilePath;

    /**
     * Path of the first background frame, filled in by setFrameArray and passed to each
     * CaptionView that renders this caption.
     */
    private String backgroundPath = null;

    /**
     * textAnim is attached to the text layer and imageAnim to the background layer when layers are
     * built or when the setters run after a two-layer apply.
     */
    private CaptionAnimation textAnim, imageAnim;


    private CaptionType captionType;

    /**
     * Background frames, stored under keys 0..n-1 by setFrameArray; apply renders a background
     * layer only when the first one's file exists.
     */
    private SparseArray<FrameInfo> frames;
    /**
     * Timing entries for the frame sequence, copied from the caller and handed unchanged to each
     * CaptionView.
     */
    private ArrayList<TimeArray> timeArrays;

    //----废弃的字段----///
    @Deprecated
    private int legacyMode;
    @Deprecated
    private Rect anchorRect = new Rect(1, 1, 2, 2);
    /**
     * 拉伸时候的区域
     */
    private RectF stretchRect;
    @Deprecated
    private int frameStart;
    @Deprecated
    private float legacyScale;

    /**
     * Pixel size of the caption container. It starts at 1x1 so the relative-coordinate divisions
     * in syncDisplayRect and apply have a non-zero divisor before setVirtualVideo runs.
     */
    private Point parentSize = new Point(1, 1);

    /**
     * Last measured caption bounds as fractions of the container, written by syncDisplayRect from
     * the editing view and by buildLiteObject after each render.
     */
    private RectF displayRect;
    /**
     * Stored scale factor; while editing, getScale refreshes it from the editing view.
     */
    private float scale = 1;
    private int frameMode;
    private boolean stretch;
    private boolean keepAspect;
    /**
     * Pixel centre, equal to parentSize times center when it is recomputed in editCaptionMode,
     * quitEditCaptionMode and setFrameArray.
     */
    private Point centerPoint;
    /**
     * Caption centre as fractions of the container; (0.5, 0.5) is the middle.
     */
    private PointF center;
    /**
     * showRect converted to pixels of the word layout, recomputed by updateLayout and passed to
     * CaptionView.
     */
    private Rect pixelRect;
    private RectF frameRect;
    /**
     * Initial placement as fractions of the container; updateLayout takes the centre from it until
     * the caption has been positioned by the user.
     */
    private RectF showRect;
    private float rotation;
    /**
     * Set by apply; until then updateCaption only stores the video and does not push this caption
     * to it.
     */
    private boolean applied;

    //++废弃的++//
    @Deprecated
    private Rect clipRect;

    /**
     * 预览尺寸
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Style scale passed to CaptionView together with the frame data; setFrameArray also copies it
     * into scale.
     */
    private float styleScale;

    /**
     * Once true, updateLayout takes the centre from displayRect rather than from the middle of
     * showRect. apply, setCenter and offSetCenter set it.
     */
    private boolean userPositioned;

    private Object tag;
    /**
     * Opaque engine data; recycle treats it as a HashMap from keys to lists of SEO objects.
     */
    private Object internalObject;

    private float getFontSize() {
        return fontSize;
    }

    public String getFontFilePath() {
        return fontFilePath;
    }

    public float getRotateCaption() {
        return rotation;
    }

    private String logTag = "CaptionObject";

    /**
     * Sets defaults: white text at full alpha, stroke width 2, centred caption of type sub, and
     * font size 14. pixelRect is seeded against a 640x640 area, so showRect (0.3, 0.3, 0.6, 0.7)
     * gives (192, 192, 384, 448) until updateLayout recomputes it against the real layout.
     */
    public CaptionObject() {
        frames = new SparseArray<FrameInfo>();
        timeArrays = new ArrayList<TimeArray>();
        centerPoint = new Point();
        showRect = new RectF(0.3f, 0.3f, 0.6f, 0.7f);
        pixelRect = new Rect((int) (showRect.left * 640), (int) (showRect.top * 640), (int) (showRect.right * 640),
                (int) (showRect.bottom * 640));
        frameRect = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
        textColor = Color.WHITE;
        textColorAlpha = 255;
        strokeAlpha = 255;
        textStrokeWidth = 2.0f;
        captionType = CaptionType.sub;
        center = new PointF(0.5f, 0.5f);
        fontSize = 14;
        displayRect = new RectF();
        shadowColor = Color.TRANSPARENT;
        stretchRect = new RectF(0.1f, 0.1f, 0.99f, 0.99f);
        clipRect = new Rect();
        styleScale = 1.0f;
        liteObjects = new ArrayList<CaptionLiteObject>();
    }

    /**
     * Copy constructor. It shares the player binding, copies geometry and style, and copies the
     * lists of lite objects, frames and time entries into new containers that hold the same
     * elements. captionView, tag, applied and the preview size are not copied, so the copy starts
     * outside editing mode and does not push itself to the video until it has been applied.
     */
    public CaptionObject(CaptionObject o) {
        this();
        if (o != null) {
            virtualVideo = o.virtualVideo;
            videoView = o.videoView;
            if (o.parentSize != null) {
                parentSize.set(o.parentSize.x, o.parentSize.y);
            }
            this.userPositioned = o.userPositioned;
            this.setTextAnim(o.textAnim);
            this.setImageAnim(o.imageAnim);
            this.timelineStart = o.timelineStart;
            this.timelineEnd = o.timelineEnd;
            this.captionType = CaptionType.values()[o.captionType.ordinal()];
            if (null != o.liteObjects) {
                liteObjects.addAll(o.liteObjects);
            }

            this.scale = o.scale;
            if (o.showRect != null) {
                showRect.set(o.showRect);
            }
            if (o.pixelRect != null) {
                pixelRect.set(o.pixelRect);
            }
            this.text = o.text;
            this.textAlignment = o.textAlignment;
            this.shadow = o.shadow;
            this.bold = o.bold;
            this.italic = o.italic;
            this.textColor = o.textColor;
            this.textColorAlpha = o.textColorAlpha;
            this.strokeAlpha = o.strokeAlpha;
            this.textStrokeWidth = o.textStrokeWidth;
            this.shadowColor = o.shadowColor;
            this.fontSize = o.fontSize;
            this.fontFilePath = o.fontFilePath;

            this.frameRect = new RectF(o.frameRect);
            // Frames are re-keyed 0..n-1 in iteration order, so the copy's keys can differ from
            // the source's keys.
            this.frames = new SparseArray<FrameInfo>();
            if (o.frames != null) {
                int count = o.frames.size();
                for (int i = 0; i < count; i++) {
                    this.frames.append(i, o.frames.valueAt(i));
                }
            }
            this.timeArrays = new ArrayList<TimeArray>();
            if (null != o.timeArrays) {
                timeArrays.addAll(o.timeArrays);
            }
            this.frameMode = o.frameMode;
            this.stretch = o.stretch;
            this.keepAspect = o.keepAspect;
            if (o.center != null) {
                this.center = new PointF(o.center.x, o.center.y);
            }
            if (o.clipRect != null) {
                this.clipRect = new Rect(o.clipRect);
            }

            this.legacyMode = o.legacyMode;
            if (o.anchorRect != null) {
                anchorRect.set(o.anchorRect);
            }
            if (o.stretchRect != null) {
                stretchRect.set(o.stretchRect);
            }
            this.backgroundPath = o.backgroundPath;
            this.frameStart = o.frameStart;
            this.legacyScale = o.legacyScale;
            this.rotation = o.rotation;
            if (o.centerPoint != null) {
                this.centerPoint = new Point(o.centerPoint);
            }
            if (null != o.displayRect) {
                displayRect.set(o.displayRect);
            }
            this.internalObject = o.internalObject;
            this.styleScale = o.styleScale;
            this.styledText = o.styledText;
        }
    }

    /**
     * Prints only the timeline range, the text and the identity hash used in temp file names.
     */
    @Override
    public String toString() {
        return "CaptionObject{" +
                "mStartTimeline=" + timelineStart +
                ", mEndTimeline=" + timelineEnd +
                ", mText='" + text + '\'' +
                ", captionObjectId=" + objectId() +
                '}';
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * recycle later casts this object to HashMap<Object, ArrayList<SEO>>.
     */
    public void bindInternalObject(Object obj) {
        internalObject = obj;
    }

    public Object getBindInternalObject() {
        return internalObject;
    }

    /**
     * Copies timing, scale, preview size, display and pixel rectangles, frames, time entries,
     * centre, parent size, text, background path and type, and clones each lite object one by one.
     * Style fields, animations, frame mode and rectangles, rotation and the player binding keep
     * the constructor defaults.
     */
    @Override
    public CaptionObject clone() {
        CaptionObject o = new CaptionObject();
        o.timelineStart = timelineStart;
        o.timelineEnd = timelineEnd;
        o.scale = scale;
        o.previewWidth = previewWidth;
        o.previewHeight = previewHeight;
        o.displayRect = new RectF(displayRect);
        o.pixelRect = new Rect(pixelRect);
        if (null != frames) {
            int count = frames.size();
            for (int i = 0; i < count; i++) {
                o.frames.append(i, frames.valueAt(i));
            }
        }
        o.timeArrays.addAll(timeArrays);
        o.center = new PointF(center.x, center.y);
        o.parentSize = new Point(parentSize);
        o.styledText = styledText;
        o.text = text;
        o.backgroundPath = backgroundPath;
        o.captionType = captionType;
        if (null != liteObjects) {
            int count = liteObjects.size();
            for (int i = 0; i < count; i++) {
                o.liteObjects.add(liteObjects.get(i).clone());
            }
        }
        return o;
    }

    /**
     * 绑定VirtualVideo对象和VirtualVideoView，并以播放器字幕层的大小作为父容器大小。
     *
     * @param vv   虚拟视频对象
     * @param vvv  播放器对象
     * @throws InvalidArgumentException 参数为null.
     */
    public void setVirtualVideo(VirtualVideo vv, VirtualVideoView vvv) throws InvalidArgumentException {
        // Both fields are assigned before the null check, so a call that throws still leaves the
        // given values stored. The parent size is the word layout's current width and height,
        // which Android reports as 0 before layout.
        virtualVideo = vv;
        videoView = vvv;
        if (virtualVideo != null && videoView != null) {
            setParentSize(videoView.getWordLayout().getWidth(), videoView.getWordLayout().getHeight());
        } else {
            throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
        }
    }

    public void setParentSize(int w, int h) {
        parentSize.set(w, h);
    }

    /**
     * Returns a copy, so callers cannot move the stored size.
     */
    public Point getParentSize() {
        if (null != parentSize) {
            return new Point(parentSize);
        }
        return null;
    }

    /**
     * 文本字幕动画
     *
     * @param textAnim 动画对象
     */
    public void setTextAnim(CaptionAnimation textAnim) {
        // Stores a copy of the animation. When two layers exist, the text layer is the last one
        // because setLiteObjects adds the background first; with a single layer the list is left
        // alone until the next apply.
        this.textAnim = textAnim == null ? null : new CaptionAnimation(textAnim);
        int mSize = liteObjects.size();
        if (mSize >= 2) {
            liteObjects.get(mSize - 1).setCaptionAnimation(textAnim);
        }
    }

    /**
     * 图片字幕动画
     *
     * @param imageAnim 动画对象
     */
    public void setImageAnim(CaptionAnimation imageAnim) {
        // With two layers, index 0 is the background layer built by apply.
        this.imageAnim = imageAnim == null ? null : new CaptionAnimation(imageAnim);
        if (liteObjects.size() >= 2) {
            liteObjects.get(0).setCaptionAnimation(imageAnim);
        }
    }

    /**
     * 当前字幕的类型。 CaptionObject.sub 副字幕 <br>
     * CaptionObject.special 特效字幕<br>
     */
    public enum CaptionType {
        /***
         * 副字幕
         */
        sub,
        /**
         * 特效字幕
         */
        special,
    }

    /**
     * 获得字幕类型。
     *
     * @return 字幕类型
     */
    public CaptionType getCaptionType() {
        return captionType;
    }

    public void setCaptionType(CaptionType type) {
        captionType = type;
    }

    /**
     * 是否在编辑字幕的显示位置。
     *
     * @return true 是。
     */
    public boolean isEditing() {
        return captionView != null;
    }

    /**
     * 进入编辑字幕模式：在播放器的字幕层上添加可编辑的字幕视图。
     *
     * @throws InvalidArgumentException 未绑定videoView或VirtualVideo
     */
    public void editCaptionMode() throws InvalidArgumentException {
        // Editing needs the player's context and word layout, so an unbound caption throws here.
        if (!(videoView != null && virtualVideo != null)) {
            throw new InvalidArgumentException("editCaptionMode   invalid  player. .");
        }
        // Entering again first leaves the old session without a full re-render, which syncs the
        // old view's values back and removes it from the layout.
        if (isEditing()) {
            quitEditCaptionMode(false);
        }
        // Recomputes pixelRect and center from the current layout size before the view is built.
        updateLayout();
        if (captionView == null) {
            // Example: parent 1080x1920 with center (0.5, 0.3) gives centerPoint (540, 576).
            centerPoint.set((int) (parentSize.x * center.x), (int) (parentSize.y * center.y));
            float baseScale = getScale();
            captionView = new CaptionView(videoView.getContext(), 0, getText(), getTextColor(), getFontFilePath(), styleScale,
                    new Point(parentSize), new Point(centerPoint),
                    (int) getFontSize(), getShadowColor(), backgroundPath, frameMode, frameRect, stretch,
                    keepAspect, frames, timeArrays, captionType, new PointF(center.x, center.y), stretchRect,
                    getAlignment(), new Rect(pixelRect), textColorAlpha, strokeAlpha, textStrokeWidth, bold, italic, shadow);
            // Frame data is passed again through setData after the constructor, in the same way
            // buildLiteObject does.
            captionView.setData(frameMode, frameRect, frames, timeArrays, stretch, keepAspect, new PointF(center.x, center.y),
                    stretchRect, pixelRect, styleScale);
            // Styled text replaces the plain text given to the constructor.
            applyStyledText(captionView);
            captionView.setAlignment(getAlignment());
            captionView.setFillColor(getTextColor());
            captionView.setScale(baseScale);
            captionView.movePosition(new Point(centerPoint));
            captionView.setCaptionRotation(getRotateCaption());
            // The view becomes visible here; its tag points back to this caption so code holding
            // only the view can reach the model.
            videoView.getWordLayout().addView(captionView);
            captionView.setTag(this);
        }
    }

    // 刷新编辑中的字幕视图
    public void onResume() {
        if (captionView != null) {
            captionView.invalidate();
        }
    }

    /**
     * Corner points of the editing view; outside editing mode this returns null.
     */
    public List<PointF> getListPoint() {
        return captionView != null ? captionView.getCorners() : null;
    }


    /**
     * 从播放器上删除字幕
     */
    public void removeCaption() {
        // Deletion goes through the VirtualVideo; without a binding it only logs an error.
        if (null != virtualVideo && null != videoView) {
            virtualVideo.deleteCaption(videoView, this);
        } else {
            Log.e(logTag, "removeCaption: 没有绑定虚拟视频或播放器");
        }
    }

    /****
     * 退出编辑模式：保存编辑后的位置、缩放等参数，并移除编辑视图。
     *
     * @param refresh true，执行apply并刷新播放器；false，只同步字幕并刷新播放器
     */
    public void quitEditCaptionMode(boolean refresh) {
        // The order matters: the view's bounds, scale, stroke colour, text and font are read first
        // and the view is removed from the layout only afterwards.
        if (captionView != null) {//编辑模式中
            if (videoView != null) {
                //+++退出编辑模式载获得最终的缩放、移动之后的参数信息 ++//
                if (videoView.getWordLayout() != null) {
                    syncDisplayRect();
                    // Example: a view spanning x 270..810 in a 1080-wide parent gives
                    // displayRect.left 0.25 and right 0.75, so center.x becomes 0.5.
                    center = new PointF(displayRect.centerX(), displayRect.centerY());
                    centerPoint.set((int) (parentSize.x * center.x), (int) (parentSize.y * center.y));
                    scale = captionView.getScale();
                    shadowColor = captionView.getStrokeColor();
                    styledText = captionView.getText();
                    text = styledText.toString();
                    fontFilePath = captionView.getFontPath();
                    //最后移除编辑模式下面的底层view，需要在这其他的属性获得之后再做移除view动作
                    videoView.getWordLayout().removeView(captionView);
                } else {
                    Log.e(logTag, "quitEditCaptionMode: >>wordlayout is null");
                }
            }
            // The view is reset and dropped even when no player is bound, so isEditing is false
            // afterwards.
            captionView.reset();
            captionView = null;
        }
        // With refresh, apply renders new PNG layers and pushes them; any failure, including the
        // unbound-player exception, is only printed and not rethrown.
        if (refresh) {//如果需要更新，那么执行一次apply操作.
            try {
                apply();
                if (videoView != null) {
                    videoView.refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without refresh, the existing layers are pushed as they are, and only if the caption
            // was applied before.
            if (virtualVideo != null) {
                updateCaption(virtualVideo);
            }
            if (videoView != null) {
                videoView.refresh();
            }
        }
    }

    // 按父容器大小把编辑视图的位置换算为相对坐标
    private void syncDisplayRect() {
        // Example: view bounds (270, 480, 810, 960) in a 1080x1920 parent give displayRect (0.25,
        // 0.25, 0.75, 0.5). Outside editing mode displayRect is left unchanged.
        float w = parentSize.x + 0f;
        float h = parentSize.y + 0f;
        if (captionView != null) {
            displayRect.set((float) captionView.getLeft() / w, (float) (captionView.getTop()) / h,
                    (float) (captionView.getRight()) / w, (float) (captionView.getBottom()) / h);
        }
    }

    /**
     * 获取字幕当前的显示区域（相对坐标）
     *
     * @return 显示区域
     */
    public RectF getCaptionDisplayRectF() {
        // Returns a copy. Outside editing mode it is the last value from apply, setFrameArray or
        // quitEditCaptionMode.
        syncDisplayRect();
        return new RectF(displayRect);

    }

    /**
     * 获得当前缩放比例。
     */
    public float getScale() {
        // While editing, the view is the source of truth and its scale is copied into the field.
        if (captionView == null) {
            return scale;
        }
        scale = captionView.getScale();
        return scale;
    }

    /**
     * 设置缩放比例，编辑中同时更新编辑视图
     *
     * @param scaleFactor 缩放大小
     */
    public void setScale(float scaleFactor) {
        // The stored value is overwritten, but while editing the next getScale reads the view's
        // value again.
        scale = scaleFactor;
        if (captionView != null) {
            captionView.setScale(scaleFactor);
        }
    }


    /**
     * 在编辑中按比例调整缩放，当前的比例从{@link #getScale()}获得
     *
     * @param scaleFactor 缩放比例
     */
    public void offSetScale(float scaleFactor) {
        // A relative change applied to the editing view only. Zero is ignored, and the field is
        // updated only when getScale next reads the view.
        if (scaleFactor != 0 && captionView != null) {
            captionView.scaleBy(scaleFactor);
        }
    }

    /**
     * Recycles each non-null SEO in the bound map, clears the map and unbinds it, then empties the
     * lite object list so getList is empty until the next apply.
     */
    public void recycle() {
        Object internalObj = getBindInternalObject();
        if (null != internalObj) {
            HashMap<Object, ArrayList<SEO>> seos = (HashMap<Object, ArrayList<SEO>>) internalObj;
            for (Map.Entry<Object, ArrayList<SEO>> entry : seos.entrySet()) {
                if (null != entry) {
                    ArrayList<SEO> values = entry.getValue();
                    for (SEO seo : values) {
                        if (null != seo) {
                            seo.recycle();
                        }
                    }
                }
            }
            seos.clear();
            bindInternalObject(null);
        }
        liteObjects.clear();
    }

    /**
     * 立即应用改动，同步视频{@link #updateCaption(VirtualVideo)}
     *
     * @throws InvalidArgumentException videoView,VirtualVideo为null
     */
    public void apply() throws InvalidArgumentException {
        apply(true);
    }

    /**
     * 保存当前设置集合
     *
     * @param isSyncVideo 是否同步视频
     * @throws InvalidArgumentException videoView,VirtualVideo为null
     */
    public void apply(boolean isSyncVideo) throws InvalidArgumentException {
        // Rendering needs the player's context, so an unbound caption throws before any state
        // changes.
        if (!(videoView != null && virtualVideo != null)) {
            throw new InvalidArgumentException("apply   invalid  player. .");
        }
        // From here on, updateLayout derives the centre from the rendered displayRect instead of
        // showRect.
        userPositioned = true;
        float w = parentSize.x + 0f;
        float h = parentSize.y + 0f;
        // Picks up the live scale while editing.
        float scaleTemp = getScale();
        // Example: center (0.5, 0.3) in a 1080x1920 parent puts both layers at pixel (540, 576).
        Point rp = new Point((int) (center.x * w), (int) (center.y * h));
        // The background is rendered first and only when at least one frame exists and its file is
        // on disk. Each buildLiteObject call overwrites displayRect, so after apply it holds the
        // text layer's bounds.
        final CaptionLiteObject bg = frames.size() >= 1 && FileUtils.isExist(frames.valueAt(0).path)
                ? buildLiteObject(rp, scaleTemp, CaptionView.RenderState.STATE_SAVE_BG, w, h) : null;
        final CaptionLiteObject text = buildLiteObject(rp, scaleTemp, CaptionView.RenderState.STATE_SAVE_TEXT, w, h);
        // Replaces the previous layers; the background, when present, takes index 0 and the text
        // layer follows.
        setLiteObjects(bg, text);
        applied = true;
        if (isSyncVideo && null != virtualVideo) {
            // Passing false renders the layers without pushing them, leaving that to a later
            // updateCaption.
            updateCaption(virtualVideo);
        }
    }

    /**
     * Builds a throwaway CaptionView from the current settings at rPoint. The render state decides
     * whether saveToFile draws the background or the text, and the view's pixel bounds become
     * displayRect.
     */
    private CaptionLiteObject buildLiteObject(Point rPoint, float scaleTemp, CaptionView.RenderState state, float w,
                                              float h) {

        CaptionView captionView = new CaptionView(videoView.getContext(), 0, getText(), getTextColor(), getFontFilePath(), styleScale,
                new Point(parentSize), new Point(rPoint),
                (int) getFontSize(), getShadowColor(), backgroundPath, frameMode, frameRect, stretch,
                keepAspect, frames, timeArrays, captionType, new PointF(center.x, center.y), stretchRect, getAlignment(),
                new Rect(pixelRect), textColorAlpha, strokeAlpha, textStrokeWidth, bold, italic, shadow);
        captionView.setRenderState(state);
        captionView.setData(frameMode, frameRect, frames, timeArrays, stretch, keepAspect, new PointF(center.x, center.y),
                stretchRect, pixelRect, styleScale);
        applyStyledText(captionView);
        captionView.setAlignment(getAlignment());
        captionView.setFillColor(getTextColor());
        captionView.setScale(scaleTemp);
        captionView.movePosition(rPoint);
        captionView.setCaptionRotation(getRotateCaption());
        Rect renderRect = new Rect(captionView.getLeft(), captionView.getTop(),
                captionView.getRight(), captionView.getBottom());
        displayRect.set(renderRect.left / w, renderRect.top / h, renderRect.right / w, renderRect.bottom / h);
        final boolean isText = state == CaptionView.RenderState.STATE_SAVE_TEXT;
        // The prefix tells text and background apart, and the identity hash plus nanoTime give
        // each render its own file name.
        String imagePath = PathUtils.getTempFileNameForSdcard((isText ? "sub_text_" : "sub_") + objectId() + "_" + System.nanoTime(), "png");
        captionView.saveToFile(imagePath);
        // The view is reset once its image is saved; only the file path and the bounds outlive it.
        captionView.reset();
        return toLiteObject(imagePath, renderRect, isText, w, h);
    }

    /**
     * Sets the size toLiteObject uses to map bounds in expanding fit mode; zero in either value
     * falls back to the player's video size.
     */
    public void setNewPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * In KEEP_ASPECTRATIO_EXPANDING mode the video fills the layout and is cropped, so
     * layout-relative bounds are mapped into the full video frame. Example: layout 1080x1080,
     * preview 1920x1080: wh 0.5625 < ph 1, so scaleY is 1080 and scaleX 1920, left is 420 and top
     * 0; a render left of 270 becomes (270+420)/1920 ≈ 0.359. Other fit modes use displayRect as
     * it is.
     */
    private CaptionLiteObject toLiteObject(String imagePath, Rect renderRect, boolean isText, float w, float h) {
        CaptionLiteObject lite = new CaptionLiteObject(null, imagePath);
        lite.setTimelineRange(getTimelineStart(), getTimelineEnd());
        RectF real = new RectF();
        if (videoView.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {//满屏
            // When no preview size was given, the player's video size is used and kept for later
            // calls.
            if (previewWidth == 0 || previewHeight == 0) {
                previewWidth = videoView.getVideoWidth();
                previewHeight = videoView.getVideoHeight();
            }
            float pwh = previewWidth / (previewHeight + 0f);
            float mwh = w / (h + 0f);
            // Equal aspect ratios mean nothing is cropped, so layout fractions already match the
            // video.
            if (pwh != mwh) {
                float scaleY;
                float scaleX;
                float wh = w / (previewWidth + 0f);
                float ph = h / (previewHeight + 0f);
                // The layout is filled across its width, so the video spans w and its height grows
                // to w / pwh; the other branch fills the height instead.
                if (wh >= ph) {//还原到原坐标系
                    scaleX = w;
                    scaleY = scaleX / pwh;
                } else {
                    scaleY = h;
                    scaleX = scaleY * pwh;
                }
                int left = (int) ((scaleX - w) / 2f);
                int top = (int) ((scaleY - h) / 2f);
                // When both offsets come out as 0 after integer truncation, the layout fractions
                // are used directly.
                if (left > 0 || top > 0) {
                    Rect rr = new Rect(renderRect.left + left, renderRect.top + top, renderRect.right + left, renderRect.bottom + top);
                    //重新换算坐标系
                    real.set(rr.left / scaleX, rr.top / scaleY, rr.right / scaleX, rr.bottom / scaleY);
                } else {
                    real.set(displayRect);
                }
            } else {
                real.set(displayRect);
            }
        } else {
            real.set(displayRect);
        }

        if (isText) {
            lite.setCaptionAnimation(textAnim);
        } else {
            lite.setCaptionAnimation(imageAnim);
        }
        lite.setShowRectangle(real);
        return lite;
    }

    /**
     * Returns the internal list itself; changes made through it change this caption's layers.
     */
    public ArrayList<CaptionLiteObject> getList() {
        return liteObjects;
    }

    /**
     * Identity hash, used only in temp file names and toString.
     */
    private int objectId() {
        return hashCode();
    }


    /**
     * The background first and the text second is the order setTextAnim and setImageAnim index
     * into.
     */
    private void setLiteObjects(CaptionLiteObject bg, CaptionLiteObject text) {
        liteObjects.clear();
        if (null != bg) {
            liteObjects.add(bg);
        }
        if (null != text) {
            liteObjects.add(text);
        }
    }

    /**
     * Each lite object is replaced by whatever its moveToDraft returns for the new root.
     */
    public void moveToDraft(String newRoot) {
        final int size = liteObjects.size();
        for (int i = 0; i < size; i++) {
            liteObjects.set(i, liteObjects.get(i).moveToDraft(newRoot));
        }
    }

    /**
     * Returns 0 when no player or word layout is present; updateLayout and setCenter then produce
     * zero pixel values.
     */
    private int getLayoutWidth() {
        int width = 0;
        if (videoView != null) {
            FrameLayout wordLayout = videoView.getWordLayout();
            if (null != wordLayout) {
                width = wordLayout.getWidth();
            }
        }
        return width;
    }

    private int getLayoutHeight() {
        int height = 0;
        if (videoView != null) {
            FrameLayout wordLayout = videoView.getWordLayout();
            if (null != wordLayout) {
                height = wordLayout.getHeight();
            }
        }
        return height;
    }

    /**
     * 设置字幕的出现时间。
     *
     * @param timelineStart 开始时间
     * @param timelineEnd   结束时间
     */
    public void setTimelineRange(float timelineStart, float timelineEnd) {
        // Does nothing when the range is unchanged; otherwise it updates each layer's range and
        // then pushes, which has an effect only when applied and not playing.
        if (this.timelineStart != timelineStart || this.timelineEnd != timelineEnd) {
            this.timelineStart = timelineStart;
            this.timelineEnd = timelineEnd;
            if (null != liteObjects) {
                int count = liteObjects.size();
                for (int i = 0; i < count; i++) {
                    liteObjects.get(i).setTimelineRange(this.timelineStart, this.timelineEnd);
                }
                updateCaption(virtualVideo);
            }
        }
    }

    /**
     * 开始时间
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 结束时间
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 设置内容
     *
     * @param text 内容，null时为空字符串
     */
    public void setText(String text) {
        // Clearing styledText makes later renders use this plain value.
        styledText = null;
        this.text = text == null ? "" : text;
        if (captionView != null) {
            captionView.setText(this.text);
        }
    }

    /**
     * 设置带样式的内容
     *
     * @param text 内容，null时为空字符串
     */
    public void setText(CharSequence text) {
        // A null value clears both forms, with text becoming "".
        styledText = text;
        if (text != null) {
            this.text = text.toString();
        } else {
            this.text = "";
        }
        if (captionView != null) {
            captionView.setText(text);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * TEXT_ALIGNMENT_LEFT 居左<br>
     * TEXT_ALIGNMENT_CENTER 居中<br>
     * TEXT_ALIGNMENT_RIGHT 居右<br>
     * 默认为居中{@link #TEXT_ALIGNMENT_CENTER}<br>
     *
     * @param textAlignment 对齐方式
     */
    public void setTextAlignment(int textAlignment) {
        // Example: 5 is clamped to 2 (right) and -1 to 0 (left).
        this.textAlignment = Math.max(0, Math.min(2, textAlignment));
        if (captionView != null) {
            captionView.setAlignment(getAlignment());
        }
    }

    /**
     * ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph direction, so in right-to-left text the
     * left and right settings swap sides.
     */
    private Layout.Alignment getAlignment() {
        Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_CENTER;
        if (textAlignment == TEXT_ALIGNMENT_LEFT) {
            layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (textAlignment == TEXT_ALIGNMENT_RIGHT) {
            layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return layoutAlignment;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        if (captionView != null) {
            captionView.setShadow(this.shadow);
        }
    }

    public boolean getShadow() {
        return shadow;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        if (captionView != null) {
            captionView.setBold(this.bold);
        }
    }

    public boolean getBold() {
        return bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        if (captionView != null) {
            captionView.setItalic(this.italic);
        }
    }

    public boolean getItalic() {
        return italic;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (captionView != null) {
            captionView.setFillColor(textColor);
        }
    }

    public void setTextColorAlpha(int textColorAlpha) {
        this.textColorAlpha = textColorAlpha;
        if (captionView != null) {
            captionView.setFillAlpha(textColorAlpha);
        }
    }

    public void setTextStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
        if (captionView != null) {
            captionView.setStrokeAlpha(strokeAlpha);
        }
    }

    public void setTextStrokeWidth(float textStrokeWidth) {
        this.textStrokeWidth = textStrokeWidth;
        if (captionView != null) {
            captionView.setStrokeWidth(textStrokeWidth);
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextColorAlpha() {
        return textColorAlpha;
    }

    public int getTextStrokeAlpha() {
        return strokeAlpha;
    }

    public float getTextStrokeWidth() {
        return textStrokeWidth;
    }


    /**
     * Stored as the shadow colour but applied to the editing view as its stroke colour.
     */
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        if (captionView != null) {
            captionView.setStrokeColor(shadowColor);
        }
    }

    public int getShadowColor() {
        return shadowColor;
    }

    /**
     * 设置字幕的字体样式。
     *
     * @param fontFilePath 字体文件路径
     */
    public void setFontByFilePath(String fontFilePath) {
        // Only the path is stored; the editing view loads the font itself.
        this.fontFilePath = fontFilePath;
        if (captionView != null) {
            captionView.setFont(this.fontFilePath);
        }
    }

    /**
     * 更新样式的缩放比例
     *
     * @param stylestScale 样式缩放比例
     */
    public void updateStyleDisf(float stylestScale) {
        // Only stores the value; an editing view picks it up at the next setFrameArray or when
        // editing is entered again.
        this.styleScale = stylestScale;
    }

    /**
     * Forwards the current styleScale, which the full overload also writes into scale.
     */
    @Deprecated
    public void setFrameArray(int frameMode, RectF showRectF, RectF displayRectF, SparseArray<FrameInfo> frames,
                       ArrayList<TimeArray> timeArrays, boolean stretch, RectF stretchRect, boolean keepAspect)
            throws InvalidArgumentException {
        setFrameArray(frameMode, showRectF, displayRectF, frames, timeArrays, stretch, stretchRect, keepAspect, styleScale);
    }


    /**
     * 以单张图片设置字幕的背景帧
     *
     * @param  showRectF 显示区域的rect
     * @param path 背景图片路径
     * @param stretch 是否需要拉伸
     * @param stretchRect 拉伸区域
     * @param keepAspect 拉伸的时候图片是否保持比例
     */
    public void setFrameArray(int frameMode, RectF showRectF, RectF frameRect, String path, boolean stretch, RectF stretchRect,
                       boolean keepAspect, float stylescale) throws InvalidArgumentException {
        // A single image becomes frame 0; the null time list clears the stored time entries.
        SparseArray<FrameInfo> frameInfos = new SparseArray<FrameInfo>();
        frameInfos.put(0, new FrameInfo(0, path));
        setFrameArray(frameMode, showRectF, frameRect, frameInfos, null, stretch, stretchRect, keepAspect, stylescale);
    }

    /**
     * Validates and then replaces all frame settings. Null or empty rectangles or frames throw, as
     * does a missing or empty stretch area when stretching; scale is reset to stylescale.
     */
    public void setFrameArray(int frameMode, RectF showRectF, RectF frameRect, SparseArray<FrameInfo> frames,
                       ArrayList<TimeArray> timeArrays, boolean stretch, RectF stretchRect, boolean keepAspect, float stylescale)
            throws InvalidArgumentException {
        if (null == showRectF || null == frameRect || null == frames) {
            throw new InvalidArgumentException("setFrameArray 参数不能为null");
        }
        if (showRectF.isEmpty() || frameRect.isEmpty() || frames.size() == 0) {
            throw new InvalidArgumentException("setFrameArray 参数异常");
        }
        if (stretch) {//拉伸
            if (stretchRect == null || stretchRect.isEmpty()) {
                throw new InvalidArgumentException("setFrameArray 拉伸区域异常");
            }
        }

        this.frameStart = 0;
        this.scale = stylescale;
        updateStyleDisf(stylescale);
        this.showRect = new RectF(showRectF);
        this.frameMode = frameMode;
        this.frameRect = new RectF(frameRect);
        this.stretchRect = new RectF(stretchRect);
        if (this.frames == null) {
            this.frames = new SparseArray<FrameInfo>();
        } else {
            this.frames.clear();
        }
        // Entries are stored under keys 0..n-1 in iteration order, whatever keys the caller used.
        if (frames != null) {
            int count = frames.size();
            for (int i = 0; i < count; i++) {
                this.frames.append(i, frames.valueAt(i));
            }
        }
        // The first frame's path becomes the background path passed to CaptionView.
        if (this.frames.size() > 0) {
            this.backgroundPath = this.frames.valueAt(0).path;
        }
        if (this.timeArrays == null) {
            this.timeArrays = new ArrayList<TimeArray>();
        } else {
            this.timeArrays.clear();
        }
        if (null != timeArrays) {
            final int size = timeArrays.size();
            for (int i = 0; i < size; i++) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }
        this.stretch = stretch;
        this.keepAspect = keepAspect;
        // displayRect is first taken from the editing view, so a user-positioned caption keeps its
        // place when updateLayout recomputes the centre.
        syncDisplayRect();
        updateLayout();
        // While editing, the view gets the new frame data and is moved to the recomputed centre in
        // pixels.
        if (captionView != null) {
            captionView.setData(this.frameMode, this.frameRect, this.frames, this.timeArrays, this.stretch, this.keepAspect,
                    new PointF(center.x, center.y), this.stretchRect, pixelRect, stylescale);
            centerPoint = new Point((int) (parentSize.x * center.x), (int) (parentSize.y * center.y));
            captionView.movePosition(new Point(centerPoint));
        }
    }


    /**
     * Stored as a copy; pixelRect and the centre change only at the next updateLayout, run by
     * editCaptionMode or setFrameArray.
     */
    public void setShowRectF(RectF showRect) {
        this.showRect = new RectF(showRect);
    }


    /**
     * Uses the word layout's size, not parentSize. Example: showRect (0.3, 0.3, 0.6, 0.7) on
     * 1080x1920 gives pixelRect (324, 576, 648, 1344), and when not user-positioned the centre is
     * (0.45, 0.5). Without a player nothing changes.
     */
    private void updateLayout() {
        if (videoView != null) {
            int parentWidth = getLayoutWidth();
            int parentHeight = getLayoutHeight();
            float w = parentWidth + 0f;
            float h = parentHeight + 0f;
            pixelRect = new Rect(
                    (int) (showRect.left * w),
                    (int) (showRect.top * h),
                    (int) (showRect.right * w),
                    (int) (showRect.bottom * h));
            if (userPositioned) {
                center = new PointF(displayRect.centerX(), displayRect.centerY());
            } else {
                center = new PointF(showRect.centerX(), showRect.centerY());
            }
        }
    }

    /**
     * 设置旋转的角度
     *
     * @param rotate 角度
     */
    public void rotateCaption(float rotate) {
        // Stored in degrees as given and applied to the editing view right away.
        rotation = rotate;
        if (captionView != null) {
            captionView.setCaptionRotation(rotation);
        }
    }

    /**
     * 设置字幕的中心坐标点。
     *
     * @param center 中心坐标点。范围从0到1，例如，中心点坐标为（0.5,0.5）
     */
    public void setCenter(PointF center) {
        // Null is ignored. The fraction is stored even when the pixel point does not change; the
        // view is moved and userPositioned set only while editing and when the point changes.
        // Example: (0.5, 0.5) on a 1080x1920 layout gives (540, 960).
        if (center != null) {
            int newCenterX = (int) (center.x * getLayoutWidth());
            int newCenterY = (int) (center.y * getLayoutHeight());
            this.center.set(center);
            if (!centerPoint.equals(newCenterX, newCenterY)) {
                centerPoint.set(newCenterX, newCenterY);
                if (captionView != null) {
                    userPositioned = true;
                    captionView.movePosition(new Point(centerPoint));
                }
            }
        }
    }


    /**
     * 按父容器宽高的比例偏移中心点，只在编辑中有效
     *
     * @param x x_offset
     * @param y y_offset
     */
    public void offSetCenter(float x, float y) {
        // Offsets are fractions of parentSize, so x = 0.1 on a 1080-wide parent moves the view 108
        // px. center is updated only when quitEditCaptionMode reads the view's bounds.
        if (0 != x || 0 != y) {
            if (captionView != null) {
                userPositioned = true;
                captionView.offsetPosition((int) (parentSize.x * x), (int) (parentSize.y * y));
            }

        }
    }

    /**
     * 已应用且播放器未播放时，把字幕同步到虚拟视频
     *
     * @param virtualVideo 虚拟视频对象
     */
    public void updateCaption(VirtualVideo virtualVideo) {
        // The video is stored even when nothing is pushed; pushing needs an applied caption, a
        // bound player and a player that is not playing.
        this.virtualVideo = virtualVideo;
        if (applied && null != virtualVideo && null != videoView && !videoView.isPlaying()) {
            virtualVideo.updateCaption(videoView, this);
        }
    }

    /**
     * Styled text wins when present. setText(String) clears styledText, so the plain value is
     * used after it.
     */
    private void applyStyledText(CaptionView captionView) {
        if (captionView == null) {
            return;
        }
        if (styledText != null) {
            captionView.setText(styledText);
        } else {
            captionView.setText(getText());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor read for read. styledText, tag,
     * internalObject, the preview size and the player binding are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.timelineStart);
        dest.writeFloat(this.timelineEnd);
        dest.writeParcelable(this.textAnim, flags);
        dest.writeParcelable(this.imageAnim, flags);
        // A null type is written as -1, which the reader maps back to null.
        dest.writeInt(this.captionType == null ? -1 : this.captionType.ordinal());
        dest.writeParcelable(this.parentSize, flags);
        dest.writeParcelable(this.displayRect, flags);
        dest.writeFloat(this.scale);
        dest.writeParcelable(this.showRect, flags);
        dest.writeParcelable(this.pixelRect, flags);
        dest.writeTypedList(this.liteObjects);
        dest.writeString(this.text);
        dest.writeInt(this.textAlignment);
        dest.writeByte(this.shadow ? (byte) 1 : (byte) 0);
        dest.writeByte(this.bold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.italic ? (byte) 1 : (byte) 0);
        dest.writeInt(this.textColor);
        dest.writeInt(this.textColorAlpha);
        dest.writeInt(this.strokeAlpha);
        dest.writeFloat(this.textStrokeWidth);
        dest.writeInt(this.shadowColor);
        dest.writeFloat(this.fontSize);
        dest.writeString(this.fontFilePath);
        dest.writeParcelable(this.frameRect, flags);
        // Frames are written with writeSparseArray, so each FrameInfo must be a type a Parcel can
        // write.
        dest.writeSparseArray((SparseArray) this.frames);
        dest.writeList(this.timeArrays);
        dest.writeInt(this.frameMode);
        dest.writeByte((byte) (this.stretch ? 1 : 0));
        dest.writeByte(this.keepAspect ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.center, flags);
        dest.writeParcelable(this.clipRect, flags);
        dest.writeInt(this.legacyMode);
        dest.writeParcelable(this.anchorRect, flags);
        dest.writeParcelable(this.stretchRect, flags);
        dest.writeString(this.backgroundPath);
        dest.writeInt(this.frameStart);
        dest.writeFloat(this.legacyScale);
        dest.writeFloat(this.rotation);
        dest.writeParcelable(this.centerPoint, flags);
        dest.writeByte((byte) (this.applied ? 1 : 0));
        dest.writeByte(this.userPositioned ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.styleScale);
    }

    /**
     * Android looks up this field to rebuild captions from a Parcel.
     */
    public static final Creator<CaptionObject> CREATOR = new ParcelCreator();

    static class ParcelCreator implements Creator<CaptionObject> {

        @Override
        public CaptionObject createFromParcel(Parcel source) {
            return new CaptionObject(source);
        }

        @Override
        public CaptionObject[] newArray(int size) {
            return new CaptionObject[size];
        }

    }

    /**
     * Does not chain to the default constructor, so every field comes from the parcel or a field
     * initializer; styledText stays null and no player is bound, so apply and editCaptionMode
     * throw until setVirtualVideo runs.
     */
    protected CaptionObject(Parcel in) {
        this.timelineStart = in.readFloat();
        this.timelineEnd = in.readFloat();
        this.textAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        this.imageAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        int tmpCaptionType = in.readInt();
        // Turns the -1 sentinel back into null and any other value into the enum constant with
        // that ordinal.
        this.captionType = tmpCaptionType == -1 ? null : CaptionType.values()[tmpCaptionType];
        this.parentSize = in.readParcelable(Point.class.getClassLoader());
        this.displayRect = in.readParcelable(RectF.class.getClassLoader());
        this.scale = in.readFloat();
        this.showRect = in.readParcelable(RectF.class.getClassLoader());
        this.pixelRect = in.readParcelable(Rect.class.getClassLoader());
        this.liteObjects = in.createTypedArrayList(CaptionLiteObject.CREATOR);
        this.text = in.readString();
        this.textAlignment = in.readInt();
        this.shadow = in.readByte() != 0;
        this.bold = in.readByte() != 0;
        this.italic = in.readByte() != 0;
        this.textColor = in.readInt();
        this.textColorAlpha = in.readInt();
        this.strokeAlpha = in.readInt();
        this.textStrokeWidth = in.readFloat();
        this.shadowColor = in.readInt();
        this.fontSize = in.readFloat();
        this.fontFilePath = in.readString();
        this.frameRect = in.readParcelable(RectF.class.getClassLoader());
        this.frames = in.readSparseArray(FrameInfo.class.getClassLoader());
        this.timeArrays = new ArrayList<TimeArray>();
        // readList adds into the list it is given, so an empty list is created first.
        in.readList(this.timeArrays, TimeArray.class.getClassLoader());
        this.frameMode = in.readInt();
        this.stretch = in.readByte() != 0;
        this.keepAspect = in.readByte() != 0;
        this.center = in.readParcelable(PointF.class.getClassLoader());
        this.clipRect = in.readParcelable(Rect.class.getClassLoader());
        this.legacyMode = in.readInt();
        this.anchorRect = in.readParcelable(Rect.class.getClassLoader());
        this.stretchRect = in.readParcelable(RectF.class.getClassLoader());
        this.backgroundPath = in.readString();
        this.frameStart = in.readInt();
        this.legacyScale = in.readFloat();
        this.rotation = in.readFloat();
        this.centerPoint = in.readParcelable(Point.class.getClassLoader());
        this.applied = in.readByte() != 0;
        this.userPositioned = in.readByte() != 0;
        this.styleScale = in.readFloat();
    }
}
