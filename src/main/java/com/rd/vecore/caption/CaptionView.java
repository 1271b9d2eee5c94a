/*
 * A custom Android view that shows a caption: a background picture, either a still image or a
 * timed frame sequence, with text drawn over it, placed, scaled and rotated inside a container.
 * The constructor stores the style values and then calls setData, loadPicture, applyFont, the
 * position and rotation setters and setText, in that order. onDraw goes through drawContent, which
 * copies mOriginalBitmap into a temporary bitmap, draws it with the transform matrix that
 * applyTransform and computeCorners produced, and then draws the text block. In autoLayout mode,
 * layoutText rebuilds the background to fit the text and draws the text into it, so drawContent
 * does not draw the text again. For special captions, setData starts a loop on the main-thread
 * handler: each MSG_FRAME message loads one frame and schedules FrameTicker, and FrameTicker posts
 * the next MSG_FRAME until no frame is found, a public setData call is made, or reset runs.
 */
package com.rd.vecore.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.vecore.RdVECore;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.caption.FrameInfo;
import com.rd.vecore.models.caption.TimeArray;
import com.rd.vecore.utils.aefragment.CaptionUtils;
import com.rd.vecore.utils.aefragment.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

public class CaptionView extends View {

    /** 描边色 */
    private int               strokeColor;
    /** 填充色alpha 0~255 */
    private int               fillAlpha         = 255;
    /** 描边色alpha 0~255 */
    private int               strokeAlpha       = 255;

    /**
     * Total play length used only by three-part time arrays: the loop part ends at timestamp minus
     * the tail's duration.
     */
    public int                timestamp         = 1000;

    public enum RenderState {
        STATE_PREVIEW, STATE_SAVE_BG, STATE_SAVE_TEXT
    }

    private boolean           bold              = false;

    private boolean           italic            = false;

    /**
     * 底框单帧间隔 读取第一帧和第二帧的时间戳
     */
    public int                timespaceInFrame  = 0;

    private boolean           shadow            = false;

    /**
     * Message code whose obj is the file path of the frame to load and show.
     */
    private final int         MSG_FRAME         = 0x7d;

    /**
     * Colour drawShadow sets on the paint for the shadow pass.
     */
    private final int         SHADOW_COLOR      = Integer.MIN_VALUE;

    /**
     * Frames of the background sequence; setData re-keys them as 0..n-1 in their source order, so
     * valueAt(0) is the first frame.
     */
    public SparseArray<FrameInfo> frameInfos = new SparseArray<FrameInfo>();

    /**
     * Fractions of the background width and height that mark the text area; drawContent turns them
     * into pixel edges, and getCropRect reads right and bottom as insets from the far edges.
     */
    private RectF             cropFraction      = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
    /** contentView相对于预览主屏bitmap的缩放 */
    private float             zoom              = 1.0f;

    /**
     * Bound to the main looper so that frame loading, layout and invalidate run on the UI thread
     * even when a message is posted from another thread.
     */
    public Handler           handler           = new Handler(Looper.getMainLooper()) {
                                                   @Override
                                                   public void handleMessage(Message msg) {

                                                       switch (msg.what) {

                                                           case MSG_FRAME:
                                                               // Loads the frame and invalidates the view before
                                                               // the next tick is scheduled.
                                                               setPicture((String) msg.obj, true);
                                                               // Drops any pending tick so that only one ticker
                                                               // chain runs, even when MSG_FRAME arrives from both
                                                               // setData and the ticker.
                                                               handler.removeCallbacks(frameTicker);
                                                               isRunning = true;
                                                               // The delay is the interval between the first two
                                                               // frames, which setData derives; a zero interval
                                                               // makes the ticks run back to back.
                                                               handler.postDelayed(frameTicker, timespaceInFrame);
                                                               break;

                                                       }
                                                   }
                                               };

    /**
     * Set to true when the frame loop starts; reset and the public setData overload set it back to
     * false, but FrameTicker itself does not check it.
     */
    public boolean            isRunning         = false;

    /** 字幕画面ticker */
    public Runnable            frameTicker       = new FrameTicker();

    /**
     * Moves the clock forward by one frame interval, maps the time into the time arrays, and posts
     * the matching frame. The handler then schedules the next run, so the loop goes on as long as
     * a frame is found.
     */
    class FrameTicker implements Runnable {

        @Override
        public void run() {

            // Guards against a second copy of this ticker still being queued on the handler.
            handler.removeCallbacks(this);
            currentTime += timespaceInFrame;
            if (timeArrays != null) {

                // map the elapsed time onto the looping part of the time arrays
                int ntime = currentTime;
                int size = timeArrays.size();
                // Strips the head and whole loop lengths until at most one loop remains, then adds
                // the head back. Example: head 500, loop 1000, ntime 2700 gives n = 2, so ntime =
                // 2700 - 500 - 2000 + 500 = 700. A result that reaches totalDuration is wrapped by
                // the modulo below.
                if (size == 2) {
                    int headDuration = timeArrays.get(0).getDuration();
                    if (ntime > headDuration) {
                        int loopDuration = timeArrays.get(1).getDuration();
                        int n = 0;
                        while (ntime - headDuration - loopDuration * n > loopDuration) {
                            n++;
                        }
                        ntime = ntime - headDuration - loopDuration * n + headDuration;
                        if (ntime >= totalDuration) {
                            ntime %= totalDuration;
                        }
                    }
                } else if (size == 3) {
                    // Three arrays mean head, loop and tail. Example: head 500, loop 1000, tail
                    // begin 1500 and duration 500, timestamp 4000, so loopEnd is 3500. ntime 2700
                    // gives elapsed 2200, n = 2, ntime = 700. ntime 3700 is past loopEnd and maps
                    // to 3700 - 3500 + 1500 = 1700.
                    int headDuration = timeArrays.get(0).getDuration();
                    TimeArray tail = timeArrays.get(2);
                    if (ntime > headDuration) {
                        int loopEnd = timestamp - tail.getDuration();
                        if (ntime <= loopEnd) {
                            int loopDuration = timeArrays.get(1).getDuration();
                            int elapsed = ntime - headDuration;
                            int n = 0;
                            while (elapsed - loopDuration * n > loopDuration) {
                                n++;
                            }
                            ntime = elapsed - loopDuration * n + headDuration;
                        } else {
                            ntime = ntime - loopEnd + tail.getBegin();
                        }
                    }
                } else if (totalDuration > 0 && ntime > totalDuration) {
                    // Any other count loops the whole sequence. n starts at 1 because ntime is
                    // already past the end. Example: totalDuration 1000 and ntime 2300 give n = 2
                    // and ntime 300; an exact 2000 gives 1000, so the result stays in (0,
                    // totalDuration].
                    int n = 1;
                    while (ntime - totalDuration * n > totalDuration) {
                        n++;
                    }
                    ntime = ntime - totalDuration * n;
                }

                // Looks up the frame for the mapped time; when it returns null nothing is posted,
                // and the animation stops there.
                FrameInfo frame = TransitionUtils.findFrame(ntime, frameInfos, timeArrays, true, 0);

                if (frame != null) {

                    // Discards a frame message that is still queued, so that only the newest frame
                    // gets decoded.
                    handler.removeMessages(MSG_FRAME);

                    handler.obtainMessage(MSG_FRAME, frame.path).sendToTarget();
                }
            }

        }

    }

