/*
 * Parses a track of motion keyframes from JSON and turns it into move animations for the editor.
 * parse reads the frame size and the keyframe array, converting second values to milliseconds, and
 * Keyframe.fromJson turns each entry into normalized show and clip rectangles. toMediaObjects then
 * builds one animation for each neighbouring keyframe pair, clamped to the track duration and
 * offset by its begin time. It tags each animation with the gray flag taken from the theme's first
 * built-in effect. Scaling uses a matrix held by LayoutBounds, which fromJson resets before each
 * use.
 */
package com.rd.vecore.models.theme;

import android.graphics.RectF;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.M;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThemeTrack {
    final int beginTime;
    final int duration;
    final int width;
    final int height;
    final String type;
    final List<Keyframe> keyframes;

    private ThemeTrack(int begintime, int duration, int width, int height,
                       String type, List<Keyframe> keyframes) {
        super();
        this.beginTime = begintime;
        this.duration = duration;
        this.width = width;
        this.height = height;
        // A null or empty type becomes "normal".
        this.type = TextUtils.isEmpty(type) ? "normal" : type;
        this.keyframes = keyframes;
    }

    public List<M> toMediaObjects(ThemeInfo theme) {
        // Returns null for a track with no keyframes, and ThemeInfo skips it.
        if (keyframes.size() <= 0) {
            return null;
        }
        List<M> result = new ArrayList<M>();
        int filterType = 0;
        // Only the first built-in effect counts; without one the flag stays 0.
        for (ThemeEffect effect : theme.getEffects()) {
            if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                filterType = effect.getGrayBuildinFlag();
                break;
            }
        }
        AnimationEffects effect;
        for (int i = 0; i < keyframes.size(); i++) {
            // Each pair needs a next keyframe whose time is above 0, so the last keyframe starts
            // no animation. For example, beginTime 2000, duration 3000 and keyframe times 0, 1500
            // and 4000 give moves from 2000 to 3500 and from 3500 to 5000, with 4000 clamped to
            // 3000.
            if (i + 1 < keyframes.size()
                    && keyframes.get(i + 1).time > 0) {
                Keyframe fromKeyframe = keyframes.get(i);
                Keyframe toKeyframe = keyframes.get(i + 1);
                effect = new AnimationEffects(
                        M.AnimationType.MO_ANIMATION_TYPE_MOVE,
                        beginTime + Math.min(fromKeyframe.time, duration),
                        beginTime + Math.min(toKeyframe.time, duration));
                effect.setShowRectangle(fromKeyframe.showRect,
                        toKeyframe.showRect);
                effect.setClipRectangle(fromKeyframe.clipRect,
                        toKeyframe.clipRect);
                effect.setFilterType(filterType);
                // Fade in comes from the starting keyframe and fade out from the ending one.
                effect.setFadeInOut(fromKeyframe.fadeIn, toKeyframe.fadeOut);
                result.add(effect);
            }
        }
        return result;
    }

    public static ThemeTrack parse(JSONObject object) {
        // Any missing or mistyped field, including type, throws JSONException, which is printed,
        // and the method then returns null.
        try {
            JSONArray tracks = object.getJSONArray("tracks");
            int width = object.getInt("w");
            int height = object.getInt("h");
            List<Keyframe> keyframes = new ArrayList<Keyframe>();
            for (int i = 0; tracks != null && (i < tracks.length());
                    i++) {
                Keyframe keyframe = Keyframe.fromJson(width, height, tracks.getJSONObject(i));
                if (keyframe != null) {
                    keyframes.add(keyframe);
                }
            }
            // Times in the JSON are in seconds, so 1.5 becomes 1500.
            return new ThemeTrack((int) (object.getDouble("begintime") * 1000),
                    (int) (object.getDouble("duration") * 1000), width, height, object.getString("type"),
                    keyframes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class Keyframe {
        int time;
        float offsetX;
        float offsetY;
        int centerX;
        int centerY;
        RectF showRect;
        RectF clipRect;
        float scaleX;
        float scaleY;
        int fadeIn;
        int fadeOut;

        static Keyframe fromJson(int width, int height, JSONObject object)
                throws JSONException {
            Keyframe frame = new Keyframe();
            frame.time = (int) (object.getDouble("tp") * 1000);
            // Offsets are measured from the frame center: with width 100, an x of 60 gives offsetX
            // 10, and the show rectangle spans 10 to 110 before normalizing.
            frame.offsetX = (float) object.getDouble("x") - width / 2f;
            frame.offsetY = (float) object.getDouble("y") - height / 2f;
            frame.centerX = object.getInt("cx");
            frame.centerY = object.getInt("cy");
            frame.scaleX = (float) object.getDouble("sw");
            // A zero scale is treated as 1, meaning no scaling.
            if (frame.scaleX == 0) {
                frame.scaleX = 1;
            }
            frame.scaleY = (float) object.getDouble("sh");
            if (frame.scaleY == 0) {
                frame.scaleY = 1f;
            }
            frame.showRect = new RectF(frame.offsetX, frame.offsetY,
                    frame.offsetX + width, frame.offsetY + height);
            // When both scales exceed 1, the zoom is done by clipping: the full frame is shrunk by
            // 1/scale about the center point, so a 100 by 100 frame with scale 2 about (50, 50)
            // clips to 25..75, stored as 0.25..0.75. The show rectangle stays unscaled.
            if (frame.scaleX > 1 && frame.scaleY > 1) {
                RectF r = new RectF(0, 0, width, height);
                frame.clipRect = new RectF(r);
                LayoutBounds.getInstance().matrix.reset();
                LayoutBounds.getInstance().matrix.setScale(1f / frame.scaleX, 1f
                        / frame.scaleY, frame.centerX, frame.centerY);
                LayoutBounds.getInstance().matrix.mapRect(frame.clipRect, r);
                frame.clipRect.left = frame.clipRect.left / width;
                frame.clipRect.right = frame.clipRect.right / width;
                frame.clipRect.top = frame.clipRect.top / height;
                frame.clipRect.bottom = frame.clipRect.bottom / height;
            } else if (frame.scaleX != 1
                    || frame.scaleY != 1) {
                RectF r = new RectF(frame.showRect);
                LayoutBounds.getInstance().matrix.reset();
                LayoutBounds.getInstance().matrix.setScale(frame.scaleX,
                        frame.scaleY, frame.centerX, frame.centerY);
                LayoutBounds.getInstance().matrix.mapRect(frame.showRect, r);
            }
            // The show rectangle is stored as fractions of the frame size, so 10..110 over a width
            // of 100 becomes 0.1..1.1 and may extend past the 0..1 range.
            frame.showRect.left /= width;
            frame.showRect.right /= width;
            frame.showRect.top /= height;
            frame.showRect.bottom /= height;
            frame.fadeIn = (int) (object.getDouble("fi") * 1000);
            frame.fadeOut = (int) (object.getDouble("fo") * 1000);
            return frame;
        }
    }

}
