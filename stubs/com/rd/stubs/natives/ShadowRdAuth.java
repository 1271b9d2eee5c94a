package com.rd.stubs.natives;

import android.content.Context;

import com.rd.auth.RdAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the licence server behind RdAuth's natives (libRdBase), which always refuses: no
 * item is activated, every export check answers code 2002 through RdAuth.getExportJson, and a
 * live-stream request is answered with a failure through RdAuth.getJniRtmp.
 */
@Implements(RdAuth.class)
public class ShadowRdAuth {
    @Implementation
    protected static void checkAppkey(Context context, String appKey, String appSecret, String appKeyV1,
                                      String appSecretV1, String signedParam) {
    }

    @Implementation
    protected static int enableItem(int type) {
        return RdAuth.AUTH_NONACTIVATED;
    }

    @Implementation
    protected static void checkExport(Context context, String signedParam) {
        answer("getExportJson", "{\"code\":2002,\"message\":\"This key may not export.\"}");
    }

    @Implementation
    protected static void getLiveRtmp(String uid) {
        answer("getJniRtmp", "{\"code\":2002,\"message\":\"Live streaming is not activated.\"}");
    }

    private static void answer(String callback, String json) {
        Natives.callStatic(RdAuth.class, callback, new Class<?>[]{String.class}, json);
    }
}