    private String            TAG               = "SinglePointRotate";

    /**
     * Passed to layoutText by setText as its invalidate flag; the constructor holds it false for
     * the first setText so that the first layout skips the bounds clamping.
     */
    private boolean           positionAdjust;

    /**
     * When true, the next layoutText places the view from anchor and then clears the flag.
     */
    private boolean           positionPending;

    /**
     * The corner fields hold the rotated corners of the content in view-local pixels, as
     * computeCorners writes them; getCorners shifts them into parent coordinates.
     */
    private Point             bottomLeft;

    private Point             topRight;

    private Point             topLeft;

    private Point             bottomRight;

    private Point             center;

    /**
     * Pixel insets that loadPicture computes from paddingFraction and the background size; right
     * and bottom are distances from the far edges. layoutText passes it to createTextBitmap.
     */
    private Rect              paddingRect       = new Rect(1, 1, 2, 2);

    private RectF             paddingFraction    = new RectF(0.1f, 0.1f, 0.99f, 0.99f);

    private TextPaint         textPaint=new TextPaint();

    private Layout.Alignment  alignment=Layout.Alignment.ALIGN_CENTER;

    private CaptionObject.CaptionType captionType;

    /**
     * In layoutText, a text area taller than this many pixels gets the excess split between top
     * and bottom padding.
     */
    private final int         BOTTOM_HEIGHT    = 40;

    private String            fontPath          = null;

    private RenderState       renderState       = RenderState.STATE_PREVIEW;

    /**
     * Horizontal skew given to setTextSkewX by every text pass when italic is on.
     */
    private final float       ITALIC_SKEW       = -0.3f;

    /**
     * Kept apart from mOriginalBitmap, which layoutText replaces; getCropRect and layoutText size
     * the text area from this bitmap, so it must be loaded before either runs.
     */
    private Bitmap            baseBitmap;              // 原始的文字Bitmap

    /**
     * Lets loadPicture skip decoding when the same non-empty path is requested again.
     */
    private String            currentPicPath;

    public boolean            unbounded         = false;

    /**
     * Picture mode: layoutText builds the background around the text, and the scale is drawn into
     * the bitmap instead of into the matrix.
     */
    public boolean            autoLayout        = false;

    /**
     * End time of the last time array, or 0 when there are none; setData sets it.
     */
    public int                totalDuration     = 1000;

    public int                currentTime       = 0;

    public ArrayList<TimeArray> timeArrays = new ArrayList<TimeArray>();

    private boolean           highlight         = false;

    /** 相对于play view 的anchor */
    private PointF            anchor            = null;

    /**
     * Order matters here: captionType must be set before setData, which branches on it. setData
     * fills paddingFraction and the base size that loadPicture and refreshTransform need. The
     * picture is loaded before the transform is computed. Padding is zero, so the view's bounds
     * equal the rotated content box.
     */
    public CaptionView(Context context, float captionRotation, String text, int textColor, String fontPath, final float scale, Point containerSize,
                       Point position, int textSize, int pd_color, String pic_path, int offset, RectF cropFraction, boolean autoLayout, boolean unbounded,final SparseArray<FrameInfo> frameInfoList,
                       final ArrayList<TimeArray> timeArrays, CaptionObject.CaptionType captionType, PointF anchor, RectF paddingFraction, Layout.Alignment alignment, Rect baseBitmapSize, int textAlpha, int pdAlpha, float pw, boolean isbold, boolean isItalic, boolean isShadow) {
        super(context);

        this.autoLayout = autoLayout;

        this.unbounded = unbounded;

        this.alignment = alignment;

        this.captionType = captionType;

        this.strokeColor = pd_color;

        this.containerSize = containerSize;

        this.scale = scale;

        fillColor = textColor;

        this.fillAlpha = textAlpha;

        this.strokeAlpha = pdAlpha;

        this.strokeWidth = pw;

        this.bold = isbold;

        this.italic = isItalic;

        this.shadow = isShadow;

        textPaint.setTextSize(textSize);

        textPaint.setAntiAlias(true);

        mPaint.setAntiAlias(true);

        this.paddingX = 0;

        this.paddingY = 0;

        // isSpecial is true here, so a running frame loop is not stopped; scale is also passed on
        // as the zoom that layoutText divides the line width by.
        setData(true, offset, cropFraction, frameInfoList, timeArrays, autoLayout, unbounded, anchor, paddingFraction, baseBitmapSize, scale);

        // Loads pic_path, replacing the first frame that setData may just have loaded if the path
        // differs.
        loadPicture(pic_path);

        // No relayout yet, because no text has been set at this point.
        applyFont(fontPath, false);

        setPosition(position);

        refreshTransform();

        setCaptionRotation(captionRotation);

        positionAdjust = false;

        setText(text);

        positionAdjust = true;

    }

    /**
     * 获取字幕view的四个角坐标
     * @return
     */
    public List<PointF> getCorners() {
        // The same list instance is cleared and refilled on each call, so a list returned earlier
        // changes too. The order is top-left, bottom-left, bottom-right, top-right.
        corners.clear();

        // The corners are local to the view; adding originX and originY gives container
        // coordinates.
        PointF topLeftF = new PointF(topLeft);
        topLeftF.offset(originX, originY);

        PointF bottomLeftF = new PointF(bottomLeft);
        bottomLeftF.offset(originX, originY);

        PointF bottomRightF = new PointF(bottomRight);
        bottomRightF.offset(originX, originY);

        PointF topRightF = new PointF(topRight);
        topRightF.offset(originX, originY);

        corners.add(topLeftF);
        corners.add(bottomLeftF);
        corners.add(bottomRightF);
        corners.add(topRightF);

        return corners;
    }

    private Paint        mPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CharSequence text    = "添加字幕";

    private Point              position = new Point(0, 0);

    private Point              containerSize;

    /**
     * Last gravity point for which drawText fitted the text; setText resets it to (0,0) to force a
     * new fit.
     */
    private Point              lastPoint = new Point();

