/*
 * Holds a still image, given either as a file path or as a raw byte buffer, and places it inside
 * the output frame. applyOutputRectangle computes the display rectangle from the layout mode and
 * the clip aspect ratio. It then builds the start and end rectangles of a 5% zoom animation before
 * handing off to the parent. Speed and flip type are stored as native integers. The byte source is
 * written to a Parcel after the parent's fields and read back in that same order.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * 普通图片
 */
public class ImageObject extends VisualM {
    public static final int DEFAULT_IMAGE_DURATION = 4000;

    /**
     * 定义无镜像
     */
    public static final int FLIP_TYPE_NONE = 0;
    /**
     * 定义水平镜像
     */
    public static final int FLIP_TYPE_HORIZONTAL = 1;
    /**
     * 定义垂直镜像
     */
    public static final int FLIP_TYPE_VERTICAL = 2;

    public ImageObject(int imageFormat, int width, int height) {
        this(imageFormat, null, width, height);
    }

    public ImageObject(int imageFormat, byte[] pixelBuffer, int width, int height) {
        this();
        setWidth(width);
        setHeight(height);
        setImageFormat(imageFormat, pixelBuffer);
    }

    protected ImageObject() {

    }

    public ImageObject(ImageObject src) {
        super(src);
    }

    /**
     * A duration of zero or less falls back to 4000, and the zoom-out animation is applied by
     * default.
     */
    public ImageObject(String filePath, int displayDuration, int outputWidth, int outputHeight) {
        this();
        if (displayDuration <= 0)
            displayDuration = DEFAULT_IMAGE_DURATION;
        setWidth(outputWidth);
        setHeight(outputHeight);
        setIntrinsicDuration(displayDuration);
        setMediaFilePath(filePath);
        setDefaultZoomAnimation(true);
    }

    /**
     * Reused on every layout pass, so each call overwrites the previous result.
     */
    private Rect showRect = new Rect();

    @Override
    public void applyOutputRectangle(int outWidth, int outHeight, EnhanceVideoEditor editor) {

        boolean changed = false;
        showRect.set(0, 0, outWidth, outHeight);
        float aspectRatio = getClipAspectRatio();
        int mode = getLayoutMode();

        // With NONE the rectangle is left as the full output and setShowRectangle is skipped; any
        // other mode sets changed even when the ratios already match.
        if (mode != MEDIA_LAYOUT_MODE_NONE) {
            if (floor1(aspectRatio) != floor1((float) outWidth / outHeight)) {
                // 保持原始宽高比例
                int w;
                if (mode != MEDIA_LAYOUT_MODE_EXPANDING) {
                    // Despite its name, h is the width that fills the full output height at the
                    // clip's aspect ratio.
                    int h = Math.round(outHeight * aspectRatio);
                    // If that width does not fit, fit the width and centre vertically; for example
                    // 1280x720 with ratio 2.0 gives 1440 > 1280, so the height is 640, spanning
                    // rows 40 to 680.
                    if (outWidth < h) {
                        h = (int) (outWidth / aspectRatio);
                        showRect.left = 0;
                        showRect.right = outWidth;
                        showRect.top = (outHeight - h) / 2;
                        showRect.bottom = showRect.top + h;
                    } else {
                        // Otherwise centre horizontally at full height; for example 1280x720 with
                        // ratio 1.0 gives columns 280 to 1000.
                        w = h;
                        showRect.left = (outWidth - w) / 2;
                        showRect.right = showRect.left + w;
                        showRect.top = 0;
                        showRect.bottom = outHeight;
                    }
                } else {
                    getClipDstRect(aspectRatio, outWidth, outHeight, showRect);
                }
            }
            changed = true;
        }

        if (changed) {
            setShowRectangle(showRect, null);
        }
        // Scaling 1.05 about the output centre enlarges a full 1280x720 rectangle to
        // (-32,-18)-(1312,738); ZOOM_OUT passes the original rectangle first, and ZOOM_IN swaps
        // the order.
        if (getAnimationType() == M.AnimationType.MO_ANIMATION_TYPE_ZOOM_OUT) {
            RectF srcRect = new RectF(showRect);
            RectF dstRect = new RectF();
            matrix.reset();
            matrix.setScale(1.05f, 1.05f, (float) outWidth / 2, (float) outHeight / 2);
            matrix.mapRect(dstRect, srcRect);
            setShowRectangle(srcRect, dstRect, outWidth, outHeight);
        } else if (getAnimationType() == M.AnimationType.MO_ANIMATION_TYPE_ZOOM_IN) {
            RectF srcRect = new RectF(showRect);
            RectF dstRect = new RectF();
            matrix.reset();
            matrix.setScale(1.05f, 1.05f, (float) outWidth / 2, (float) outHeight / 2);
            matrix.mapRect(dstRect, srcRect);
            setShowRectangle(dstRect, srcRect, outWidth, outHeight);
        }
        super.applyOutputRectangle(outWidth, outHeight, editor);
    }

