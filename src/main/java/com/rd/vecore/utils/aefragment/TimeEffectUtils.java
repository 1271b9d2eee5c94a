/*
 * Applies a time effect to a clip list through a handler looked up by effect type in a static map,
 * which the static initializer fills for SLOW and REPEAT. applyEffect calls the handler only when
 * start time is before end time. Otherwise, or when no handler exists for the type, it logs and
 * returns null. The two package helpers clone a VideoObject with playback settings and pull the
 * first video out of a list.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.lib.utils.LogUtil;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.effect.EffectConfig;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeEffectUtils {
    private static String TAG = "TimeEffectUtils";
    private static Map<EffectType, EffectHandler> effectHandlers = new HashMap<EffectType, EffectHandler>();

    static {
        registerHandler(EffectType.SLOW, new SlowTimeEffectGenerator());
        registerHandler(EffectType.REPEAT, new RepeatEffectHandler());
    }

    static VideoObject prepareVideoObject(VideoObject mo) {
        // The settings go on the clone: enableForceSW and enablePreloading are switched on and
        // audio is unmuted.
        VideoObject mED = (VideoObject) mo.clone();
        mED.enableForceSW(true);
        mED.enablePreloading(true);
        mED.setAudioMute(false);
        return mED;
    }

    static VideoObject getFirstVideoObject(List<VisualM> sourceList) {
        // Only the first entry is read, or its first child if it is an MGroup. An empty list
        // throws, and a non-video entry fails the cast.
        VisualM sourceMo = sourceList.get(0);
        if (sourceMo instanceof MGroup) {
            MGroup g = (MGroup) sourceMo;
            return (VideoObject) g.getChildAt(0);
        } else {
            VideoObject mo = (VideoObject) sourceMo;
            return mo;
        }
    }

    public interface EffectHandler {
        List<VisualM> apply(List<VisualM> sourceList, float startTime, float endTime, Object... params);
    }

    private static void registerHandler(EffectType mtype, EffectHandler handler) {
        effectHandlers.put(mtype, handler);
    }

    public static List<VisualM> applyEffect(EffectConfig config, List<VisualM> sourceList, Object... params) {
        EffectHandler handler = effectHandlers.get(config.getType());
        if (config.getStartTime() < config.getEndTime() && handler != null) {
            return handler.apply(sourceList, config.getStartTime(), config.getEndTime(), params);
        } else {
            LogUtil.i(TAG, "parseEffect: null");
            return null;
        }
    }
}
