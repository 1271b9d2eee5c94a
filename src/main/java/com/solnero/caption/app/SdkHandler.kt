package com.solnero.caption.app

import android.content.Context
import android.util.Log
import cn.solnero.base.utils.L
import com.rd.veuisdk.ISdkCallBack

/**
 * What the editing layer tells the app: each exported video is logged when debug logging is on.
 */
class SdkHandler {
    val callBack: ISdkCallBack = ISdkCallBack { _: Context, videoPath: String ->
        if (L.isDebug) Log.d("SdkHandler", "exported $videoPath")
    }
}
