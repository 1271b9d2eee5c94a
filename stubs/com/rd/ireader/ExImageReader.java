/*
 * Replacement for com.rd.ireader.ExImageReader, outside code of the engine that can't be had:
 * only its start-up hook, which the engine and the recorder call once the libraries are loaded.
 */
package com.rd.ireader;

public class ExImageReader {
    private static volatile boolean initialized;

    private ExImageReader() {
    }

    /** Readies the image reader; further calls do nothing. */
    public static void native_init() {
        initialized = true;
    }
}
