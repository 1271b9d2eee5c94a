/*
 * Wraps android.util.Log so that nothing is written until enableDebug(true) is called. The
 * one-argument w and e use the tag set by setTag.
 */
package com.rd.lib.utils;

import android.util.Log;

/**
 * Log output that is written only while debugging is enabled, under a settable default tag.
 */
public final class LogUtil {
    /**
     * Off by default, so logging stays silent in any build that never enables it.
     */
    private static boolean debug = false;
    private static String tag = "LogUtil";

    private LogUtil() {
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void setTag(String defaultTag) {
        tag = defaultTag;
    }

    public static void v(String t, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        if (debug) Log.v(t, String.valueOf(msg));
    }

    public static void i(String t, String msg) {
        if (debug) Log.i(t, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(tag, msg);
    }

    public static void w(String t, String msg) {
        if (debug) Log.w(t, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(tag, msg);
    }

    public static void e(String t, String msg) {
        if (debug) Log.e(t, String.valueOf(msg));
    }
}
