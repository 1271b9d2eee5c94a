/*
 * Places one music file on the timeline as an audio object, first probing the file for its real
 * length and returning null when that length is not positive. The configured duration picks the
 * end: -1 follows the file's own length, a positive value is added to beginTime, and any other
 * value passes 0 as the end.
 */
package com.rd.vecore.models.theme;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

class ThemeMusic {
    private String path;
    private int beginTime;
    private int duration;

    public void setPath(String filePath) {
        path = filePath;
    }

    public void setBeginTime(int begintime) {
        this.beginTime = begintime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ThemeMusicInfo [path=" + path + ", begintime=" + beginTime
                + ", duration=" + duration + "]";
    }

    public M buildMediaObject(ThemeInfo theme) {
        int duration = EnhanceVideoEditor.getMediaInfo(path, new VideoEncodeConfig(),
                null);
        if (duration <= 0) {
            return null;
        }
        AudioObject audioObject = new AudioObject(path, duration);
        // The whole probed file is used as the source range, whatever the timeline range turns out
        // to be.
        audioObject.setTimeRange(0, duration);
        // For example, a beginTime of 1000 with a probed length of 5000 gives a timeline range of
        // 1000 to 6000.
        if (this.duration == -1) {
            // -1: 按音频自身时长放置
            audioObject.setTimelineRange(beginTime,
                    beginTime + duration);
        } else {
            audioObject
                    .setTimelineRange(beginTime, this.duration > 0 ? beginTime
                            + this.duration : 0);
        }
        audioObject.setMixFactor(50);
        return audioObject;
    }

}
