package com.rd.recorder.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names new files of the recorder in its root folder: a time stamp, a counter and the extension.
 */
public final class FileNameUtil {
    private static String rootDir;
    private static final AtomicInteger counter = new AtomicInteger();

    private FileNameUtil() {
    }

    public static void setRootDir(String dir) {
        rootDir = dir;
    }

    /** A path in the root folder (made if missing) for a new file with the extension. */
    public static String newFilePath(String extension) {
        File dir = new File(rootDir == null ? System.getProperty("java.io.tmpdir") : rootDir);
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_" + counter.incrementAndGet() + "." + extension;
        return new File(dir, name).getAbsolutePath();
    }
}
