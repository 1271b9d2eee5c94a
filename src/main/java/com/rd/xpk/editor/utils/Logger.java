package com.rd.xpk.editor.utils;

import android.util.Log;

/**
 * The engine's log: each level goes to android.util.Log with the same tag, message and throwable;
 * debug and info only while EditorUtils was initialized with debugging on.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        if (EditorUtils.isDebuggable())
            Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (EditorUtils.isDebuggable())
            Log.d(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        if (EditorUtils.isDebuggable())
            Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (EditorUtils.isDebuggable())
            Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
