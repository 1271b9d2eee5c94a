package com.rd.lib.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File checks, copies, text reading and unzipping.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Progress of a copy: onProgress returns true to stop it; progress == max ends it. */
    public interface IExport2 {
        boolean onProgress(int progress, int max);

        void onError();
    }

    public static boolean isExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Also accepts "asset://" and "assets://" paths, checked against the context's assets. */
    public static boolean isExist(Context context, String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("asset")) {
            String name = path.replaceFirst("assets://", "").replaceFirst("asset://", "");
            try (InputStream in = context.getAssets().open(name)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return isExist(path);
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteAll(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Extracts the zip archive into the folder dstDir. */
    public static void unzip(String zipPath, String dstDir) throws IOException {
        File root = new File(dstDir);
        root.mkdirs();
        String rootPath = root.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /** The file's text in UTF-8, or null when it can't be read. */
    public static String readTxtFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies src to dst on the calling thread, reporting progress (0..100) to the listener if
     * any. Returns true when the copy is complete.
     */
    public static boolean syncCopyFile(File src, File dst, IExport2 listener) {
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        long total = Math.max(1, src.length());
        long done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                done += n;
                int progress = (int) Math.min(99, done * 100 / total);
                if (listener != null && listener.onProgress(progress, 100)) {
                    return false;
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError();
            }
            return false;
        }
        if (listener != null) {
            listener.onProgress(100, 100);
        }
        return true;
    }

    /** Copies src to dst on a pool thread, reporting through the listener from that thread. */
    public static void AsyncCopyFile(final File src, final File dst, final IExport2 listener) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                syncCopyFile(src, dst, listener);
            }
        });
    }
}
