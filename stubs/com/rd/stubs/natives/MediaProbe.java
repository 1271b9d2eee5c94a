package com.rd.stubs.natives;

import android.graphics.BitmapFactory;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the engine's native media probe (libRdVECore): reads duration, size, rotation,
 * frame rate and audio format from the real file. MP4/MOV/M4A go to org.mp4parser:isoparser, a
 * GIF's header and frame delays are read here, other images go through BitmapFactory bounds.
 */
final class MediaProbe {
    int durationMs = -1;
    int width, height, rotation, fps, videoBitrate;
    int sampleRate, channels, audioBitrate, bitsPerSample;
    boolean allKeyFrames;

    private MediaProbe() {
    }

    /** Probes the file; null when it cannot be read as media. */
    static MediaProbe probe(String path) {
        if (path == null || !new File(path).isFile())
            return null;
        MediaProbe p = new MediaProbe();
        try {
            byte[] head = new byte[12];
            try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
                if (f.read(head) < 12)
                    return null;
            }
            String box = new String(head, 4, 4, "ISO-8859-1");
            String magic = new String(head, 0, 4, "ISO-8859-1");
            if (box.equals("ftyp") || box.equals("moov") || box.equals("mdat") || box.equals("wide") || box.equals("free"))
                p.readMp4(path);
            else if (magic.startsWith("GIF8"))
                p.readGif(path);
            else
                p.readImage(path);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return p.durationMs < 0 ? null : p;
    }

    /** Fills the engine's int[25] video and int[7] audio configurations. */
    void fill(int[] video, int[] audio) {
        if (video != null && video.length >= 12) {
            video[3] = videoBitrate;
            video[4] = fps;
            video[5] = width;
            video[6] = height;
            video[9] = rotation;
            video[10] = durationMs;
        }
        if (audio != null && audio.length >= 7 && sampleRate > 0) {
            audio[0] = sampleRate;
            audio[1] = channels;
            audio[4] = audioBitrate;
            audio[5] = bitsPerSample;
        }
    }

    private void readMp4(String path) throws IOException {
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox mvhd = Path.getPath(iso, "moov[0]/mvhd[0]");
            if (mvhd == null)
                return;
            long movieMs = mvhd.getTimescale() > 0 ? mvhd.getDuration() * 1000 / mvhd.getTimescale() : 0;
            for (Object o : Path.getPaths(iso, "moov[0]/trak")) {
                TrackBox trak = (TrackBox) o;
                MediaHeaderBox mdhd = Path.getPath(trak, "mdia[0]/mdhd[0]");
                String handler = ((org.mp4parser.boxes.iso14496.part12.HandlerBox) Path.getPath(trak, "mdia[0]/hdlr[0]")).getHandlerType();
                SampleTableBox stbl = trak.getSampleTableBox();
                long trackMs = mdhd != null && mdhd.getTimescale() > 0 ? mdhd.getDuration() * 1000 / mdhd.getTimescale() : 0;
                movieMs = Math.max(movieMs, trackMs);
                long samples = samples(stbl);
                long bits = stbl == null || stbl.getSampleSizeBox() == null ? 0 : bytes(stbl.getSampleSizeBox()) * 8;
                if ("vide".equals(handler) && width == 0) {
                    TrackHeaderBox tkhd = trak.getTrackHeaderBox();
                    rotation = rotation(tkhd.getMatrix());
                    boolean flip = rotation % 180 != 0;
                    width = (int) (flip ? tkhd.getHeight() : tkhd.getWidth());
                    height = (int) (flip ? tkhd.getWidth() : tkhd.getHeight());
                    fps = trackMs > 0 ? (int) Math.round(samples * 1000.0 / trackMs) : 0;
                    videoBitrate = trackMs > 0 ? (int) (bits * 1000 / trackMs) : 0;
                    allKeyFrames = stbl == null || stbl.getSyncSampleBox() == null;
                } else if ("soun".equals(handler) && sampleRate == 0) {
                    AudioSampleEntry entry = stbl == null ? null : Path.getPath(stbl, "stsd[0]/" + "mp4a[0]");
                    if (entry == null && stbl != null && stbl.getSampleDescriptionBox() != null
                            && stbl.getSampleDescriptionBox().getSampleEntry() instanceof AudioSampleEntry)
                        entry = (AudioSampleEntry) stbl.getSampleDescriptionBox().getSampleEntry();
                    if (entry == null)
                        continue;
                    sampleRate = (int) entry.getSampleRate();
                    channels = entry.getChannelCount();
                    bitsPerSample = entry.getSampleSize();
                    audioBitrate = trackMs > 0 ? (int) (bits * 1000 / trackMs) : 0;
                    ESDescriptorBox esds = Path.getPath(entry, "esds[0]");
                    if (audioBitrate <= 0 && esds != null && esds.getEsDescriptor() != null
                            && esds.getEsDescriptor().getDecoderConfigDescriptor() != null)
                        audioBitrate = (int) esds.getEsDescriptor().getDecoderConfigDescriptor().getAvgBitRate();
                }
            }
            durationMs = (int) movieMs;
        }
    }

    private static long samples(SampleTableBox stbl) {
        TimeToSampleBox stts = stbl == null ? null : stbl.getTimeToSampleBox();
        long n = 0;
        if (stts != null)
            for (TimeToSampleBox.Entry e : stts.getEntries())
                n += e.getCount();
        return n;
    }

    private static long bytes(SampleSizeBox stsz) {
        if (stsz.getSampleSize() > 0)
            return stsz.getSampleSize() * stsz.getSampleCount();
        long sum = 0;
        for (long s : stsz.getSampleSizes())
            sum += s;
        return sum;
    }

    private static int rotation(Matrix m) {
        if (Matrix.ROTATE_90.equals(m))
            return 90;
        if (Matrix.ROTATE_180.equals(m))
            return 180;
        if (Matrix.ROTATE_270.equals(m))
            return 270;
        return 0;
    }

    /** GIF: screen size from the header, duration from the frames' delays (1/100 s each). */
    private void readGif(String path) throws IOException {
        try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(path))) {
            byte[] h = new byte[13];
            if (in.read(h) < 13)
                return;
            width = le16(h, 6);
            height = le16(h, 8);
            if ((h[10] & 0x80) != 0)
                in.skip(3L << ((h[10] & 7) + 1));
            int delays = 0, frames = 0, b;
            while ((b = in.read()) > 0 && b != 0x3B) {
                if (b == 0x21) {
                    if (in.read() == 0xF9) {
                        byte[] gce = new byte[6];
                        in.read(gce);
                        delays += le16(gce, 2);
                        continue;
                    }
                    skipBlocks(in);
                } else if (b == 0x2C) {
                    byte[] d = new byte[9];
                    in.read(d);
                    if ((d[8] & 0x80) != 0)
                        in.skip(3L << ((d[8] & 7) + 1));
                    in.read();
                    skipBlocks(in);
                    frames++;
                }
            }
            durationMs = delays > 0 ? delays * 10 : frames * 100;
        }
    }

    private void readImage(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth > 0 && o.outHeight > 0) {
            width = o.outWidth;
            height = o.outHeight;
            durationMs = 0;
        }
    }

    private static void skipBlocks(InputStream in) throws IOException {
        int n;
        while ((n = in.read()) > 0)
            in.skip(n);
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }
}
