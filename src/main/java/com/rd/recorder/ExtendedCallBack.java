package com.rd.recorder;

import com.rd.recorder.api.IRecorderCallBack;

/**
 * A recorder callback that also hears of live status changes (such as 3, reconnected).
 */
public interface ExtendedCallBack extends IRecorderCallBack {
    void onStatus(int status, String info);
}
