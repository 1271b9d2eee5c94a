/*
 * Helpers for transitions and frame-based effects. findFrame picks which frame of a SparseArray to
 * show at a given time, toFilterParams turns a generic map into VisualM.FilterParams, and
 * createTransition maps a Transition's type to an OverlapTransition subclass. The methods are
 * static and keep no state beyond the log tag.
 */
package com.rd.vecore.utils.aefragment;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.rd.vecore.models.Transition;
import com.rd.vecore.models.TransitionType;
import com.rd.vecore.models.caption.FrameInfo;
import com.rd.vecore.models.caption.TimeArray;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;
import com.rd.xpk.editor.transition.TBlinkBlack;
import com.rd.xpk.editor.transition.TBlinkWhite;
import com.rd.xpk.editor.transition.TDown;
import com.rd.xpk.editor.transition.TGray;
import com.rd.xpk.editor.transition.TLeft;
import com.rd.xpk.editor.transition.TOverlap;
import com.rd.xpk.editor.transition.TRight;
import com.rd.xpk.editor.transition.TUp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransitionUtils {
    private static String TAG = TransitionUtils.class.getName();

    /**
     * Returns the frame to show at currentTime, chosen according to how many sections
     * frameTimeArrays holds. With three sections, the first is searched by time, the second loops,
     * and the third closes at duration unless isInfinite keeps looping. With two sections there is
     * no closing section. With any other count, the frame closest in time is taken. Null or empty
     * frames give null.
     */
    public static FrameInfo findFrame(int currentTime, SparseArray<FrameInfo> mFrames,
                                      ArrayList<TimeArray> frameTimeArrays, boolean isInfinite, int duration) {
        if (null == mFrames) return null;
        int size = mFrames.size();
        if (size <= 0) {
            return null;
        }
        // Frame spacing is the time between the first two frames; if that lookup throws, 100 ms
        // stays.
        int frameTime = 100;
        try {
            frameTime = mFrames.valueAt(1).time - mFrames.valueAt(0).time;
        } catch (Exception e) {
        }
        int arrayCount = frameTimeArrays.size();
        int minTime;
        FrameInfo fi = null;
        int pos;
        if (arrayCount == 3) {
            pos = frameTimeArrays.get(0).getDuration() / frameTime;
            TimeArray frameStart = frameTimeArrays.get(0);
            int startTime = frameStart.getDuration();
            // Inside the first section, the nearest frame among its first pos frames wins, with
            // ties going to the later frame. If pos is 0, the result stays null.
            if (currentTime <= startTime) {
                minTime = Math.abs(mFrames.valueAt(0).time - currentTime);
                for (int i = 0; i < pos; i++) {
                    FrameInfo frame = mFrames.valueAt(i);
                    int currentMinTime = Math.abs(frame.time - currentTime);
                    if (currentMinTime <= minTime) {
                        minTime = currentMinTime;
                        fi = frame;
                    }
                }
            } else if (isInfinite) {
                TimeArray frmTimeArray = frameTimeArrays.get(1);
                // The looping index is the section begin in frames plus the time past the first
                // section, wrapped by the loop length. Example: frameTime 40, begin 400, loop 800,
                // first section 400 and currentTime 1500 give 10 + (1100 % 800) / 40 = 17, which
                // is then clamped to the valid range.
                pos = frmTimeArray.getBegin() / frameTime
                        + (currentTime - startTime) % frmTimeArray.getDuration() / frameTime;
                pos = Math.max(0, Math.min(pos, mFrames.size() - 1));
                fi = mFrames.valueAt(pos);
            } else {
                TimeArray frmTimeArrayloop = frameTimeArrays.get(2);
                // Until the closing section starts, at duration minus its length, the middle
                // section keeps looping.
                if (currentTime < (duration - frmTimeArrayloop.getDuration())) {
                    TimeArray frmTimeArray = frameTimeArrays.get(1);
                    pos = frmTimeArray.getBegin() / frameTime
                            + (currentTime - startTime) % frmTimeArray.getDuration() / frameTime;
                    pos = Math.max(0, Math.min(pos, mFrames.size() - 1));
                    fi = mFrames.valueAt(pos);
                } else if (currentTime <= duration) {
                    // In the closing section, frames count back from its end. Example: end 2000,
                    // frameTime 40, duration 5000 and currentTime 4900 give 50 - 1 - 2 = 47.
                    pos = Math.min(size - 1,
                            Math.max(0, frmTimeArrayloop.getEnd() / frameTime - 1 - (duration - currentTime) / frameTime));
                    fi = mFrames.valueAt(pos);
                } else {
                    // Past duration, the last frame is held.
                    fi = mFrames.valueAt(size - 1);
                }
            }
        } else if (arrayCount == 2) {
            TimeArray frameStart = frameTimeArrays.get(0);
            int startTime = frameStart.getDuration();
            pos = startTime / frameTime;
            if (currentTime <= startTime) {
                minTime = Math.abs(mFrames.valueAt(0).time - currentTime);
                for (int i = 0; i < pos; i++) {
                    FrameInfo frame = mFrames.valueAt(i);
                    int currentMinTime = Math.abs(frame.time - currentTime);
                    if (currentMinTime <= minTime) {
                        minTime = currentMinTime;
                        fi = frame;
                    }
                }
            } else if (isInfinite) {
                TimeArray frmTimeArray = frameTimeArrays.get(1);
                pos = frmTimeArray.getBegin() / frameTime
                        + (currentTime - startTime) % frmTimeArray.getDuration() / frameTime;
                pos = Math.max(0, Math.min(pos, mFrames.size() - 1));
                fi = mFrames.valueAt(pos);
            } else {
                TimeArray frmTimeArray = frameTimeArrays.get(1);
                // With no closing section, nothing is picked from duration on, so null is
                // returned.
                if (currentTime < duration) {
                    pos = frmTimeArray.getBegin() / frameTime
                            + (currentTime - startTime) % frmTimeArray.getDuration() / frameTime;
                    pos = Math.max(0, Math.min(pos, mFrames.size() - 1));
                    fi = mFrames.valueAt(pos);
                }
            }

        } else {
            // Closest-in-time search over all frames, with later frames winning ties.
            minTime = Math.abs(mFrames.valueAt(0).time - currentTime);
            for (int i = 0; i < size; i++) {
                FrameInfo frame = mFrames.valueAt(i);
                int currentMinTime = Math.abs(frame.time - currentTime);
                if (currentMinTime <= minTime) {
                    minTime = currentMinTime;
                    fi = frame;
                }
            }
        }
        return fi;
    }

    /**
     * Copies each map entry into FilterParams by value type; entries of any other type are logged
     * and left out. A null or empty map gives null rather than empty params.
     */
    public static VisualM.FilterParams toFilterParams(HashMap<String, Object> map) {
        if (map != null && map.size() > 0) {
            VisualM.FilterParams param = new VisualM.FilterParams();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object val = entry.getValue();
                if (val instanceof Integer) {
                    param.put((String) entry.getKey(), (int) val);
                } else if (val instanceof String) {
                    param.put((String) entry.getKey(), (String) val);
                } else if (val instanceof Float) {
                    param.put((String) entry.getKey(), (float) val);
                } else if (val instanceof Rect) {
                    param.put((String) entry.getKey(), (Rect) val);
                } else if (val instanceof Point) {
                    param.put((String) entry.getKey(), (Point) val);
                } else if (val instanceof RectF) {
                    param.put((String) entry.getKey(), (RectF) val);
                } else if (val instanceof PointF) {
                    param.put((String) entry.getKey(), (PointF) val);
                } else {
                    Log.e(TAG, "fixTransitionParam: unknown type:" + val);
                }
            }
            return param;
        }
        return null;
    }

    /**
     * Maps the transition type to its OverlapTransition over the two clips for the given duration.
     * The gray type needs a non-null gray alpha path. Without one, and for any type not listed,
     * null is returned.
     */
    public static OverlapTransition createTransition(Transition transition, VisualM firstMo, VisualM lastMo,
                                                     int duration) {
        OverlapTransition overlap;
        if (transition.getType() == TransitionType.TRANSITION_OVERLAP) {
            overlap = new TOverlap(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_BLINK_BLACK) {
            overlap = new TBlinkBlack(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_BLINK_WHITE) {
            overlap = new TBlinkWhite(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_DOWN) {
            overlap = new TDown(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_UP) {
            overlap = new TUp(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_LEFT) {
            overlap = new TLeft(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_RIGHT) {
            overlap = new TRight(firstMo, lastMo, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_GRAY
                && transition.getGrayAlphaPath() != null) {
            overlap = new TGray(firstMo, lastMo, transition.getGrayAlphaPath(), duration);
        } else {
            overlap = null;
        }
        return overlap;
    }
}
