package com.rd.veuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InitializeException;

import java.io.File;

/**
 * The editing layer's entry: initialises the engine and opens the album, editor and one-tool
 * screens, each of which reports back to the caller with RESULT_OK once its export is written.
 */
public class SdkEntry {
    private static final String TAG = "SdkEntry";
    static ISdkCallBack sCallBack;
    private static boolean sDebugLog;

    public static void enableDebugLog(boolean enable) {
        sDebugLog = enable;
    }

    /**
     * Creates the work folder and initialises the engine, the licence key being its sign.
     *
     * @return whether the engine is ready
     */
    public static boolean initialize(Context context, String workPath, String appKey, String appSecret,
                                     String licenseKey, ISdkCallBack callBack) {
        sCallBack = callBack;
        if (workPath != null) {
            new File(workPath).mkdirs();
        }
        try {
            RdVECore.initialize(context, workPath, appKey, appSecret, licenseKey, sDebugLog);
        } catch (InitializeException e) {
            Log.e(TAG, "initialize failed", e);
        }
        return RdVECore.isInitialized();
    }

    /** Album, then editor, then export. */
    public static void selectMedia(Context context, int requestCode) {
        start(context, new Intent(context, AlbumActivity.class), requestCode);
    }

    public static void videoFilter(Context context, String videoPath, int requestCode) {
        start(context, ToolActivity.intent(context, ToolActivity.FILTER, videoPath), requestCode);
    }

    public static void videoCrop(Context context, String videoPath, int requestCode) {
        start(context, ToolActivity.intent(context, ToolActivity.CROP, videoPath), requestCode);
    }

    public static void videoSoundEffect(Context context, String videoPath, int requestCode) {
        start(context, ToolActivity.intent(context, ToolActivity.SOUND, videoPath), requestCode);
    }

    public static void videoSpeed(Context context, String videoPath, int requestCode) {
        start(context, ToolActivity.intent(context, ToolActivity.SPEED, videoPath), requestCode);
    }

    /** Cancels and releases a running export; safe to call again. */
    public static void onExitApp(Context context) {
        Exporter.releaseRunning();
    }

    private static void start(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
