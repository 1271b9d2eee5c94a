package com.rd.veuisdk;

import android.content.Context;

/**
 * What the editing layer tells the app: the video that an export has written.
 */
public interface ISdkCallBack {
    /**
     * @param context   the screen that exported
     * @param videoPath the file written
     */
    void onGetVideo(Context context, String videoPath);
}
