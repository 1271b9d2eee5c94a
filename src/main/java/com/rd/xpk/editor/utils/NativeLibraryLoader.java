/*
 * Loads three native libraries in a fixed order and then initializes the renderer's native side,
 * skipping all of it once the static flag is set.
 */
package com.rd.xpk.editor.utils;

import com.rd.xpk.editor.SurfaceRenderer;

public class NativeLibraryLoader {
    private static boolean sLibraryLoaded = false;
    
    public static boolean isLibraryLoaded() {
        return sLibraryLoaded;
    }
    
    public static void loadLibrary() {
        if (!sLibraryLoaded) {
            System.loadLibrary("RdBase");
            System.loadLibrary("RdVECore");
            System.loadLibrary("RdVECoreImpl");
            SurfaceRenderer.initializeNative();
            // Set only after every load succeeds, so a failed load leaves it false.
            sLibraryLoaded = true;
            
        }
    }
}
