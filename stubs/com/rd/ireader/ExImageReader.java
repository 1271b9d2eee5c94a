/*
 * Replacement for com.rd.ireader.ExImageReader, outside code of the engine that can't be had:
 * only its start-up hook, which the engine and the recorder call once the libraries are loaded.
 */
package com.rd.ireader;

public class ExImageReader {
    private ExImageReader() {
    }

    /** The image reader needs no readying here. */
    public static void native_init() {
    }
}
