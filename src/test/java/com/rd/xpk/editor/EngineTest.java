/*
 * Checks the engine's timeline, export, licence, snapshot, key-frame and asset-copy rules under
 * Robolectric. setUp initializes RdVECore and RdAuth with the same app key, writes a 3000 ms, 320
 * by 240 clip with Mp4Header and a 64 by 48 PNG, and builds a two-scene project from them, with
 * the image lasting 2 seconds. The export helper runs a project export into the temporary folder
 * with an Export listener, then advances the main looper five seconds so progress and end
 * callbacks arrive before the test reads them.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;

import com.rd.auth.RdAuth;
import com.rd.stubs.natives.Mp4Header;
import com.rd.vecore.RdVECore;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.exception.SnapshotOnMainThreadException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.utils.aefragment.ImageObjectApplier;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.utils.EditorUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The engine on its native stand-in: a 3 s video and a 2 s image. The app gives RdVECore no app
 * secret, so RdAuth skips the export check unless a test sets one.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * One key is shared by RdVECore.initialize and RdAuth.init so both see the same value.
     */
    private static final String APP_KEY = "testkey";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private String video;
    private String image;
    private VirtualVideo project;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RdVECore.initialize(context, tmp.newFolder("rd").getPath(), APP_KEY, null, false);
        // Each test starts from this call with no secret, and exportIsRefusedByTheLicenceCheck
        // calls init again with one.
        RdAuth.init(context, APP_KEY, null);
        video = Mp4Header.mp4(tmp.newFile("clip.mp4"), 3000, 320, 240).getPath();
        File png = tmp.newFile("photo.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        image = png.getPath();
        project = new VirtualVideo();
        project.addScene(VirtualVideo.createScene().addMedia(new MediaObject(context, video)));
        Scene photo = VirtualVideo.createScene();
        // MediaObject takes this duration in seconds, while ImageObject.setIntrinsicDuration below
        // takes milliseconds, as the 2000 there shows.
        photo.addMedia(new MediaObject(context, image).setIntrinsicDuration(2));
        project.addScene(photo);
    }

    /**
     * Group members are placed back to back: the 3000 ms clip spans 0 to 3000, and the 2000 ms
     * still spans 3000 to 5000, so the total is 5000.
     */
    @Test
    public void timelineOfVideoAndImage() {
        VideoObject clip = (VideoObject) EnhanceVideoEditor.createMediaObject(context, video);
        ImageObject still = (ImageObject) EnhanceVideoEditor.createMediaObject(context, image);
        still.setIntrinsicDuration(2000);
        EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
        editor.addDataSource(new MGroup(clip, still));
        assertEquals(5000, editor.getDuration());
        assertEquals(0, clip.getTimelineFrom());
        assertEquals(3000, clip.getTimelineTo());
        assertEquals(3000, still.getTimelineFrom());
        assertEquals(5000, still.getTimelineTo());
    }

    private Export export(boolean cancel) {
        Export export = new Export(cancel);
        project.export(context, new File(tmp.getRoot(), "out/video.mp4").getPath(), new VideoConfig(), export);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return export;
    }

    @Test
    public void cancelledExportEndsWithCancelCode() {
        // The listener returns false on its first progress call, so exactly one progress value is
        // recorded before the cancel result.
        Export export = export(true);
        // the first false return stops the export
        assertEquals(1, export.progress.size());
        assertEquals(Integer.valueOf(VirtualVideo.RESULT_EXPORT_CANCEL), export.result);
    }

    /**
     * The looper is not idled, so the export is still running when the wake lock is checked, and
     * reset must release it.
     */
    @Test
    public void resetDuringAnExportLetsTheDeviceSleep() {
        project.export(context, new File(tmp.getRoot(), "out/video.mp4").getPath(), new VideoConfig(), new Export(false));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        project.reset();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void exportIsRefusedByTheLicenceCheck() {
        // Re-initializing with a secret turns the check on, and export ends with
        // RESULT_APPVERIFY_ERROR.
        RdAuth.init(context, APP_KEY, "secret");
        assertEquals(Integer.valueOf(VirtualVideo.RESULT_APPVERIFY_ERROR), export(false).result);
    }

    /**
     * On the main thread getSnapshot throws SnapshotOnMainThreadException. From a worker thread it
     * returns true within ten seconds, and FutureTask.get rethrows any failure as
     * ExecutionException.
     */
    @Test
    public void snapshotOnlyOffTheMainThread() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try {
            project.getSnapshot(context, 1f, bitmap);
            fail();
        } catch (SnapshotOnMainThreadException expected) {
        }
        FutureTask<Boolean> snapshot = new FutureTask<>(() -> project.getSnapshot(context, 1f, bitmap));
        new Thread(snapshot).start();
        assertTrue(snapshot.get(10, TimeUnit.SECONDS));
    }

    /**
     * The anchor set with the angle is kept. Applying a key frame at time 0 with a null target
     * resets the end angle from 90 to 0.
     */
    @Test
    public void imageKeyFramesKeepTheirAnchorAndNeedNoTarget() throws Exception {
        ImageObject still = (ImageObject) EnhanceVideoEditor.createMediaObject(context, image);
        still.setShowAngle(0, 90, new PointF(0.25f, 0.4f));
        assertEquals(new PointF(0.25f, 0.4f), still.getShowAnchorPoint());
        // A key frame with no target ends where a bare key frame at time 0 would: unrotated.
        ImageObjectApplier.applyTo(still, new MediaObject(context, image), new AnimationObject(0), null, new Rect(0, 0, 640, 360));
        assertEquals(0, still.getShowAngleEnd());
    }

    @Test
    public void aFailedAssetCopyIsTriedAgain() throws Exception {
        String target = new File(tmp.getRoot(), "asset.bin").getPath();
        // The second attempt must throw too, so a failed copy is not remembered as done.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                EditorUtils.assetRes2File(context.getAssets(), "missing.bin", target);
                fail("attempt " + attempt + " copied a missing asset");
            } catch (IOException expected) {
            }
        }
    }

    /**
     * The listener records each progress value, and its onExporting return decides whether the
     * export goes on. result stays null until onExportEnd runs.
     */
    private static class Export implements ExportListener {
        private final boolean cancel;
        final List<Integer> progress = new ArrayList<>();
        Integer result;

        Export(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void onExportStart() {
        }

        @Override
        public boolean onExporting(int progress, int max) {
            this.progress.add(progress);
            return !cancel;
        }

        @Override
        public void onExportEnd(int result) {
            this.result = result;
        }
    }
}
