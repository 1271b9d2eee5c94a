/*
 * Static helpers that need no instance. init keeps a context that getMetrics, and so dpToPixel,
 * use; without init they fall back to the system display metrics. The other methods take their
 * context or asset manager as arguments, read the running SDK level, or stream assets.
 */
package com.rd.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device, display, network and asset helpers shared by the engine and the recorder.
 */
public final class CoreUtils {
    private static Context appContext;

    private CoreUtils() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed, so an Activity given here is
        // not held by the static field. The passed context is used only when it has no application
        // context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static DisplayMetrics getMetrics() {
        return appContext != null ? appContext.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPixel(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * getMetrics().density);
    }

    public static int getTargetSdk(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * @return 0 without a connected network, 1 on Wi-Fi, 2 on any other connection
     */
    public static int checkNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as not connected,
        // so both return 0.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Copies the asset to the file at dst, creating its folder. */
    public static void assetRes2File(AssetManager assets, String asset, String dst) throws IOException {
        File out = new File(dst);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (InputStream in = assets.open(asset); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; an existing file at
            // dst is overwritten.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
    }

    /** The asset's length in bytes. */
    public static long getAssetResourceLen(AssetManager assets, String asset) throws IOException {
        long len = 0;
        // Finds the length by reading the whole asset, so the cost grows with its size; an unknown
        // asset makes open throw IOException.
        try (InputStream in = assets.open(asset)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                len += n;
            }
        }
        return len;
    }
}
