/*
 * Builds a project through VirtualVideo, then checks its preview, its export and its computed
 * duration. The project has a trimmed and sped-up clip, an image scene, an overlap transition,
 * filtered music, a caption, an effect, a watermark and a trailer. setUp writes a 6 s 640x360
 * video, an 8 s audio file and a 200x100 red PNG for these to use. The preview checks build onto a
 * VirtualVideoView and idle the main looper for building and playback.
 * durationFollowsTrimSpeedAndTransitions reads getDuration from the VirtualVideo itself, without
 * building.
 */
package com.rd.vecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.rd.auth.RdAuth;
import com.rd.stubs.natives.Mp4Header;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.EffectInfo;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.Trailer;
import com.rd.vecore.models.Transition;
import com.rd.vecore.models.TransitionType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.Watermark;
import com.rd.vecore.models.caption.CaptionLiteObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualVideoTest {
    private Application app;
    private File video, image, music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's keys: no secret, so RdAuth makes no export check
        RdVECore.initialize(app, new File(app.getCacheDir(), "rd").getPath(), "key", null, false);
        RdAuth.init(app, "key", null);
        // 6000 ms of video, which playedLength relies on for its 6 s baseline.
        video = Mp4Header.mp4(new File(app.getCacheDir(), "project-clip.mp4"), 6000, 640, 360);
        music = Mp4Header.mp4(new File(app.getCacheDir(), "project-song.m4a"), 8000, 0, 0);
        image = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.RED);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Video trimmed 1..5 s at speed 2 (2 s), a 3 s image, a 0.5 s fade between them. */
    private VirtualVideo project() throws Exception {
        VirtualVideo vv = new VirtualVideo();
        MediaObject clip = new MediaObject(video.getPath());
        // Trimming to 1..5 s leaves 4 s, and speed 2 halves that to 2 s.
        clip.setTimeRange(1, 5);
        clip.setSpeed(2);
        clip.setClipRectF(new RectF(0, 0, 320, 180));
        clip.changeFilter(new VisualFilterConfig(VisualFilterConfig.FILTER_ID_GRAY));
        Scene first = VirtualVideo.createScene();
        first.addMedia(clip);
        // The overlap after the first scene takes its 0.5 s out of the total.
        first.setTransition(new Transition(TransitionType.TRANSITION_OVERLAP).setDuration(0.5f));
        Scene second = VirtualVideo.createScene();
        second.addMedia(new MediaObject(image.getPath()).setIntrinsicDuration(3));
        vv.addScene(first).addScene(second);
        Music song = VirtualVideo.createMusic(music.getPath());
        song.setMusicFilter(MusicFilterType.MUSIC_FILTER_BOY);
        vv.addMusic(song);
        vv.addSubtitle(new CaptionLiteObject(image.getPath(), 200, 100)
                .setTimelineRange(0, 1).setShowRectF(new RectF(0.1f, 0.1f, 0.4f, 0.3f)));
        EffectInfo effect = new EffectInfo(EffectType.TREMBLE);
        effect.setTimeRange(0.5f, 1.5f);
        vv.addEffect(effect);
        Watermark mark = new Watermark(image.getPath());
        mark.setShowRect(new RectF(0.8f, 0.8f, 1, 1));
        vv.setWatermark(mark);
        vv.setTrailer(new Trailer(image.getPath(), 1, 0.5f));
        return vv;
    }

    @Test
    public void projectIsPreviewedAndExported() throws Exception {
        VirtualVideoView view = new VirtualVideoView(app, null);
        final List<String> events = new ArrayList<>();
        // Only prepared and completed are logged; position updates are ignored.
        view.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            public void onPlayerPrepared() {
                events.add("prepared");
            }

            public void onPlayerCompletion() {
                events.add("completed");
            }

            public void onGetCurrentPosition(float position) {
            }
        });
        VirtualVideo preview = project();
        preview.build(view);
        // Building prepares on the main looper, so idling it delivers onPlayerPrepared.
        ShadowLooper.idleMainLooper();
        assertTrue(events.contains("prepared"));
        // the engine has the whole project (its stand-in adds the trailer's time to it)
        assertTrue(view.getDuration() >= 4.5f);
        view.start();
        // Idles the whole duration plus a 500 ms margin, so playback reaches its end.
        ShadowLooper.idleMainLooper((long) (view.getDuration() * 1000) + 500, TimeUnit.MILLISECONDS);
        assertTrue(events.contains("completed"));

        // the export reports its start, rising progress and a successful end, and writes the file
        File out = new File(app.getCacheDir(), "out.mp4");
        final List<Integer> results = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        project().export(app, out.getPath(), new VideoConfig().setVideoSize(640, 360),
                new ExportListener() {
                    public void onExportStart() {
                        // 0 marks the start, so results holds two entries once the end result
                        // arrives.
                        results.add(0);
                    }

                    public boolean onExporting(int value, int max) {
                        progress.add(value);
                        return true;
                    }

                    public void onExportEnd(int result) {
                        results.add(result);
                    }
                });
        // The loop runs up to 50 rounds of 100 ms, 5 s of looper time, until both the start and
        // the end are recorded.
        for (int i = 0; i < 50 && results.size() < 2; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Integer.valueOf(0), results.get(0));
        // Progress must be reported more than once, and the last value must be above the first.
        assertTrue(progress.size() > 1 && progress.get(0) < progress.get(progress.size() - 1));
        assertEquals(Integer.valueOf(VirtualVideo.RESULT_SUCCESS), results.get(1));
        assertTrue(out.length() > 0);
    }

    @Test
    public void durationFollowsTrimSpeedAndTransitions() throws Exception {
        VirtualVideo vv = project();
        // 2 s clip + 3 s image - 0.5 s fade
        assertEquals(4.5f, vv.getDuration(), 0.001f);
        VirtualVideo blink = new VirtualVideo();
        Scene a = VirtualVideo.createScene();
        // 0..3 s at normal speed plays for 3 s.
        a.addMedia(new MediaObject(video.getPath()).setTimeRange(0, 3));
        a.setTransition(new Transition(TransitionType.TRANSITION_BLINK_WHITE).setDuration(1));
        Scene b = VirtualVideo.createScene();
        // The untrimmed 6 s clip at half speed plays for 12 s.
        b.addMedia(new MediaObject(video.getPath()).setSpeed(0.5f));
        blink.addScene(a).addScene(b);
        // a blink takes no time from its scenes: 3 s + 6 s / 0.5
        assertEquals(15f, blink.getDuration(), 0.001f);
    }

    @Test
    public void timeEffectsChangeThePlayedLength() throws Exception {
        assertEquals(6f, playedLength(null), 0.05f);
        // 1..2 s played three times
        assertEquals(8f, playedLength(EffectType.REPEAT), 0.05f);
    }

    /**
     * Returns the length of a one-clip project as the preview reports it, with an optional time
     * effect over 1..2 s.
     */
    private float playedLength(EffectType type) throws Exception {
        VirtualVideo vv = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(new MediaObject(video.getPath()));
        vv.addScene(scene);
        if (type != null) {
            // The effect covers 1..2 s of the clip. With REPEAT, that second plays twice more, so
            // the length is 6 + 2 = 8 s.
            vv.addEffect(type, 1, 2);
        }
        VirtualVideoView view = new VirtualVideoView(app, null);
        vv.build(view);
        ShadowLooper.idleMainLooper();
        return view.getDuration();
    }
}
