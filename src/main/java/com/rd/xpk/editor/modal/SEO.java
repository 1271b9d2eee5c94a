/*
 * An ImageObject that reports the subtitle-and-effects media type. It is created with a fixed
 * size, no layout mode, repeat indices of -1 and blending turned on. Parcelling adds nothing to
 * ImageObject's format, and setClipRectangle writes the clip and the encode clip straight to
 * native storage.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class SEO extends ImageObject {
    static class SeoCreator implements Parcelable.Creator<SEO> {
        @Override
        public SEO createFromParcel(Parcel source) {
            SEO seo = new SEO();
            seo.readFromParcel(source);
            return seo;
        }

        @Override
        public SEO[] newArray(int size) {
            return new SEO[size];
        }
    }

    public static final Parcelable.Creator<SEO> CREATOR = new SeoCreator();

    protected SEO() {

    }

    public SEO(SEO image) {
        super(image);
    }

    public SEO(String filePath, int mediaWidth, int mediaHeight) {
        this(mediaWidth, mediaHeight);
        setMediaFilePath(filePath);
    }

    /**
     * Passes -1 as the index to setMediaSourcePath, together with this path's duration.
     */
    public boolean addMediaFilePath(long duration, String mediaPath) {
        return setMediaSourcePath(-1, duration, mediaPath);
    }

    /**
     * Both repeat indices start at -1 and blend-one mode is on; the path constructor also goes
     * through here.
     */
    public SEO(int width, int height) {
        setWidth(width);
        setHeight(height);
        setLayoutMode(MEDIA_LAYOUT_MODE_NONE);
        setRepeatStartIndex(-1);
        setRepeatEndIndex(-1);
        setBlendEnabled(true);
        setBlendOneMode(true);
    }

    @Override
    public int getMediaObjectType() {
        // Side effect: every call resets the id to this object's hashCode.
        setId(hashCode());
        return MO_TYPE_SUBTITLES_EFFECTS;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public void setRepeatStartIndex(int index) {
        setExternalProperty(6, index);
    }

    public void setRepeatEndIndex(int index) {
        setExternalProperty(7, index);
    }

    @Override
    public void setClipRectangle(Rect clip, Rect encodeClip) {
        // A null clip is stored as 0; the encode clip below is handled the same way.
        native_setData(MO_INDEX_RC_CLIP_START, clip != null ? rectToLong(clip) : 0);
        // Animated objects reuse the clip as the encode clip when none is given
        if (getAnimationType().ordinal() > AnimationType.MO_ANIMATION_TYPE_STATIC.ordinal() && clip != null && !clip.isEmpty() && (encodeClip == null || encodeClip.isEmpty())) {
            encodeClip = new Rect(clip);
        }
        native_setData(MO_INDEX_RC_CLIP_END, encodeClip != null ? rectToLong(encodeClip) : 0);
    }

    @Override
    public boolean setTimelineRange(int from, int to) {
        return super.setTimelineRange(from, to);
    }

}
