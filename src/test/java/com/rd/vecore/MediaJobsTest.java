/*
 * Runs the engine's longer jobs under Robolectric: an audio mix export, music playback, microphone
 * recording, a reversed video save, and an AE fragment's length in a preview. setUp initializes
 * RdVECore and RdAuth and writes a 3000 ms 640x360 video and a 2000 ms file with no picture size.
 * Recording logs an ExportListener's calls and returns its fixed answer from onExporting. Its
 * await advances the main looper until the last call is an end result.
 */
package com.rd.vecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;

import com.rd.auth.RdAuth;
import com.rd.stubs.natives.Mp4Header;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.models.AudioConfig;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.utils.AEFragmentUtils;
import com.rd.vecore.utils.AudioRecorder;
import com.rd.vecore.utils.ExportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaJobsTest {
    private Application app;
    private File video, song;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RdVECore.initialize(app, new File(app.getCacheDir(), "rd").getPath(), "key", null, false);
        RdAuth.init(app, "key", null);
        // Mp4Header.mp4 returns a file of the given duration in ms and size; 0x0 is used for the
        // audio file.
        video = Mp4Header.mp4(new File(app.getCacheDir(), "clip.mp4"), 3000, 640, 360);
        song = Mp4Header.mp4(new File(app.getCacheDir(), "song.m4a"), 2000, 0, 0);
    }

    /** Records the listener's calls as "start", progress values and "end:result". */
    private static class Recording implements ExportListener {
        final List<String> calls = new ArrayList<>();
        /**
         * This is the answer returned from onExporting; false asks the job to stop.
         */
        final boolean go;

        Recording(boolean go) {
            this.go = go;
        }

        public void onExportStart() {
            calls.add("start");
        }

        public boolean onExporting(int progress, int max) {
            calls.add(progress + "/" + max);
            return go;
        }

        public void onExportEnd(int result) {
            calls.add("end:" + result);
        }

        Recording await() {
            // The loop runs up to 100 rounds of 100 ms, 10 s of looper time, and ends as soon as
            // the last call is an end result.
            for (int i = 0; i < 100 && (calls.isEmpty() || !calls.get(calls.size() - 1).startsWith("end")); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            return this;
        }
    }

    @Test
    public void virtualAudioExportsItsMusic() throws Exception {
        VirtualAudio audio = new VirtualAudio(app);
        audio.addMusic(song.getPath(), false);
        audio.addMusic(song.getPath(), 0.5f, 1.5f, 100, MusicFilterType.MUSIC_FILTER_GIRL);
        Recording l = new Recording(true);
        audio.export(app, new File(app.getCacheDir(), "mix.m4a").getPath(), new AudioConfig(), l);
        // a second export while the first runs is refused and leaves the first alone
        Recording second = new Recording(true);
        // Started before the first export finishes, so its listener gets only end:-2, with no
        // start or progress.
        audio.export(app, new File(app.getCacheDir(), "mix2.m4a").getPath(), new AudioConfig(), second);
        l.await();
        assertEquals(Arrays.asList("end:-2"), second.calls);
        assertEquals("start", l.calls.get(0));
        // The first export still runs through to end:0 after the refused one.
        assertEquals("end:0", l.calls.get(l.calls.size() - 1));
        assertTrue(new File(app.getCacheDir(), "mix.m4a").length() > 0);
    }

    @Test
    public void musicPlayerPlaysToTheEnd() {
        MusicPlayer player = new MusicPlayer(app);
        final boolean[] done = new boolean[1];
        player.setDataSource(song.getPath());
        player.setOnCompletionListener(() -> done[0] = true);
        assertTrue(player.prepare());
        player.start();
        // One second into the 2 s song, the position is read in seconds, within 0.2.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(player.isPlaying());
        assertEquals(1f, player.getCurrentPostion(), 0.2f);
        // Two more seconds pass the song's 2 s end, so the completion listener has run by now.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(done[0]);
        player.release();
    }

    @Test
    public void audioRecorderRecordsTheMicrophoneIntoItsFile() throws Exception {
        File file = new File(app.getCacheDir(), "voice.m4a");
        AudioRecorder recorder = new AudioRecorder(file);
        recorder.start();
        // AudioRecorder keeps an inner object in a private field named recorder. That object's
        // type keeps the MediaRecorder in a field of the same name, and reflection reaches it so
        // the test can inspect its shadow.
        Field core = AudioRecorder.class.getDeclaredField("recorder");
        core.setAccessible(true);
        Field media = core.getType().getDeclaredField("recorder");
        media.setAccessible(true);
        MediaRecorder mr = (MediaRecorder) media.get(core.get(recorder));
        ShadowMediaRecorder shadow = shadowOf(mr);
        // After start, the MediaRecorder is recording from the microphone into the file's absolute
        // path.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(file.getAbsolutePath(), shadow.getOutputPath());
        recorder.stop();
        // stop releases the MediaRecorder, not only stops it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    @Test
    public void exportUtilsReversesAClipUnlessTheListenerSaysNo() {
        File out = new File(app.getCacheDir(), "reversed.mp4");
        Recording l = new Recording(true);
        ExportUtils.reverseSave(app, video.getPath(), out.getPath(), new VideoConfig(), l);
        // With the listener agreeing, the save ends with 0 and writes the reversed file.
        assertEquals("end:0", l.await().calls.get(l.calls.size() - 1));
        assertTrue(out.length() > 0);

        File cancelled = new File(app.getCacheDir(), "cancelled.mp4");
        Recording no = new Recording(false);
        ExportUtils.reverseSave(app, video.getPath(), cancelled.getPath(), new VideoConfig(), no);
        no.await();
        // one progress report, then the save stops
        assertEquals(3, no.calls.size());
        // Answering false to the first progress report ends the save with RESULT_EXPORT_CANCEL,
        // and no output file is left behind.
        assertEquals("end:" + VirtualVideo.RESULT_EXPORT_CANCEL, no.calls.get(2));
        assertFalse(cancelled.exists());
    }

    @Test
    public void aeFragmentUsingAllScenesSetsThePicture() throws Exception {
        // a 4 s, 640x360 fragment with one image layer over its whole length
        String json = "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":100,\"w\":640,\"h\":360,\"assets\":["
                + "{\"id\":\"image_0\",\"w\":320,\"h\":180,\"u\":\"images/\",\"p\":\"img_0.png\",\"e\":0}],"
                + "\"layers\":[{\"ty\":2,\"nm\":\"photo\",\"refId\":\"image_0\",\"ks\":{},\"ip\":0,\"op\":100,\"st\":0,\"sr\":1}]}";
        // This overload reads the JSON from a stream; 100 frames at 25 fps gives 4 s.
        AEFragmentInfo info = AEFragmentUtils.loadSync(new ByteArrayInputStream(json.getBytes("UTF-8")));
        // Lets the fragment span the project's scenes, which the duration check below depends on.
        info.setUseAllScene(true);
        File image = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200x100 blue PNG gives the image scene a real picture to decode.
            Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.BLUE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        VirtualVideo vv = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(new MediaObject(image.getPath()).setIntrinsicDuration(3));
        vv.addScene(scene).addAEFragment(info);
        VirtualVideoView view = new VirtualVideoView(app, null);
        vv.build(view);
        // The build completes on the main looper, so the duration is read only after idling it.
        ShadowLooper.idleMainLooper();
        // the fragment's 4 s, not the scene's 3 s
        assertEquals(4f, view.getDuration(), 0.05f);
    }
}
