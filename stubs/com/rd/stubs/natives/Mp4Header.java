package com.rd.stubs.natives;

import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Writes an MP4 header (the sample tables of a video track and an AAC track, no sample data),
 * which is all the media probe reads. The recorder's stand-in writes its recordings with it, the
 * tests their media.
 */
public final class Mp4Header {

    /** A 25 fps video track and a 44.1 kHz stereo audio track. */
    public static File mp4(File file, int durationMs, int width, int height) throws IOException {
        return mp4(file, durationMs, width, height, 25, 44100, 2);
    }

    /** A video track at fps frames a second, and an audio track unless sampleRate is 0. */
    public static File mp4(File file, int durationMs, int width, int height, int fps, int sampleRate,
                           int channels) throws IOException {
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date(0));
        mvhd.setModificationTime(new Date(0));
        mvhd.setTimescale(1000);
        mvhd.setDuration(durationMs);
        mvhd.setNextTrackId(sampleRate > 0 ? 3 : 2);
        moov.addBox(mvhd);
        VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        avc1.setWidth(width);
        avc1.setHeight(height);
        // Each video sample gets a fixed 2000 bytes and each audio sample below a fixed 300; these
        // sizes describe no encoded frames.
        moov.addBox(track(1, "vide", avc1, durationMs, (int) ((long) durationMs * fps / 1000), 2000, width, height));
        if (sampleRate > 0) {
            AudioSampleEntry mp4a = new AudioSampleEntry(AudioSampleEntry.TYPE3);
            mp4a.setSampleRate(sampleRate);
            mp4a.setChannelCount(channels);
            mp4a.setSampleSize(16);
            // An AAC frame holds 1024 samples.
            moov.addBox(track(2, "soun", mp4a, durationMs, (int) ((long) durationMs * sampleRate / 1000 / 1024), 300, 0, 0));
        }
        // Only the ftyp and moov boxes are written: there is no mdat, and the sample tables lack
        // the chunk boxes (stsc, stco) that ISO 14496-12 requires, so the sample sizes point at no
        // data and the file can be probed but not played.
        try (FileChannel out = new FileOutputStream(file).getChannel()) {
            new FileTypeBox("isom", 512, Arrays.asList("isom", "mp42")).getBox(out);
            moov.getBox(out);
        }
        return file;
    }

    private static TrackBox track(int id, String handler, org.mp4parser.boxes.sampleentry.SampleEntry entry,
                                  int durationMs, int samples, int sampleBytes, int width, int height) {
        TrackBox trak = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setCreationTime(new Date(0));
        tkhd.setModificationTime(new Date(0));
        tkhd.setTrackId(id);
        tkhd.setDuration(durationMs);
        tkhd.setWidth(width);
        tkhd.setHeight(height);
        trak.addBox(tkhd);
        MediaBox mdia = new MediaBox();
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(new Date(0));
        mdhd.setModificationTime(new Date(0));
        mdhd.setTimescale(1000);
        mdhd.setDuration(durationMs);
        mdia.addBox(mdhd);
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType(handler);
        mdia.addBox(hdlr);
        MediaInformationBox minf = new MediaInformationBox();
        SampleTableBox stbl = new SampleTableBox();
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(entry);
        stbl.addBox(stsd);
        TimeToSampleBox stts = new TimeToSampleBox();
        stts.setEntries(Collections.singletonList(new TimeToSampleBox.Entry(samples, durationMs / Math.max(1, samples))));
        stbl.addBox(stts);
        SampleSizeBox stsz = new SampleSizeBox();
        long[] sizes = new long[samples];
        Arrays.fill(sizes, sampleBytes);
        stsz.setSampleSizes(sizes);
        stbl.addBox(stsz);
        minf.addBox(stbl);
        mdia.addBox(minf);
        trak.addBox(mdia);
        return trak;
    }
}
