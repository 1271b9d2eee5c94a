package com.rd.stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native side of ExSurfaceTexture (libRdVECoreImpl), the decoder's output
 * texture. Nothing is decoded: it only owns the native context.
 */
@Implements(className = "com.rd.xpk.editor.ExSurfaceTexture")
public class ShadowExSurfaceTexture {
    @RealObject
    private Object realObject;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakref) {
        Natives.setLong(realObject, "m_lNativeContext", Natives.newHandle());
    }

    @Implementation
    protected void native_release() {
        Natives.setLong(realObject, "m_lNativeContext", 0);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }
}