    /**
     * STATE_SAVE_BG turns off the text passes in drawTextBlock and drawToBitmap; the state is also
     * passed to createTextBitmap.
     */
    public void setRenderState(RenderState state) {
        renderState = state;
    }

    /**
     * setPosition
     * 
     * @param pos
     *            (a new object)
     */
    public void setPosition(Point pos) {
        // Keeps the caller's Point itself, not a copy; updateLayout later writes the clamped
        // centre back into it.
        if (!pos.equals(position.x, position.y)) {
            position = pos;
        }
    }

    /**
     * Changes the current Point in place; refresh then re-lays out, which may clamp it.
     */
    public void offsetPosition(int x, int y) {
        position.offset(x, y);
        refresh(true);
    }

    /**
     * Always replaces the Point, unlike setPosition, and re-lays out at once.
     */
    public void movePosition(Point pos) {
        position = pos;
        refresh(true);
    }

    public void setAlignment(Layout.Alignment align) {
        // In autoLayout the text is part of the rebuilt background, so every style setter below
        // has to relayout before invalidating.
        alignment = align;
        if (autoLayout) {
            relayout();
        }
        invalidate();
    }

    public void setShadow(boolean isNeedShadow) {
        shadow = isNeedShadow;
        if(autoLayout) {
        	relayout();
        }
        invalidate();
    }
    
    public void setItalic(boolean isNeedItalic){
    	italic = isNeedItalic;
    	if(autoLayout) {
        	relayout();
        }
    	invalidate();
    }

    public void setBold(boolean isNeedBold){
    	bold = isNeedBold;
    	if(autoLayout) {
        	relayout();
        }
    	invalidate();    	
    }

    private float             captionRotation;

    /**
     * Only stores the angle; callers must run refreshTransform for the matrix and bounds to follow
     * it.
     */
    private void updateRotation(float rotation) {
        if (captionRotation != rotation) {
            captionRotation = rotation;
        }
    }

    public void setCaptionRotation(float rotation) {
        updateRotation(rotation);
        refreshTransform();
        invalidate();
    }

    /**
     * In picture mode, layoutText has already drawn the scale into the bitmap, so the matrix uses
     * 1 to avoid scaling twice.
     */
    private void refreshTransform() {
        applyTransform(mOriginalBitmap, position, captionRotation, isPictureMode() ? 1f : scale);
    }

    // 保存偏移值
    private int offsetX;

    private int offsetY;

    /**
     * Content size plus padding on both sides, set by updateLayout and used for layout().
     */
    private int paddedWidth;

    private int paddedHeight;

    private int paddingX;

    private int paddingY;

    // xy坐标
    private int                  originX;

    private int                  originY;

    /**
     * Width and height of the axis-aligned box around the rotated content, as measured by
     * computeCorners.
     */
    private int                  contentWidth;

    private int                  contentHeight;

    // 原始bitmap
    private Bitmap               mOriginalBitmap;

    // 变换矩阵
    private Matrix               transform;

    // 角坐标
    private ArrayList<PointF>    corners   = new ArrayList<PointF>();

    // 记录缩放的比例
    private float                scale     = 1.0f;

    private boolean isPictureMode() {
        return autoLayout;
    }

    /**
     * Replaces the frame list, time arrays and geometry values, then either starts the frame loop
     * (special captions) or shows the first frame. isSpecial true means a running loop is left
     * alone and the view is not reset to frame 0 first.
     */
    public void setData(final boolean isSpecial , int offsetTime, RectF cropFraction, SparseArray<FrameInfo> frameInfos, ArrayList<TimeArray> timeArrays, boolean autoLayout, boolean unbounded, PointF anchor, RectF paddingFraction,
                        Rect baseBitmapSize, float zoom) {

        this.zoom = zoom;

        this.autoLayout = autoLayout;

        this.unbounded = unbounded;

        this.startOffset = offsetTime;

        this.anchor = anchor;

        this.cropFraction = cropFraction;

        // A copy, so changes to the caller's RectF do not move the padding; cropFraction, by
        // contrast, is kept by reference.
        this.paddingFraction = new RectF(paddingFraction);

        mBaseBitmapWidth = baseBitmapSize.width();

        mBaseBitmapHeight = baseBitmapSize.height();

        if (this.frameInfos == null) {
            this.frameInfos = new SparseArray<FrameInfo>();
        } else {
            this.frameInfos.clear();
        }

        if (frameInfos != null) {
            int len = frameInfos.size();
            // valueAt walks the keys in ascending order, and append re-keys the frames from 0, so
            // the gaps in the source keys disappear.
            for (int i = 0; i < len; ++i)
                this.frameInfos.append(i, frameInfos.valueAt(i));
        }

        if (this.timeArrays == null) {
            this.timeArrays = new ArrayList<TimeArray>();
        } else {
            this.timeArrays.clear();
        }

        if (timeArrays != null) {
            int len = timeArrays.size();
            for (int i = 0; i < len; ++i) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }

        // For example, arrays ending at 500, 1500 and 2000 give totalDuration 2000.
        if (timeArrays != null && timeArrays.size() > 0) {
            totalDuration = timeArrays.get(timeArrays.size() - 1).getEnd();
        } else {
            totalDuration = 0;
        }

        // The public overload stops any running loop and clears queued frames, after showing frame
        // 0.
        if (!isSpecial) {
            if (this.frameInfos != null && this.frameInfos.size() > 0) {
                setPicture(this.frameInfos.valueAt(0).path, true);
            }

            isRunning = false;

            handler.removeCallbacks(frameTicker);
            handler.removeMessages(MSG_FRAME);
        }

        // 重新开始
        currentTime = 0;

        // Special captions refresh the layout and restart the frame loop from the first frame.
        if (captionType == CaptionObject.CaptionType.special) {

            refresh(true);

            try{
            // The interval is the time difference between the first two frames; if reading the
            // second frame throws, 100 ms is used instead.
            timespaceInFrame = this.frameInfos.valueAt(1).time - this.frameInfos.valueAt(0).time;
            } catch (Exception e) {
                e.printStackTrace();
                timespaceInFrame = 100;
            }

            handler.obtainMessage(MSG_FRAME, this.frameInfos.valueAt(0).path).sendToTarget();
        } else {
            // In autoLayout only the bitmap is loaded, because the next layoutText builds the view
            // from it; otherwise setPicture also refreshes and redraws.
            if (this.frameInfos.size() > 0) {
                if (autoLayout) {
                    loadPicture(this.frameInfos.valueAt(0).path);
                } else {
                    setPicture(this.frameInfos.valueAt(0).path, true);
                }
            }
        }
    }

