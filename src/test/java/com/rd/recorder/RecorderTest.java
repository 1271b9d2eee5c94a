/*
 * Exercises the camera recorder on Robolectric's shadow camera: preview setup, recording to a
 * file, refused and failing recordings, snapshots, the live-stream licence check, live status
 * calls, camera controls and the media player's clock. setUp registers a back and a front camera
 * and initializes RecorderCore, after which RecorderCore2's singleton does the work. Each test
 * that needs a preview calls openPreview first. The recorder reports through
 * IRecorderCallBackShot, which Events turns into strings in the shared events list. waitFor
 * advances the main looper until the wanted string appears, and tearDown destroys the surface and
 * exits the core before the next test.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.http.NameValuePair;
import com.rd.net.RdHttpClient;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.widget.GLSurfaceView;
import com.rd.stubs.live.LiveService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The camera recorder through RecorderCore and RecorderCore2, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The list is shared with recorder callbacks that may run on other threads, so every read and
     * write locks it.
     */
    private final List<String> events = new ArrayList<>();
    private RecorderCore2 core;
    private RelativeLayout layout;
    private CameraCoderTextureView view;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** Records each callback as "name result info". */
    private class Events implements IRecorderCallBackShot {
        private void add(String name, int result, String info) {
            synchronized (events) {
                events.add(name + " " + result + " " + info);
            }
        }

        @Override public void onPrepared(int r, String i) { add("prepared", r, i); }
        @Override public void onPermissionFailed(int r, String i) { add("permission", r, i); }
        @Override public void onRecordBegin(int r, String i) { add("begin", r, i); }
        @Override public void onRecordEnd(int r, String i) { add("end", r, i); }
        @Override public void onRecordFailed(int r, String i) { add("failed", r, i); }
        /**
         * Status updates are not recorded, so they never match an event prefix.
         */
        @Override public void onGetRecordStatus(int p, int l, int d) { }
        @Override public void onCamera(int r, String i) { add("camera", r, i); }
        @Override public void onScreenShot(int r, String p) { add("shot", r, p); }
    }

    /**
     * Returns the first event with the prefix, or null. Later events of the same kind are ignored,
     * so each test checks only the first one.
     */
    private String event(String prefix) {
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 200 rounds, each advancing the main looper 50 ms and sleeping 10
        // ms of real time. That allows up to 10 s of looper time and 2 s of wall time for
        // background threads.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Failing here gives a clear timeout, instead of letting a later assertion meet a null
        // event.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ids 0 and 1 equal CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1), so the tests can
        // compare the last opened id directly to those constants.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // No app secret, as the app passes none: RdAuth's statics outlive this class.
        assertTrue(RecorderCore.initialize(app, "appkey", null, "", tmp.newFolder("rec").getPath()));
        core = RecorderCore2.getInstance();
    }

    @After
    public void tearDown() {
        if (holder != null) {
            // Iterates over a copy, since a callback may remove itself from the holder during
            // iteration.
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                c.surfaceDestroyed(holder);
            }
        }
        // exit stops the shared singleton, so the next test starts from a closed camera.
        core.exit();
    }

    /** Prepares the camera view in a layout and hands it the device's surface. */
    private void openPreview() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        // prepare adds the camera view as the layout's only child, and that view holds the
        // GLSurfaceView as its first child.
        core.prepare(layout, new Events());
        view = (CameraCoderTextureView) layout.getChildAt(0);
        GLSurfaceView gl = (GLSurfaceView) view.getChildAt(0);
        // Robolectric's fake holder lets the test fire the surface callbacks a real window would
        // send.
        holder = ((ShadowSurfaceView) shadowOf(gl)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        // Reports a 720x1280 portrait surface with format 0, after which the test waits for the
        // prepared callback.
        holder.emitSurfaceChanged(0, 720, 1280);
        waitFor(() -> event("prepared") != null);
        // The device's camera delivers its first frame.
        view.onFrameAvailable(null);
    }

    @Test
    public void initializeRefusesAnEmptyKey() {
        // An empty app key makes initialize return false, even when a secret is given.
        assertFalse(RecorderCore.initialize(RuntimeEnvironment.getApplication(), "", "s", "", tmp.getRoot().getPath()));
    }

    @Test
    public void previewOpensTheCameraInTheLayout() throws Exception {
        openPreview();
        assertEquals("prepared 1 打开预览成功", event("prepared"));
        assertTrue(core.isPreviewing());
        assertEquals(1, layout.getChildCount());
        // The first preview opens the front camera, id 1.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void recordsAClipToTheFile() throws Exception {
        openPreview();
        // The clips folder does not exist yet, so the isFile check below also requires the
        // recorder to create it.
        File clip = new File(tmp.getRoot(), "clips/clip.mp4");
        core.startRecord(clip.getPath(), null, null, "", 0);
        waitFor(() -> event("begin") != null && core.isRecording());
        // A second recording is refused while this one runs.
        core.startRecord(new File(tmp.getRoot(), "other.mp4").getPath(), null, null, "", 0);
        waitFor(() -> event("failed") != null);
        assertEquals("failed -4 录制进行中..", event("failed"));
        // stopRecord returns true for the running recording; the end callback follows
        // asynchronously.
        assertTrue(core.stopRecord(false, false));
        waitFor(() -> event("end") != null);
        // The full event is the assertion message, so a failure shows the result code and info.
        assertTrue(event("end"), event("end").startsWith("end 1"));
        assertTrue(clip.isFile());
        assertFalse(core.isRecording());
    }

    @Test
    public void aRecordingThatCantStartIsReportedFailed() throws Exception {
        openPreview();
        File blocker = tmp.newFile("blocker");
        // The parent of this path is an ordinary file, so the output cannot be opened and the
        // start fails with -8.
        core.startRecord(new File(blocker, "clip.mp4").getPath(), null, null, "", 0);
        waitFor(() -> event("failed") != null);
        assertEquals("failed -8 打开文件或连接服务器失败！", event("failed"));
        assertFalse(core.isRecording());
    }

    @Test
    public void snapshotWritesItsFile() throws Exception {
        openPreview();
        // Without a path the picture goes to the folder given to RecorderCore.initialize.
        core.takeScreenShot(true, null, 0, 0, 90);
        waitFor(() -> event("shot") != null);
        // The shot event carries the picture's path after the result code 1.
        String path = event("shot").substring("shot 1 ".length());
        // The default folder is the rec folder created in setUp.
        assertEquals(new File(tmp.getRoot(), "rec"), new File(path).getParentFile());
        assertTrue(new File(path).length() > 0);
        // The focus the mirrored shot asks for leaves its mirror on.
        assertTrue(view.isMirror());
    }

    @Test
    public void liveStreamIsRefusedByTheLicenceAndTheServiceKeepsTheLiveStatus() throws Exception {
        // The service listens on the local port that start() returns.
        LiveService service = new LiveService(tmp.newFolder("uploads"));
        // Maps LiveService.HOST to that local port, so the client's calls to that host, including
        // liveStatus, reach this service.
        System.setProperty("rd.http.hosts", LiveService.HOST + "=127.0.0.1:" + service.start());
        try {
            openPreview();
            core.startRecord("rtmp://127.0.0.1:1935/live/demo", "title", "desc", "", 0);
            // This is checked without waiting, because the licence refusal is reported during the
            // startRecord call itself.
            assertEquals("failed -1 Url直播功能未开通,请联系我们", event("failed"));
            assertFalse(core.isRecording());

            LiveUtils.setReconnection("live-1");
            // Status 2 follows setReconnection. The test polls because the status is read back
            // from the service.
            waitFor(() -> liveStatus("live-1") == 2);
            LiveUtils.setLiveEnd("live-1");
            // setLiveEnd moves the same live to status 4.
            waitFor(() -> liveStatus("live-1") == 4);
        } finally {
            // Clears the host mapping and stops the service even when an assertion fails, so later
            // tests are unaffected.
            System.clearProperty("rd.http.hosts");
            service.stop();
        }
    }

    /** The status the service reports for a live, 0 for none. */
    private static int liveStatus(String liveId) {
        String answer = RdHttpClient.post("http://" + LiveService.HOST + "/api/live/getinfo", new NameValuePair("liveid", liveId));
        try {
            JSONObject data = new JSONObject(answer).optJSONObject("data");
            // A reply without a data object counts as 0. A reply that is not JSON fails the test
            // with the raw answer as its message.
            return data == null ? 0 : data.getInt("status");
        } catch (org.json.JSONException e) {
            throw new AssertionError(answer, e);
        }
    }

    @Test
    public void switchesCameraAndSetsFlashZoomBeautyAndFilter() throws Exception {
        openPreview();
        assertTrue(core.isFrontSupported());
        // The preview opened the front camera, so by this point the back camera, id 0, is the last
        // one opened.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // The back camera has a torch and zooms up to 10.
        Camera.Parameters device = view.camera.getParameters();
        shadowOf(device).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.set("zoom-supported", "true");
        device.set("max-zoom", "10");
        view.camera.setParameters(device);
        assertTrue(core.setFlash(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view.camera.getParameters().getFlashMode());
        // 12 is above max-zoom 10. The call still returns true, and the zoom is clamped to 10.
        assertTrue(core.setCameraZoom(12));
        assertEquals(10, view.camera.getParameters().getZoom());
        core.setBeautifyEnabled(true);
        assertTrue(core.isBeautifyEnabled());
        // setFilterIndex returns true, and getFilterIndex reads back the same index.
        assertTrue(core.setFilterIndex(3));
        assertEquals(3, core.getFilterIndex());
    }

    /** A one-frame 1x1 GIF shown for one second. */
    private File oneSecondClip() throws Exception {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
                0x21, (byte) 0xF9, 4, 0, 100, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
        // TemporaryFolder.newFile throws if the name already exists, so this helper can be called
        // once per test.
        File clip = tmp.newFile("clip.gif");
        java.nio.file.Files.write(clip.toPath(), gif);
        return clip;
    }

    @Test
    public void mixedClipPlaysByTheClockUntilItsEnd() throws Exception {
        RdMediaPlayer player = new RdMediaPlayer();
        final boolean[] completed = {false};
        player.setPreparedListener(mp -> { });
        player.setCompletionListener(mp -> completed[0] = true);
        player.setDataSource(oneSecondClip().getPath());
        player.prepareAsync();
        // prepareAsync completes on the main looper, so idling it sets prepared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.prepared);
        // Preparing places the player in the core's first player slot.
        assertEquals(player, core.getMediaPlayerArray()[0]);
        assertEquals(1000, player.getDuration());

        player.start();
        // Position follows the looper clock: idling 400 ms gives a position of exactly 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(player.isPlaying());
        assertEquals(400, player.getCurrentPosition());
        // 400 + 700 = 1100 ms passes the 1000 ms duration, so completion fires and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(completed[0]);
        assertFalse(player.isPlaying());
    }
}
