/*
 * Each native handle maps to a Playlist in a static map. OpenM3U8 parses the file, summing the
 * #EXTINF seconds and resolving each non-comment line against the playlist file's own URL.
 * StartDownload fails without an opened playlist and otherwise starts a daemon thread on each
 * call. StopDownload only sets a flag checked between segments, so a segment in progress still
 * finishes. An I/O failure silently ends the download, and Duration ignores its profile argument.
 */
package com.rd.stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for libm3u8downloader behind M3U8DownloaderImpl: reads an HLS playlist file
 * (#EXTINF durations, segment lines, #EXT-X-ENDLIST) and downloads its segments one after another
 * into the output file on a worker thread, reporting the percentage through
 * M3U8DownloaderImpl.notifyFromNative.
 */
@Implements(className = "com.rd.vecore.M3U8DownloaderImpl")
public class ShadowM3U8DownloaderImpl {
    private static final Map<Long, Playlist> contexts = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeInit(Object weak) {
        long handle = Natives.newHandle();
        contexts.put(handle, new Playlist(weak));
        return handle;
    }

    @Implementation
    protected static void nativeFinalize(long context) {
        StopDownload(context);
        contexts.remove(context);
    }

    @Implementation
    protected static boolean OpenM3U8(long context, String playlistFile) {
        Playlist p = contexts.get(context);
        if (p == null)
            return false;
        try {
            p.open(new File(playlistFile));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static void CloseM3U8(long context) {
        Playlist p = contexts.get(context);
        if (p != null)
            p.segments = null;
    }

    @Implementation
    protected static boolean IsOpened(long context) {
        Playlist p = contexts.get(context);
        return p != null && p.segments != null;
    }

    @Implementation
    protected static boolean PlaylistEof(long context) {
        Playlist p = contexts.get(context);
        return p != null && p.ended;
    }

    @Implementation
    protected static double Duration(long context, int profile) {
        Playlist p = contexts.get(context);
        return p == null ? 0 : p.duration;
    }

    @Implementation
    protected static boolean StartDownload(long context, String outputPath, double preloadSec, double positionSec) {
        Playlist p = contexts.get(context);
        if (p == null || p.segments == null)
            return false;
        p.stopped = false;
        Thread t = new Thread(() -> p.download(new File(outputPath)), "m3u8-download");
        t.setDaemon(true);
        t.start();
        return true;
    }

    @Implementation
    protected static void StopDownload(long context) {
        Playlist p = contexts.get(context);
        if (p != null)
            p.stopped = true;
    }

    private static final class Playlist {
        final Object weak;
        volatile List<URL> segments;
        volatile boolean stopped, ended;
        double duration;

        Playlist(Object weak) {
            this.weak = weak;
        }

        void open(File file) throws IOException {
            List<URL> list = new ArrayList<>();
            double total = 0;
            boolean end = false;
            URL base = file.toURI().toURL();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("#EXTINF:"))
                    total += Double.parseDouble(line.substring(8).split(",")[0]);
                else if (line.equals("#EXT-X-ENDLIST"))
                    end = true;
                else if (!line.isEmpty() && !line.startsWith("#"))
                    list.add(new URL(base, line));
            }
            duration = total;
            ended = end;
            segments = list;
        }

        void download(File out) {
            List<URL> list = segments;
            try (OutputStream o = new FileOutputStream(out)) {
                for (int i = 0; i < list.size() && !stopped; i++) {
                    try (InputStream in = list.get(i).openStream()) {
                        in.transferTo(o);
                    }
                    notifyProgress((i + 1) * 100 / list.size());
                }
            } catch (IOException e) {
                // the download ends where the failing segment begins
            }
        }

        private void notifyProgress(int percent) {
            try {
                Class<?> impl = Class.forName("com.rd.vecore.M3U8DownloaderImpl", false,
                        ShadowM3U8DownloaderImpl.class.getClassLoader());
                impl.getMethod("notifyFromNative", Object.class, int.class).invoke(null, weak, percent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