    /**
     * Public overload that resets to the first frame and stops the animation loop.
     */
    public void setData(int offsetTime, RectF cropFraction, SparseArray<FrameInfo> frameInfos, ArrayList<TimeArray> timeArrays, boolean autoLayout, boolean unbounded, PointF anchor, RectF paddingFraction,
                        Rect baseBitmapSize, float zoom) {

        setData(false, offsetTime, cropFraction, frameInfos, timeArrays, autoLayout, unbounded, anchor, paddingFraction, baseBitmapSize, zoom);

    }

    /**
     * Temporary content bitmaps from the last draw; they are kept until recycleBitmaps runs at the
     * start of the next draw.
     */
    private List<Bitmap>         drawBitmaps       = new ArrayList<Bitmap>();

    /**
     * Background size used outside picture mode; setData copies it from baseBitmapSize, and
     * applyTransform and drawContent read it.
     */
    private int               mBaseBitmapWidth  = 100;

    private int               mBaseBitmapHeight = 50;

    private int               startOffset;

    /**
     * Decodes the image at path into mOriginalBitmap and recycles the previous bitmaps. When the
     * path is empty or cannot be decoded, it uses a transparent 400x60 rounded placeholder whose
     * outline shows only when highlight is set. It then recomputes paddingRect.
     */
    private void loadPicture(String path) {
        if (!TextUtils.equals(currentPicPath, path) || TextUtils.isEmpty(currentPicPath)) {

            currentPicPath = path;

            if (null != mOriginalBitmap && !mOriginalBitmap.isRecycled()) {
                mOriginalBitmap.recycle();
                mOriginalBitmap = null;

                if (null != baseBitmap && !baseBitmap.isRecycled()) {
                    baseBitmap.recycle();
                    baseBitmap = null;
                }
            }

            if (TextUtils.isEmpty(path)) {
                LogUtil.w(TAG, "drawFrame pic is null");
            } else
                mOriginalBitmap = BitmapFactory.decodeFile(path);
            if (mOriginalBitmap == null) {

                GradientDrawable tempDrawable = new GradientDrawable(); // 生成Drawable对象
                tempDrawable.setColor(Color.TRANSPARENT); // 设置背景填充颜色...
                tempDrawable.setCornerRadius(5.f); // 设置圆角弧度...
                if (highlight) {
                    tempDrawable.setStroke(5, Color.parseColor("#85B0E9")); // 设置描边厚度及色彩
                } else {
                    tempDrawable.setStroke(5, Color.TRANSPARENT); // 设置描边厚度及色彩
                }

                // The fallback guarantees that the createBitmap call below always has a bitmap to
                // work on.
                mOriginalBitmap = CaptionUtils.drawableToBitmap(tempDrawable, 400, 60);
            }

            baseBitmap = Bitmap.createBitmap(mOriginalBitmap);

            int bitmapWidth = baseBitmap.getWidth();
            int bitmapHeight = baseBitmap.getHeight();
            //paddingFraction:填充分数
            paddingRect = new Rect((int) Math.ceil(bitmapWidth * paddingFraction.left), (int) Math.ceil(bitmapHeight * paddingFraction.top),
                                   (int) Math.ceil(bitmapWidth * (1 - paddingFraction.right)), (int) Math.ceil(bitmapHeight * (1 - paddingFraction.bottom)));

        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    /**
     * Releases the previous draw's temporary bitmaps, builds the content bitmap, lays the view out
     * again, draws it through the matrix and adds the text. Nothing is drawn without a background
     * bitmap.
     */
    private void drawContent(Canvas canvas) {

        recycleBitmaps();

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        if (null == mOriginalBitmap || mOriginalBitmap.isRecycled()) {
            Log.e("mOriginalBitmap...", "no has mOriginalBitmap.... ");
            return;
        }
        int width2;
        int height2;
        // In picture mode the bitmap already has its final size; otherwise the fixed base size is
        // used and the matrix does the scaling.
        if (isPictureMode()) {
            width2 = mOriginalBitmap.getWidth();
            height2 = mOriginalBitmap.getHeight();
        } else {
            width2 = mBaseBitmapWidth;
            height2 = mBaseBitmapHeight;
        }

        Bitmap contentBmp = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas();

        bitmapCanvas.setBitmap(contentBmp);

        bitmapCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Stretches the background to fill the whole content bitmap.
        bitmapCanvas.drawBitmap(mOriginalBitmap, null, new Rect(0, 0, width2, height2), null);

        if (cropFraction != null) {

            // Pixel edges of the text area. Example: 200x100 with crop (0.25, 0.25, 0.75, 0.75)
            // gives left 50, top 25, right 150 and bottom 75.
            int left = (int) (width2 * cropFraction.left);

            int top = (int) (height2 * cropFraction.top);

            int right = (int) (width2 * cropFraction.right);

            int bottom = (int) (height2 * cropFraction.bottom);

            Point p1 = new Point(left, top);

            Point p2 = new Point(left, bottom);

            Point p3 = new Point(right, top);

            Point p4 = new Point(right, bottom);

            Point intersection = CaptionUtils.centerOfQuad(p2, p3, p1, p4);

            bitmapCanvas.translate(intersection.x, intersection.y);

            // Lays the view out again on every draw, centred on position, so the container
            // clamping in updateLayout also applies here.
            updateLayout(contentWidth, contentHeight, position.x - contentWidth / 2, position.y - contentHeight / 2);

            canvas.drawBitmap(contentBmp, transform, mPaint);

            // Recorded so that the next drawContent recycles it.
            drawBitmaps.add(contentBmp);

            if (!TextUtils.isEmpty(text)) {
                drawTextBlock(canvas, left, right, top, bottom);
            }

        }
    }

    private int fillColor;

    /** 象素，非倍数 */
    private float strokeWidth;

    /** 生成保存的bitmap */
    private void drawToBitmap(int width2, int height2, int top, int bottom, Bitmap contentBmp) {

        // Draws the text straight into the laid-out background; the text is skipped only in
        // STATE_SAVE_BG. top and bottom are the vertical paddings from layoutText, and bottom is
        // an inset from the lower edge.
        if (renderState == RenderState.STATE_PREVIEW || renderState == RenderState.STATE_SAVE_TEXT) {

            Rect roungPaddingRect = getCropRect(scale);

            Rect textBounds = new Rect();
            textBounds.left = roungPaddingRect.left;
            textBounds.top = top;
            textBounds.right = width2 - roungPaddingRect.right;
            textBounds.bottom = height2 - bottom;

            Canvas tempCanvas = new Canvas(contentBmp);

            tempCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            int w = tempCanvas.getWidth();
            int h = tempCanvas.getHeight();

            // Using the bitmap size as the gravity point makes drawText fit the text again
            // whenever the bitmap size changes.
            Point gravityPoint = new Point(w, h);

            drawText(tempCanvas, gravityPoint, textBounds);

            tempCanvas.save();
        }

    }

    /**
     * Margin in pixels added around the text rectangle in drawTextBlock and used as an edge gap
     * when clamping the position.
     */
    private static final int   borderOffset      = 5;

    /**
     * Radius in dp that layoutText keeps free to the left of the content when clamping.
     */
    private static final int   CIRCLE_R          = 14;

    /**
     * textView的坐标
     * @param canvas
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    private void drawTextBlock(Canvas canvas, int left, int right, int top, int bottom) {

        // In autoLayout the text is already in the background bitmap.
        if (autoLayout)
            return;

        if (renderState == RenderState.STATE_PREVIEW || renderState == RenderState.STATE_SAVE_TEXT) {

            // Scales the crop edges and widens them by borderOffset. With the example above at
            // scale 1: left 45, top 20, width 150 + 5 - 45 = 110 and height 75 + 5 - 20 = 60.
            left = (int) (left * scale) - borderOffset;
            top = (int) (top * scale) - borderOffset;

            // 长
            int textWidth = (int) (right * scale) + borderOffset - left;
            // 宽
            int textHeight = (int) (bottom * scale) + borderOffset - top;

            final Point origin = new Point(0, 0);
            final Point textTopRight = new Point(textWidth, 0);
            final Point textBottomRight = new Point(textTopRight.x, textHeight);
            final Point textBottomLeft = new Point(0, textHeight);

            Bitmap bmpText = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);

            Canvas tempCanvas = new Canvas();
            tempCanvas.setBitmap(bmpText);

            // The gravity point is (0, textHeight), so the text is fitted again only when the
            // block's height changes or after setText.
            drawText(tempCanvas, textBottomLeft, new Rect(0, 0, textTopRight.x - origin.x, textBottomRight.y - textTopRight.y));

            tempCanvas.save();

            // A local matrix that hides the field: it moves the text bitmap to the crop area plus
            // the rotation offsets and rotates it around the view centre.
            Matrix transform = new Matrix();
            transform.setScale(1f, 1f);
            transform.postTranslate(left + offsetX + paddingX, top + offsetY + paddingY);
            transform.postRotate(captionRotation % 360, getWidth() / 2, getHeight() / 2);
            canvas.drawBitmap(bmpText, transform, mPaint);

            textBitmaps.add(bmpText);
        }

    }

    /**
     * Fits the text when needed, moves to the text bounds, then paints shadow, stroke and fill.
     * Each pass moves the canvas, and the later passes rely on the total of those moves.
     */
    private void drawText(Canvas canvas, Point gravityPoint, Rect textBounds) {

        int width = textBounds.width();
        int height = textBounds.height();

        new Point(lastPoint);
        // fitText runs with the bounds, text, paint and alignment only when the gravity point has
        // changed.
        if (!lastPoint.equals(gravityPoint.x, gravityPoint.y)) {
            lastPoint.set(gravityPoint.x, gravityPoint.y);
            CaptionUtils.fitText(width, height, text, textPaint, alignment);
        }

        // When the clip already equals the bounds, the text is drawn at the canvas origin;
        // otherwise the canvas moves to the bounds' corner and is restored at the end.
        boolean bCanvas = canvas.getClipBounds().equals(textBounds);
        if (!bCanvas) {
            canvas.save();
            canvas.translate(textBounds.left, textBounds.top);
        }

        boolean isShadow = false ;
        boolean isStrokeDraw = false;

        //非特效  描边
       if(captionType != CaptionObject.CaptionType.special) {
           // Resulting moves: the shadow goes to (2, centre + 2); the stroke then moves by (-2,
           // -2), or to the centre if there is no shadow; the fill moves only if neither earlier
           // pass did. All passes therefore share one vertically centred origin, with the shadow 2
           // px down and to the right.
           isShadow = drawShadow(canvas, width, height);
           isStrokeDraw = drawStroke(canvas, isShadow, width, height);
       } else if(strokeWidth > 0){
           // Special captions get a filled, fake-bold stroke underlay and no shadow; the fill
           // below then reuses the centring already applied here.
           textPaint.setColor(strokeColor);
           textPaint.setStrokeWidth(strokeWidth);
           textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
           textPaint.setFakeBoldText(true);

           StaticLayout staticLayout = new StaticLayout(text, textPaint, width, alignment, 1.f, 0.f, false);
           //stroke坐标校正
           canvas.translate(0, (height - staticLayout.getHeight()) / 2.f);
           staticLayout.draw(canvas);
           isStrokeDraw = true;
           isShadow = false;
       }

       // The fill goes last so that it sits on top of the stroke and shadow.
       drawFill(canvas, width, height, isShadow, isStrokeDraw);

       if (!bCanvas)
           canvas.restore();

    }

    /**
     * 用于绘制阴影
     * @param canvas
     * @param height
     * @param width
     */
    private boolean drawShadow(Canvas canvas, int width, int height) {

        // Returns whether it drew, so that the stroke and fill passes know whether the canvas has
        // already moved.
        if(!shadow) {
            return false;
        } else {
            textPaint.setColor(SHADOW_COLOR);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setTextSkewX(italic ? ITALIC_SKEW : 0);
            // The shadow uses the same width as the stroke pass (one pixel more when bold) so that
            // it matches the outlined shape; bold without a stroke gets a 1 px outline, and
            // otherwise it is a plain fill.
            if (strokeColor != Color.TRANSPARENT) {
                float stroke = bold ? strokeWidth + 1.0f : strokeWidth;
                textPaint.setStrokeWidth(stroke);      
            } else if(bold) {
                textPaint.setStrokeWidth(1.0f);
            } else {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(0);
            }
            StaticLayout staticLayout = new StaticLayout(text, textPaint, width, alignment, 1.f, 0.f, false);

            // Centres the layout vertically and adds 2 px on both axes. Example: height 60 and
            // layout height 40 give a y shift of 10 + 2 = 12.
            canvas.translate(2.f, (height - staticLayout.getHeight()) / 2.f + 2.f);
            staticLayout.draw(canvas);

            return true;
        }

    }

    /**
     * 绘制描边
     * @param canvas
     * @param hasShadow 是否绘制了阴影
     * @param width
     * @param height
     */
    private boolean drawStroke(Canvas canvas, boolean hasShadow, int width, int height) {

        // A transparent stroke colour means no stroke pass, so drawFill does the centring itself.
        if (strokeColor == Color.TRANSPARENT)
            return false;

        textPaint.setColor(strokeColor);
        textPaint.setAlpha(strokeAlpha);
        textPaint.setTextSkewX(italic ? ITALIC_SKEW : 0);

        float stroke = bold ? strokeWidth + 1.0f : strokeWidth;
        textPaint.setStrokeWidth(stroke);

        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.STROKE);

        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, alignment, 1.f, 0.f, false);

        // After a shadow, the canvas sits 2 px off the centre, so moving back by (-2, -2) aligns
        // the stroke; otherwise it centres from scratch.
        if(hasShadow) {
            canvas.translate(-2.f, -2.f);
        } else{
            canvas.translate(0, (height - staticLayout.getHeight()) / 2.f);
        }
        staticLayout.draw(canvas);

        return true;
    }

