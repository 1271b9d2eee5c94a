package com.rd.recorder.api;

/**
 * A recorder callback that also hears of snapshots: result 1 with the file's path, else failure.
 */
public interface IRecorderCallBackShot extends IRecorderCallBack {
    void onScreenShot(int result, String path);
}
