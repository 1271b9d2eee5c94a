/*
 * Wraps a native M3U8 playlist downloader. Each instance creates a native context when it is
 * constructed, and every public method forwards to a static native method with that context.
 * Native code reports back through notifyFromNative, which turns the weak reference it was given
 * into the live downloader and passes the integer on to the registered listener. The context is
 * released once, in finalize.
 */
package com.rd.vecore;

import java.lang.ref.WeakReference;

class M3U8DownloaderImpl implements RdVECoreHelper.M3U8Downloader {
    /**
     * A field initializer runs before any constructor body, so the context exists before any
     * method can use it. Passing a weak reference means the handle held for callbacks does not by
     * itself keep this object reachable.
     */
    private long m_lNativeContext = nativeInit(new WeakReference<M3U8DownloaderImpl>(this));
    //JNI methods
    private static native long nativeInit(Object weak);                //instance init

    private static native void nativeFinalize(long nativeContext);        //finalize

    private static native boolean OpenM3U8(long nativeContext, String strPlayListFile);

    private static native void CloseM3U8(long nativeContext);

    private static native boolean PlaylistEof(long nativeContext);

    private static native boolean IsOpened(long nativeContext);

    private static native double Duration(long nativeContext, int iProfilIndex);

    private static native boolean StartDownload(long nativeContext, String strOutputPath, double dPreloadDurationInSec, double dPlayingPositionInSec);

    private static native void StopDownload(long nativeContext);

    private RdVECoreHelper.DownloadListener downloadListener;

    @Override
    public void setOnDownloadListener(RdVECoreHelper.DownloadListener listener) {
        // Read from notifyFromNative on each callback. Callbacks that arrive while it is null are
        // dropped.
        this.downloadListener = listener;
    }

    @Override
    public boolean OpenM3U8(String strPlayListFile) {
        return OpenM3U8(m_lNativeContext, strPlayListFile);
    }

    @Override
    public void CloseM3U8() {
        CloseM3U8(m_lNativeContext);
    }

    @Override
    public boolean IsOpened() {
        return IsOpened(m_lNativeContext);
    }

    @Override
    public boolean PlaylistEof() {
        return PlaylistEof(m_lNativeContext);
    }

    @Override
    public double Duration(int iProfilIndex) {
        return Duration(m_lNativeContext, iProfilIndex);
    }

    @Override
    public boolean StartDownload(String strOutputPath,
                                 double dPreloadDurationInSec, double dPlayingPositionInSec) {
        // Both the preload length and the playing position are passed to native code in seconds.
        return StartDownload(m_lNativeContext, strOutputPath,
                dPreloadDurationInSec, dPlayingPositionInSec);
    }

    @Override
    public void StopDownload() {
        StopDownload(m_lNativeContext);
    }

    /**
     * Releases the native context when this object is finalized.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            // Zeroing after the free means a second finalize does not free the same context again.
            if (m_lNativeContext != 0) {
                nativeFinalize(m_lNativeContext);
                m_lNativeContext = 0;
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Receives the weak reference that was given to nativeInit. It returns quietly if that
     * reference is null or the downloader has already been collected.
     */
    public static void notifyFromNative(Object weakClass, int arg1) {
        @SuppressWarnings("unchecked")
        WeakReference<M3U8DownloaderImpl> weakReference = (WeakReference<M3U8DownloaderImpl>) weakClass;
        M3U8DownloaderImpl downloader = weakReference == null ? null : weakReference.get();
        if (downloader == null)
            return;
        if (downloader.downloadListener != null) {
            downloader.downloadListener.onDownload(arg1);
        }
    }
}