    /**
     * 用于绘制填充
     * @param canvas
     * @param height
     * @param width
     * @param hasShadow
     * @param hasStroke
     */
    private void drawFill(Canvas canvas, int width, int height, boolean hasShadow, boolean hasStroke) {

        // Bold fill is drawn with a 1 px FILL_AND_STROKE outline instead of fake-bold text.
        if (bold) {
            textPaint.setStrokeWidth(1.0f);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            textPaint.setStrokeWidth(0);
            textPaint.setStyle(Paint.Style.FILL);
        }

        textPaint.setColor(fillColor);
        textPaint.setAlpha(fillAlpha);
        textPaint.setTextSkewX(italic ? ITALIC_SKEW : 0);
        textPaint.setFakeBoldText(false);

        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, alignment, 1.f, 0.f, false);
        //textView渲染到Canvas
        if(hasShadow) {
            // Example, shadow only: the shadow leaves the canvas at (2, 12), and the fill moves by
            // (-2, -2) to (0, 10), the centred origin.
            if(!hasStroke) {
                canvas.translate(-2.f, -2.f);
            }
        } else{
            if(!hasStroke) {
                canvas.translate(0, (height - staticLayout.getHeight()) / 2.f);
            }
        }
        staticLayout.draw(canvas);
    }

    private List<Bitmap> textBitmaps   = new ArrayList<Bitmap>();

    private void recycleBitmaps() {

        // Recycles and forgets the content and text bitmaps from the last draw; drawContent calls
        // this before making new ones.
        if (drawBitmaps.size() > 0) {

            int drawSize = drawBitmaps.size();
            for (int i = 0; i < drawSize; i++) {
                Bitmap bitmap = drawBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
            drawBitmaps.clear();
        }

        if ((textBitmaps.size() > 0)) {

            int textSize = textBitmaps.size();
            for (int i = 0; i < textSize; i++) {
                Bitmap textBitmap = textBitmaps.get(i);
                if (null != textBitmap && !textBitmap.isRecycled())
                    textBitmap.recycle();
            }
            textBitmaps.clear();
        }
    }

    /**
     * Renders one frame, at the view's current size, into a bitmap and writes it to path. The
     * bitmap is recycled in finally, whether or not the write succeeds.
     */
    public void saveToFile(String path) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawContent(canvas);

        try {
            BitmapUtils.saveBitmapToFile(bitmap, true, 100, path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }

    // getter method for the caption text.
    public CharSequence getText() {
        return text;
    }

    /**
     * Pads the content size, sets the top-left corner, clamps it to the container, writes the
     * centre back into position and calls layout(). With zero padding, the view can end up just
     * outside the container's edge but not further.
     */
    private void updateLayout(int w, int h, int x, int y) {
        int px = paddingX;
        int py = paddingY;

        paddedWidth = w + 2 * px;
        paddedHeight = h + 2 * py;

        originX = x - px;
        originY = y - py;

        int right = originX + paddedWidth;
        int bottom = originY + paddedHeight;

        if (containerSize != null) {
            if (right < px)
                originX = px - paddedWidth;
            if (bottom < py)
                originY = py - paddedHeight;

            // Example: container width 1080, width 200 and x 1200 give originX 1080 and position.x
            // 1180.
            if (originX > containerSize.x - px)
                originX = containerSize.x - px;
            if (originY > containerSize.y - py)
                originY = containerSize.y - py;
        }

        // The clamped centre goes into the shared position Point, so later transforms start from
        // it.
        position.x = originX + paddedWidth / 2;
        position.y = originY + paddedHeight / 2;

        layout(originX, originY, originX + paddedWidth, originY + paddedHeight);
    }

    /**
     * Measures the scaled content, rotates its corners, builds the draw matrix and lays the view
     * out centred on position.
     */
    private void applyTransform(Bitmap picBmp, Point position, float transformation, float scale) {
        mOriginalBitmap = picBmp;
        this.position = position;
        this.captionRotation = transformation;

        // 用于计算base bitmap大小
        int baseBitmapWidth = 100;
        int baseBitmapHeight = 50;

        // In picture mode with no bitmap, getWidth throws a NullPointerException; the width then
        // becomes 100 and the height stays 50.
        try {
            if (isPictureMode()) {
                baseBitmapWidth = (int) (mOriginalBitmap.getWidth() * scale);
                baseBitmapHeight = (int) (mOriginalBitmap.getHeight() * scale);
            } else {
                baseBitmapWidth = (int) (mBaseBitmapWidth * scale);
                baseBitmapHeight = (int) (mBaseBitmapHeight * scale);
            }
        } catch (Exception e) {
            baseBitmapWidth = 100;
        }

        // Sets contentWidth, contentHeight and offsetX/offsetY, which are read below.
        computeCorners(0, 0, baseBitmapWidth, baseBitmapHeight, captionRotation);

        float x = offsetX + paddingX;
        float y = offsetY + paddingY;

        // Scale first, then rotate around the centre of the scaled bitmap, then shift so that the
        // rotated box starts at the view's origin.
        transform = new Matrix();
        transform.setScale(scale, scale);
        transform.postRotate(captionRotation % 360, baseBitmapWidth / 2, baseBitmapHeight / 2);
        transform.postTranslate(x, y);

        int zw = contentWidth;
        int zh = contentHeight;

        int tx = this.position.x - zw / 2;
        int ty = this.position.y - zh / 2;
        updateLayout(zw, zh, tx, ty);
    }

    // get the POI that bounds the view.
    private void computeCorners(int x1, int y1, int x2, int y2, float rotation) {

        // Rotates the four corners, measures their axis-aligned bounding box with max minus min on
        // each axis, and stores its size as the content size. It then sets the offsets that move
        // the quad's centre to the middle of that box.
        topLeft = new Point(x1, y1);
        topRight = new Point(x2, y1);
        bottomRight = new Point(x2, y2);
        bottomLeft = new Point(x1, y2);
        center = new Point((x1 + x2) / 2, (y1 + y2) / 2);

        // rotate the corners about the center point of the
        // bounding box and store the results

        topLeft = CaptionUtils.rotatePoint(center, topLeft, rotation);
        topRight = CaptionUtils.rotatePoint(center, topRight, rotation);
        bottomRight = CaptionUtils.rotatePoint(center, bottomRight, rotation);
        bottomLeft = CaptionUtils.rotatePoint(center, bottomLeft, rotation);

        // compute the modified width and height of the new
        // bounding box
        int max = topLeft.x;
        int min = topLeft.x;
        if (topRight.x > max)
            max = topRight.x;
        if (bottomRight.x > max)
            max = bottomRight.x;
        if (bottomLeft.x > max)
            max = bottomLeft.x;
        if (topRight.x < min)
            min = topRight.x;
        if (bottomRight.x < min)
            min = bottomRight.x;
        if (bottomLeft.x < min)
            min = bottomLeft.x;

        // x1 and y1 are reused to hold the bounding box's width and height.
        x1 = max - min;

        max = topLeft.y;
        min = topLeft.y;
        if (topRight.y > max)
            max = topRight.y;
        if (bottomRight.y > max)
            max = bottomRight.y;
        if (bottomLeft.y > max)
            max = bottomLeft.y;
        if (topRight.y < min)
            min = topRight.y;
        if (bottomRight.y < min)
            min = bottomRight.y;
        if (bottomLeft.y < min)
            min = bottomLeft.y;

        y1 = max - min;

        Point center = CaptionUtils.centerOfQuad(bottomLeft, topRight, topLeft, bottomRight);
        offsetX = x1 / 2 - center.x;
        offsetY = y1 / 2 - center.y;

        // The corners move by the same shift that the matrix applies, so getCorners matches what
        // is drawn.
        topLeft.x += offsetX + paddingX;
        topRight.x += offsetX + paddingX;
        bottomRight.x += offsetX + paddingX;
        bottomLeft.x += offsetX + paddingX;

        topLeft.y += offsetY + paddingY;
        topRight.y += offsetY + paddingY;
        bottomRight.y += offsetY + paddingY;
        bottomLeft.y += offsetY + paddingY;

        contentWidth = x1;
        contentHeight = y1;

    }

    /**
     * Loads the image if the path has changed, then recomputes the transform and optionally
     * redraws.
     */
    public void setPicture(String path, boolean invalidate) {

        loadPicture(path);
        refresh(invalidate);
    }

    private void refresh(boolean invalidate) {
        refreshTransform();
        if (invalidate)
            invalidate();
    }

    /**
     * Clamps the scale to [MIN_SCALE, MAX_SCALE]. Picture mode has to rebuild the bitmap, because
     * the scale is drawn into it; otherwise only the matrix changes.
     */
    public void setScale(final float rawScale) {
        float scale = rawScale;
        if (scale <= MIN_SCALE) {
            scale = MIN_SCALE;
        } else if (scale >= MAX_SCALE) {
            scale = MAX_SCALE;
        }
        // An unchanged value, including one clamped to the current limit, does no layout work.
        if (this.scale != scale) {
            this.scale = scale;

            if (isPictureMode()) {
                relayout();
                invalidate();
            } else {
                refresh(true);
            }

        }
    }

    /**
     * Relative change: at scale 2.0, a factor of 0.5 asks for 3.0, which setScale clamps to 2.8.
     */
    public void scaleBy(final float factor) {
        if (0.f != factor)
            setScale(scale + scale * factor);
    }

    private void relayout() {
        layoutText(false);
    }

    private final float       MIN_SCALE         = .8f;

    private final float                 MAX_SCALE         = 2.8f;

    /** 按比例计算底图中文字区域的内边距 */
    private Rect getCropRect(float factor) {
        // Insets of the text area within baseBitmap, optionally scaled. Example: a 200x100 bitmap
        // with crop (0.25, 0.25, 0.75, 0.75) gives (50, 25, 50, 25); factor 2 gives (100, 50, 100,
        // 50).
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        if (factor != 1.f) {
            width = (int) (width * factor);
            height = (int) (height * factor);
        }
        return new Rect((int) (cropFraction.left * width), (int) (cropFraction.top * height),
                        (int) (width * (1 - cropFraction.right)), (int) (height * (1 - cropFraction.bottom)));
    }

    /** 用于测量文字的画笔样式 */
    private void applyPaintStyle(TextPaint paint) {
        // Sets up the paint used for measuring; with a visible stroke colour that differs from the
        // fill, it switches to stroke style at the stroke width, so the outline counts in the
        // measured bounds.
        paint.setTypeface(textPaint.getTypeface());
        paint.setColor(fillColor);
        paint.setAlpha(fillAlpha);
        paint.setTextSkewX(italic ? ITALIC_SKEW : 0);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(false);
        if (strokeColor != Color.TRANSPARENT && strokeColor != fillColor) {
            paint.setColor(strokeColor);
            paint.setAlpha(strokeAlpha);
            paint.setTextSkewX(italic ? ITALIC_SKEW : 0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setFakeBoldText(true);
        }
    }

    /** 缩放的比例 */
    public float getScale() {
        return scale;
    }

    /** 描边色 */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Falls back to the default typeface when getTTFace returns null or throws. fontPath is
     * cleared in both cases, so getFontPath reports only a font that was applied.
     */
    private void applyFont(String path, boolean relayout) {

        try {

            fontPath = path;

            Typeface tf = RdVECore.getTTFace(path);

            if (tf != null)
                textPaint.setTypeface(tf);
            else {

                fontPath = null;
                Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                textPaint.setTypeface(font);
            }

            // The constructor passes false, because the text is laid out later by setText.
            if (relayout) {

                if (autoLayout) {
                    relayout();
                }
                invalidate();
            }
        } catch (Exception ex) {
            fontPath = null;
            clearFont(relayout);
            ex.printStackTrace();
        }

    }

    public void setFont(String ttf) {
        applyFont(ttf, true);
    }

    /**
     * Resets to the default typeface; with relayout set, it redraws, and in autoLayout it rebuilds
     * the bitmap first.
     */
    public void clearFont(boolean relayout) {
        fontPath = null;
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        textPaint.setTypeface(tf);

        if (relayout) {
            if (autoLayout) {
                relayout();
            }
            invalidate();
        }
    }

    public String getFontPath() {
        return fontPath;
    }

    // 填充的颜色
    public void setFillColor(int color) {
        fillColor = color;

        if (autoLayout) {
            relayout();
        }
        invalidate();
    }

    public void setFillAlpha(int alpha){
        fillAlpha = alpha;

        if (autoLayout) {
            relayout();
        }
        invalidate();
    }

    public void setStrokeAlpha(int alpha){
        strokeAlpha = alpha;

        if (autoLayout) {
            relayout();
        }
        invalidate();
    }

    /**
     * 设置描边大小
     * @param ps
     */
    public void setStrokeWidth(float ps) {

        strokeWidth = ps;

        if (autoLayout) {
            relayout();
        }
        invalidate();
    }

    /**
     * 设置描边颜色
     * @param pdColor
     */
    public void setStrokeColor(int pdColor) {

        applyStrokeColor(pdColor, true);
    }

    private void applyStrokeColor(int pdColor, boolean invalidate) {

        // The relayout and redraw still run when the colour is unchanged.
        if (strokeColor != pdColor)
            strokeColor = pdColor;

        if (autoLayout) {
            relayout();
        }
        if (invalidate) {
            invalidate();
        }
    }

    private void layoutText(boolean invalidate) {

        // Rebuilds the background bitmap around the current text, draws the text into it, and then
        // places the view. It needs baseBitmap, containerSize and cropFraction to be set.
        int bmpWidth = baseBitmap.getWidth();
        int bmpHeight = baseBitmap.getHeight();

        Rect cropRect = getCropRect(1.f);
        int paddingTop = cropRect.top;
        int paddingBottom = cropRect.bottom;

        // Example: a 400x200 bitmap with crop (0.25, 0.25, 0.75, 0.75) gives fixedTop 100, extra
        // 60 and paddings of 80 at top and bottom, so textHeight is 40 and textWidth is 200.
        int fixedTop = (int) Math.ceil(bmpHeight * cropFraction.height());
        if (fixedTop > BOTTOM_HEIGHT) {
            int extra = fixedTop - BOTTOM_HEIGHT;
            int half = extra / 2;
            paddingTop = half + cropRect.top;
            paddingBottom = cropRect.bottom + (extra - half);
        }

        // 文字左右共留56px
        int lineWidth = (int) ((containerSize.x - cropRect.left - cropRect.right - 56) / zoom);
        // Room for text inside the current background; any text beyond it grows the bitmap through
        // extraW and extraH.
        int textWidth = bmpWidth - cropRect.left - cropRect.right;
        int textHeight = bmpHeight - paddingTop - paddingBottom;

        // 测量文字时使用的最小高度
        int fitHeight = textHeight;
        // Sets a floor, so that a very flat text area still yields a usable font size.
        if (fitHeight < 33)
            fitHeight = 33;

        TextPaint tempPaint = new TextPaint();

        applyPaintStyle(tempPaint);

        Rect boundsInit = new Rect();

        String text = getText().toString();
        // Multi-word text in auto layout fits the size to the whole height; otherwise the height
        // is divided by countChars(text).
        CaptionUtils.fitTextSize(tempPaint, CaptionUtils.isMultiWord(text) && autoLayout ? fitHeight : fitHeight / CaptionUtils.countChars(text), boundsInit);

        // Wraps the text at the container-based line width and keeps the widest line, which sets
        // the needed width.
        List<String> list = CaptionUtils.splitText(text, tempPaint, lineWidth);
        Rect boundsTemp = new Rect();
        int itemWidth = 0;
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            tempPaint.getTextBounds(item, 0, item.length(), boundsTemp);

            if (boundsTemp.width() > itemWidth) {
                itemWidth = boundsTemp.width();
            }
        }

        int extraW=0;
        int extraH=0;
        if (unbounded) {
            // Unbounded growth uses the height of the whole text measured as a single block;
            // otherwise it uses the fitted line height times the line count, with at least one
            // line.
            Rect textBounds = new Rect();
            tempPaint.getTextBounds(text, 0, text.length(), textBounds);

            extraW = itemWidth > textWidth ? itemWidth - textWidth: 0 ;
            extraH = textBounds.height() > textHeight ? textBounds.height() - textHeight : 0 ;
        } else {
            if (itemWidth > textWidth) {
                extraW = (itemWidth - textWidth);
            }

            int look = Math.max(list.size(), 1);
            if (boundsInit.height() * look > textHeight) {
                extraH = (boundsInit.height() * look - textHeight);
            }
        }

        // Gets the background enlarged by extraW and extraH; paddingRect is passed along as well.
        Bitmap textBitmap = CaptionUtils.createTextBitmap(bmpWidth, bmpHeight, renderState, baseBitmap, paddingRect, extraW, extraH);

        // The scale is drawn into the bitmap here, which is why applyTransform is called with 1 at
        // the end.
        int newBitmapWidth = (int) (textBitmap.getWidth() * scale);
        int newBitmapHeight = (int) (textBitmap.getHeight() * scale);

        Bitmap newBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(textBitmap, null, new Rect(0, 0, newBitmapWidth, newBitmapHeight), null);
        // Paints the text into the scaled bitmap, which then becomes the drawn picture.
        drawToBitmap(newBitmapWidth, newBitmapHeight, paddingTop, paddingBottom, newBitmap);
        mOriginalBitmap = newBitmap;
        computeCorners(0, 0, newBitmapWidth, newBitmapHeight, captionRotation);
        int hx = contentWidth / 2;
        // set only once.
        if (positionPending) {
            // Places the view from the anchor fraction once; x also adds half the content width.
            position.x = (int) (hx + containerSize.x * anchor.x);
            position.y = (int) (containerSize.y * anchor.y);
            positionPending = false;
        }

        if (invalidate) {
            // Keeps the content inside the container: at least radius plus half the width from the
            // left edge and half the height from the top. The right and bottom edges are clamped
            // only when the view is bounded.
            int radius = CoreUtils.dpToPixel(CIRCLE_R);
            int hy = contentHeight / 2;
            // within bound check
            if (hx + radius > position.x) {
                position.x = hx + radius;
            }
            if (hy > position.y) {
                position.y = hy + borderOffset;
            }

            if (!unbounded) {
                if (position.x + hx > containerSize.x) {
                    position.x = containerSize.x - hx - borderOffset;
                }
                if (position.y + hy > containerSize.y) {
                    position.y = containerSize.y - hy - borderOffset;
                }
            } else {
                int x = position.x;
                int containerX = containerSize.x;
            }
        }

        // Scale 1, because the bitmap is already scaled.
        applyTransform(mOriginalBitmap, position, captionRotation, 1f);
    }

    public void setText(CharSequence text) {
        this.text = text;

        // Forces drawText to fit the new text even if the bounds have not changed.
        lastPoint.set(0, 0);

        if (autoLayout) {
            layoutText(positionAdjust);
        }
        invalidate();
    }

    public void reset() {
        // Stops the frame loop and releases the temporary bitmaps. textPaint.reset drops the text
        // size and typeface set earlier.
        isRunning = false;

        handler.removeCallbacks(frameTicker);
        handler.removeMessages(MSG_FRAME);

        clearBitmaps();

        if (textPaint != null)
            textPaint.reset();
    }

    /**
     * 释放图片资源
     */
    private void clearBitmaps() {
        recycleBitmaps();
    }
}
