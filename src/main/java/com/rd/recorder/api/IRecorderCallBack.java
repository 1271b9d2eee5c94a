package com.rd.recorder.api;

/**
 * What the recorder reports to the app.
 */
public interface IRecorderCallBack {
    /** The camera preview is open (result 1) or could not be opened. */
    void onPrepared(int result, String info);

    void onPermissionFailed(int result, String info);

    void onRecordBegin(int result, String info);

    /** The recording or the live stream ended: 1 or 4 for success, negative for an error. */
    void onRecordEnd(int result, String info);

    void onRecordFailed(int result, String info);

    /** Recorded seconds, live seconds and the live delay. */
    void onGetRecordStatus(int position, int liveSeconds, int delay);

    void onCamera(int result, String info);
}
