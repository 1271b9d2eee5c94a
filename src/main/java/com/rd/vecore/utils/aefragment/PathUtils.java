package com.rd.vecore.utils.aefragment;

import android.content.Context;

import java.io.File;

/**
 * The engine's folders under the work path given to RdVECore.initialize (or the app's files
 * folder): the work path itself for unpacked MVs, "temp" for temporary files, "assets" for files
 * copied out of the apk, "log" for the engine log.
 */
public class PathUtils {
    private static File root;

    public static void init(Context context, File extraFolder) {
        root = extraFolder;
        if (root == null) {
            root = context.getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
        }
        root.mkdirs();
    }

    private static String dir(String name) {
        // Before init, the system's temporary folder stands in for the work path.
        File base = root != null ? root : new File(System.getProperty("java.io.tmpdir"), "rd");
        File f = name.isEmpty() ? base : new File(base, name);
        f.mkdirs();
        return f.getAbsolutePath();
    }

    /**
     * Deletes the temporary files whose names start with prefix.
     */
    public static void resetCache(final String prefix) {
        File[] files = new File(getTempPath()).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(prefix)) {
                    f.delete();
                }
            }
        }
    }

    public static String getStorageDir() {
        return dir("");
    }

    public static String getTempPath() {
        return dir("temp");
    }

    public static String getAssetsDir() {
        return dir("assets");
    }

    public static String getFileLogPath() {
        return dir("log");
    }

    /**
     * A new file name in the temp folder: prefix, a unique number, "." and suffix.
     */
    public static String getTempFileNameForSdcard(String prefix, String suffix) {
        return new File(getTempPath(), prefix + System.nanoTime() + "." + suffix).getAbsolutePath();
    }

    /**
     * The path of name in the given subfolder of the assets folder ("" for the folder itself).
     */
    public static String getFilePath(String folder, String name) {
        File dir = new File(getAssetsDir(), folder);
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
