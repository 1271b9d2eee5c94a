package com.rd.recorder.api;

import android.content.Context;

import com.rd.recorder.RecorderCore2;

/**
 * The recorder's static entry: debug logging and initialisation, handed to RecorderCore2.
 */
public final class RecorderCore {
    private RecorderCore() {
    }

    public static void setDebugable(boolean debug) {
        RecorderCore2.getInstance().setDebug(debug);
    }

    /**
     * Loads the recorder, checks the app key and sets the folder for its files. appSign is the
     * channel the key was signed for. Returns false for an empty key.
     */
    public static boolean initialize(Context context, String appKey, String appSecret, String appSign, String recorderDir) {
        return RecorderCore2.getInstance().init(context, appKey, appSecret, recorderDir, appSign);
    }
}
