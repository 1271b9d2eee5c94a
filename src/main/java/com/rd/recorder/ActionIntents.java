/*
 * Carries the recorder's events as broadcasts of one action. The static factories build an intent
 * with an integer kind and the extras result, result_info, recordType and path. In a subclass that
 * implements the abstract callbacks, onReceive reads those same extras and picks a callback from
 * the kind and from whether recordType marks a live stream. Factories that leave result or
 * result_info to the caller depend on the caller adding them; otherwise onReceive reads 0 and
 * null.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The recorder's broadcasts (action {@link #ACTION}) and the receiver that turns them back into
 * calls: the factories put a kind and its values in the intent, onReceive dispatches on the kind.
 */
abstract class ActionIntents extends BroadcastReceiver {
    static final String ACTION = "com.rd.recorder.RECORDER_MESSAGE";
    /**
     * Names the extra that holds one of the kinds below. onReceive switches on it, and an intent
     * without it reads as 0 and goes to onIdle.
     */
    private static final String KIND = "kind";
    private static final int KIND_END = 1;
    private static final int KIND_FAILED = 2;
    private static final int KIND_RESULT = 3;
    private static final int KIND_MESSAGE = 4;
    private static final int KIND_TEXT = 5;
    private static final int KIND_SHOT = 6;
    private static final int KIND_CAMERA = 7;
    private static final int KIND_ERROR = 8;

    /**
     * Every factory starts here, so every intent carries ACTION and a kind.
     */
    private static Intent intent(int kind) {
        return new Intent(ACTION).putExtra(KIND, kind);
    }

    /** The end of a recording (recordType 2) or live stream (1) with its finish code. */
    static Intent createIntent(int recorderId, int recordType, int result, String info) {
        return intent(KIND_END).putExtra("recorderId", recorderId).putExtra("recordType", recordType)
                .putExtra("result", result).putExtra("result_info", info);
    }

    /** A recording or live stream that failed; the caller adds result and result_info. */
    static Intent createIntent(int recorderId, int recordType) {
        return intent(KIND_FAILED).putExtra("recorderId", recorderId).putExtra("recordType", recordType);
    }

    /** A result of starting; the caller adds result and result_info. */
    static Intent resultIntent(int recorderId, int recordType) {
        return intent(KIND_RESULT).putExtra("recorderId", recorderId).putExtra("recordType", recordType);
    }

    static Intent messageIntent(String message) {
        return intent(KIND_MESSAGE).putExtra("result_info", message);
    }

    static Intent textIntent(String text) {
        return intent(KIND_TEXT).putExtra("result_info", text);
    }

    static Intent errorIntent(int result, String info) {
        return intent(KIND_ERROR).putExtra("result", result).putExtra("result_info", info);
    }

    /** A camera failure (-2). */
    static Intent failureIntent(String info) {
        // The code is fixed at -2 here, so onCamera receives -2 for every intent built by this
        // factory.
        return intent(KIND_CAMERA).putExtra("result", -2).putExtra("result_info", info);
    }

    /** An error; the caller adds result and result_info. */
    static Intent actionIntent() {
        return intent(KIND_ERROR);
    }

    /** A snapshot's result: 1 with its path, else a failure. */
    static Intent create(int result, String path) {
        // Builds the same intent as createCaptureResult; onReceive hands its result and path to
        // onScreenShot.
        return createCaptureResult(result, path);
    }

    static Intent createCaptureResult(int result, String path) {
        return intent(KIND_SHOT).putExtra("result", result).putExtra("path", path);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with any other action reaches no callback.
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        // Missing extras fall back to result 0, result_info null and recordType 2. An intent
        // without recordType is therefore handled as a local recording, not a live stream.
        int result = intent.getIntExtra("result", 0);
        String info = intent.getStringExtra("result_info");
        boolean live = intent.getIntExtra("recordType", 2) == 1;
        switch (intent.getIntExtra(KIND, 0)) {
            case KIND_END:
                if (live) {
                    onLiveRecordEnd(context, result, info);
                } else {
                    onRecordEnd(context, result, info);
                }
                break;
            case KIND_FAILED:
                if (live) {
                    onLiveError(context, result, info);
                } else {
                    onLocalRecordFailed(context, result, info);
                }
                break;
            case KIND_RESULT:
                // Only a positive result counts as a start. For example, result 1 with recordType
                // 1 calls onLiveRecordBegin, while 0 or -1 goes to onError whatever the type.
                if (result > 0) {
                    if (live) {
                        onLiveRecordBegin(context, result, info);
                    } else {
                        onRecordBegin(context, result, info);
                    }
                } else {
                    onError(result, info);
                }
                break;
            case KIND_MESSAGE:
                // The message and text kinds pass 0 as the result, since their factories store
                // only result_info.
                onRecordEvent(0, info);
                break;
            case KIND_TEXT:
                onEvent(context, 0, info);
                break;
            case KIND_SHOT:
                // Only the snapshot kind reads the path extra.
                onScreenShot(context, result, intent.getStringExtra("path"));
                break;
            case KIND_CAMERA:
                onCamera(result, info);
                break;
            case KIND_ERROR:
                onError(result, info);
                break;
            // Kind 0 (no kind extra) or any unknown value ends in onIdle with the context.
            default:
                onIdle(context);
                break;
        }
    }

    public abstract void onScreenShot(Context context, int code, String path);

    public abstract void onIdle(Context context);

    public abstract void onIdle();

    public abstract void onLocalRecordFailed(Context context, int result, String msg);

    public abstract void onRecordEnd(Context context, int result, String info);

    public abstract void onRecordBegin(Context context, int result, String info);

    public abstract void onLiveError(Context context, int result, String msg);

    public abstract void onLiveRecordEnd(Context context, int result, String info);

    public abstract void onLiveRecordBegin(Context context, int result, String info);

    public abstract void onRecordStatus(Context context, int second, int strLen);

    public abstract void onCamera(int result, String msg);

    public abstract void onError(int result, String msg);

    public abstract void onEvent(Context context, int result, String info);

    public abstract void onRecordEvent(int result, String info);
}
