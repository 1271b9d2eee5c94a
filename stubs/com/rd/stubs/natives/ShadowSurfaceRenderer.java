package com.rd.stubs.natives;

import com.rd.xpk.editor.SurfaceRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native GL renderer behind SurfaceRenderer (libRdVECoreImpl). Nothing is
 * drawn: it only owns the native context, which the Java side checks before handling events.
 */
@Implements(SurfaceRenderer.class)
public class ShadowSurfaceRenderer {
    @RealObject
    private SurfaceRenderer realObject;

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
