/*
 * Turns one theme video entry into an image object for the editor that uses source from beginTime
 * for duration. The object is always created with filters disabled. When useTimeline is set, it is
 * also placed at that range on the timeline, and the same flag makes ThemeInfo leave it out of its
 * list. cropMode 1 or 2 clips the picture to its left or right half.
 */
package com.rd.vecore.models.theme;

import android.graphics.Rect;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;

class ThemeVideo {
    private String source;
    private int beginTime;
    private int duration;
    private String music;
    private boolean enabled;
    private boolean useTimeline;
    // 裁剪模式: 0=居中，1=左侧,2=右侧
    private int cropMode;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setBeginTime(int begintime) {
        this.beginTime = begintime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public void setCropMode(int mode) {
        cropMode = mode;
    }

    @Override
    public String toString() {
        return "ThemeVideoInfo [src=" + source + ", begintime=" + beginTime
                + ", duration=" + duration + ", music=" + music + "]";
    }

    public boolean isUseTimeline() {
        return useTimeline;
    }

    public void setUseTimeline(boolean useTimeline) {
        this.useTimeline = useTimeline;
    }

    /**
     * 如果cropMode==0 ,居中显示
     * <p>
     * cropMode==1 显示左边，右边裁剪掉 cropMode==2 显示右边,左边裁剪掉
     */
    public M toMediaObject() {
        // The cast assumes the object created for source is an ImageObject; an object of any other
        // type throws ClassCastException.
        ImageObject mediaObject = (ImageObject) EnhanceVideoEditor.createMediaObject(source);
        mediaObject.setFilterDisable(true);
        mediaObject.setLayoutMode(2);
        if (useTimeline) {
            mediaObject.setTimelineRange(beginTime, beginTime + duration);
        }
        mediaObject.setTimeRange(beginTime, beginTime + duration);
        // The same rectangle is used for start and end, so the crop does not move. With width
        // 1920, mode 1 keeps 0..960 and mode 2 keeps 960..1920; any other mode leaves the picture
        // uncropped.
        if (cropMode == 1) {
            Rect rect = new Rect(0, 0, mediaObject.getWidth() / 2,
                    mediaObject.getHeight());
            mediaObject.setClipRectangle(rect, rect);
        } else if (cropMode == 2) {
            Rect rect = new Rect(mediaObject.getWidth() / 2, 0, mediaObject
                    .getWidth(), mediaObject.getHeight());
            mediaObject.setClipRectangle(rect, rect);
        }
        return mediaObject;
    }

}
