/*
 * Static logging facade: each method passes its tag, message and optional Throwable unchanged to
 * the same-named Logger method, with debug, info, warn and error each offered with and without a
 * Throwable.
 */
package com.rd.vecore.utils;

import com.rd.xpk.editor.utils.Logger;

/**
 * Log封装
 */
public class Log {
    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Logger.debug(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Logger.info(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Logger.warn(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Logger.error(tag, msg, tr);
    }
}