    /**
     * 克隆
     */
    @Override
    public M clone() {
        return new ImageObject(this);
    }

    public void enableRepeat(boolean enabled) {
        if (enabled) {
            appendFlag(EP_FLAG_REPEAT);
        } else {
            removeFlag(EP_FLAG_REPEAT);
        }
    }

    public int getFlipType() {
        return native_getInteger(MO_INDEX_FLIP);
    }

    @Override
    public int getMediaObjectType() {
        setId(hashCode());
        return MO_TYPE_IMAGE;
    }

    /**
     * @return 播放速度
     */
    public float getSpeed() {
        // Speed is stored as hundredths, so a stored 150 reads back as 1.5.
        return native_getInteger(MO_INDEX_SPEED) / 100.0f;
    }

    /**
     * 从序列化中读取
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Must follow super.readFromParcel so it reads the byte array that writeToParcel wrote
        // after the parent's fields.
        native_setData(BYTES_INDEX_MEDIA_SOURCE_BYTES, in.createByteArray());
    }

    public boolean repeatEnabled() {
        return existsFlag(EP_FLAG_REPEAT);
    }

    /**
     * 设置默认的动画
     *
     * @param orderZoomOut true则zoomOut
     */
    public void setDefaultZoomAnimation(boolean orderZoomOut) {
        if (orderZoomOut)
            setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_ZOOM_OUT);
        else
            setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_ZOOM_IN);
    }

    public void setFlipType(int flipType) {
        native_setData(MO_INDEX_FLIP, flipType);
    }

    /**
     * 设置图片显示时长
     */
    @Override
    public void setIntrinsicDuration(int duration) {
        super.setIntrinsicDuration(duration);

    }

    /**
     * 设置图片资源
     */
    public void setMediaSourceBytes(byte[] data, int width,
                                    int height) {
        // Null or empty data is ignored entirely; otherwise the file path is cleared so that the
        // bytes become the source.
        if ((data != null) && data.length > 0) {
            setMediaFilePath(null);
            setWidth(width);
            setHeight(height);
            native_setData(BYTES_INDEX_MEDIA_SOURCE_BYTES, data);
        }
    }

    /**
     * @param speed 播放速度,范围(0.2-5)
     */
    public boolean setSpeed(float speed) {
        // Values outside 0.2 to 5 are rejected and leave the stored speed unchanged.
        if (speed < .2 || speed > 5) {
            return false;
        }
        // The cast truncates, so 0.333 is stored as 33 and reads back as 0.33.
        native_setData(MO_INDEX_SPEED, (int) (speed * 100));
        return true;
    }

    /**
     * 写入序列化中
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(native_getByteArray(BYTES_INDEX_MEDIA_SOURCE_BYTES));
    }

    public static final Parcelable.Creator<ImageObject> CREATOR = new ImageObjectCreator();

    static class ImageObjectCreator implements Parcelable.Creator<ImageObject> {

        @Override
        public ImageObject createFromParcel(Parcel source) {
            // Uses the protected empty constructor, so every field comes only from the Parcel.
            ImageObject result = new ImageObject();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    }
}
