package com.rd.veuisdk;

import android.graphics.RectF;

import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.VisualFilterConfig;

import java.io.Serializable;

/**
 * One picked medium and the settings the tool screens chose for it, applied to its MediaObject
 * whenever a preview or an export is built.
 */
class Clip implements Serializable {
    final String path;
    int filterId = VisualFilterConfig.FILTER_ID_NORMAL;
    /** width / height of the crop; 0: no crop */
    float cropRatio;
    /** ordinal of MusicFilterType; -1: none */
    int musicFilter = -1;
    float speed = 1f;

    Clip(String path) {
        this.path = path;
    }

    void applyTo(MediaObject media) throws InvalidArgumentException {
        if (filterId != VisualFilterConfig.FILTER_ID_NORMAL) {
            media.changeFilter(new VisualFilterConfig(filterId));
        }
        RectF crop = cropRect(media.getWidth(), media.getHeight());
        if (crop != null) {
            media.setClipRectF(crop);
        }
        if (musicFilter >= 0) {
            media.setMusicFilterType(MusicFilterType.values()[musicFilter]);
        }
        if (speed != 1f) {
            media.setSpeed(speed);
        }
    }

    /** The centred crop of cropRatio in a w x h frame, in its pixels; null for no crop. */
    RectF cropRect(int w, int h) {
        if (cropRatio <= 0 || w <= 0 || h <= 0) {
            return null;
        }
        float cw = w, ch = h;
        if (w / (float) h > cropRatio) {
            cw = h * cropRatio;
        } else {
            ch = w / cropRatio;
        }
        float left = (w - cw) / 2, top = (h - ch) / 2;
        return new RectF(left, top, left + cw, top + ch);
    }
}
