package com.rd.recorder.util;

import com.rd.lib.utils.LogUtil;

/**
 * The recorder's diagnostic log, written while debug logging is on.
 */
public final class DebugLog {
    private static final String TAG = "RecorderDebug";

    private DebugLog() {
    }

    public static void log(String message) {
        LogUtil.i(TAG, message);
    }

    public static void log(Throwable e) {
        LogUtil.e(TAG, String.valueOf(e));
    }
}
