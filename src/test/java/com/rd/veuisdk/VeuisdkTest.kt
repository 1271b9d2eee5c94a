/*
 * Checks the editing UI layer under Robolectric: restoring a stored configuration from shared
 * preferences, keeping configurations across initConfiguration calls, choosing the export
 * destination, and driving ToolActivity, AlbumActivity, EditorActivity and CameraActivity as a
 * user would. SdkService keeps its configurations in static fields, so each test that depends on
 * them calls initConfiguration first, and FakeMediaStore's static lists are cleared before they
 * are filled. Robolectric records activities started for a result without launching them, so tests
 * build the next activity from the recorded intent and hand its result back with receiveResult.
 * waitFor polls a condition while letting the main looper run.
 */
package com.rd.veuisdk

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import com.rd.recorder.RecorderCore2
import com.rd.vecore.models.MediaObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.RadioGroup
import com.rd.veuisdk.manager.ExportConfiguration
import com.rd.veuisdk.manager.UIConfiguration
import com.solnero.caption.Other.FileUtils
import com.solnero.caption.R
import com.solnero.caption.model.ConfigData
import com.star.videostar.editor.FakeMediaStore
import com.star.videostar.editor.mp4
import com.star.videostar.editor.pngImage
import com.star.videostar.editor.exportLines
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.roundToLong

/** The rules the editing layer's jobs rest on: stored settings, configurations, paths, limits. */
@RunWith(RobolectricTestRunner::class)
class VeuisdkTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A missing key returns the very default instance. Stored JSON sets the fields it names, while
     * the others keep ConfigData's defaults, here enableFilter stays true. Malformed JSON falls
     * back to the same default instead of throwing.
     */
    @Test
    fun restoreObjectGivesTheStoredObjectElseTheDefault() {
        val sp = app.getSharedPreferences("caption", Context.MODE_PRIVATE)
        val def = ConfigData()
        assertSame(def, SdkService.restoreObject(sp, "CONFIG_DATA", def))
        sp.edit().putString("CONFIG_DATA", "{\"albumMediaCountLimit\":3,\"customApi\":\"http://localhost:1/x\"}").commit()
        val stored = SdkService.restoreObject(sp, "CONFIG_DATA", def)
        assertEquals(3, stored.albumMediaCountLimit)
        assertEquals("http://localhost:1/x", stored.customApi)
        assertTrue(stored.enableFilter)
        sp.edit().putString("CONFIG_DATA", "{not json").commit()
        assertSame(def, SdkService.restoreObject(sp, "CONFIG_DATA", def))
    }

    /**
     * Two separate SdkService instances share the static configuration. A null export
     * configuration leaves the earlier one in place, while the UI configuration is replaced.
     */
    @Test
    fun aNullExportConfigurationKeepsTheOneBefore() {
        val export = ExportConfiguration.Builder().setVideoMaxWH(1280).get()
        SdkService().initConfiguration(export, UIConfiguration.Builder().get())
        val ui = UIConfiguration.Builder().setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.FILTER, false).get()
        SdkService().initConfiguration(null, ui)
        assertSame(export, SdkService.sExportConfig)
        assertFalse(SdkService.sUIConfig.isVisible(UIConfiguration.EditAndExportModules.FILTER))
    }

    /**
     * With no savePath the file goes into APP_DIRECTORY. A directory savePath receives the file
     * inside it. A savePath naming a file that does not exist yet, here with an upper-case
     * extension, is used as the destination itself.
     */
    @Test
    fun exportGoesToTheSavePathOrTheAppDirectory() {
        val config = ExportConfiguration.Builder().get()
        assertEquals(FileUtils.APP_DIRECTORY, Exporter.destination(config).parentFile)
        config.savePath = tmp.root.path
        assertEquals(tmp.root, Exporter.destination(config).parentFile)
        config.savePath = File(tmp.root, "out.MP4").path
        assertEquals(File(tmp.root, "out.MP4"), Exporter.destination(config))
    }

    /**
     * A path to a file that does not exist makes the tool finish at once with RESULT_CANCELED and
     * a toast naming the file, and it starts no other activity.
     */
    @Test
    fun anUnreadableVideoIsReportedAndNothingElseHappens() {
        val tool = Robolectric.buildActivity(ToolActivity::class.java,
            ToolActivity.intent(app, ToolActivity.FILTER, File(tmp.root, "missing.mp4").path)).setup().get()
        assertTrue(tool.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tool).resultCode)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.mp4"))
        assertNull(shadowOf(tool).nextStartedActivity)
    }

    /**
     * A video-only format hides the PNG, leaving two rows. With a count limit of 1, clicking both
     * rows leaves only one checked.
     */
    @Test
    fun theAlbumKeepsToItsFormatAndCountLimit() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        FakeMediaStore.videos.clear()
        FakeMediaStore.images.clear()
        FakeMediaStore.videos += listOf("a.mp4", "b.mp4").map { mp4(File(tmp.root, it), 320, 240, 1) }
        FakeMediaStore.images += pngImage(File(tmp.root, "c.png"), 32, 32)
        SdkService().initConfiguration(null, UIConfiguration.Builder().setMediaCountLimit(1)
            .setAlbumSupportFormat(UIConfiguration.ALBUM_SUPPORT_VIDEO_ONLY).get())
        val album = Robolectric.buildActivity(AlbumActivity::class.java, Intent(app, AlbumActivity::class.java)).setup().get()
        val list = album.findViewById<ListView>(R.id.media)
        assertEquals(2, list.count)
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        assertEquals(1, list.checkedItemCount)
    }

    /**
     * RadioGroup.check takes a view id, not a position, so 2 and 5 rely on the ids the editor and
     * tool give their buttons. The chosen speed must reach only two.mp4 in the line printed at
     * export, while one.mp4 keeps 1.0 and the hidden filter tool stays unshown.
     */
    @Test
    fun theEditorOffersTheShownToolsAndAppliesOneToTheChosenClip() {
        SdkService().initConfiguration(null, UIConfiguration.Builder()
            .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.FILTER, false).get())
        val paths = arrayListOf(mp4(File(tmp.root, "one.mp4"), 320, 240, 2), mp4(File(tmp.root, "two.mp4"), 320, 240, 2))
        val editor = Robolectric.buildActivity(EditorActivity::class.java,
            Intent(app, EditorActivity::class.java).putStringArrayListExtra(EditorActivity.EXTRA_PATHS, paths)).setup().get()
        assertFalse(editor.findViewById<View>(R.id.tool_filter).isShown)
        editor.findViewById<RadioGroup>(R.id.clips).check(2)
        editor.findViewById<View>(R.id.tool_speed).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        val tool = Robolectric.buildActivity(ToolActivity::class.java, request.intent).setup().get()
        tool.findViewById<RadioGroup>(R.id.options).check(5)
        tool.findViewById<View>(R.id.done).performClick()
        shadowOf(editor).receiveResult(request.intent, shadowOf(tool).resultCode, shadowOf(tool).resultIntent)
        val line = exportLines(editor) { editor.findViewById<View>(R.id.export).performClick() }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(line, Regex("one.mp4 [^|]*speed=1.0").containsMatchIn(line))
        assertTrue(line, Regex("two.mp4 [^|]*speed=2.0").containsMatchIn(line))
    }

    /**
     * Permissions and a back camera are registered before the album opens, since the camera screen
     * is built from the album's recorded request.
     */
    @Test
    fun theAlbumCameraRecordsAClipAndAddsItPicked() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        FakeMediaStore.videos.clear()
        FakeMediaStore.images.clear()
        FakeMediaStore.videos += mp4(File(tmp.root, "a.mp4"), 320, 240, 1)
        SdkService().initConfiguration(null, UIConfiguration.Builder().enableAlbumCamera(true).get())
        val album = Robolectric.buildActivity(AlbumActivity::class.java, Intent(app, AlbumActivity::class.java)).setup().get()
        album.findViewById<View>(R.id.camera).performClick()
        val request = shadowOf(album).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup()
        val camera = screen.get()
        // The SurfaceView sits inside the first child of camera_preview.
        val preview = camera.findViewById<ViewGroup>(R.id.camera_preview).getChildAt(0) as ViewGroup
        val holder = (shadowOf(preview.getChildAt(0) as SurfaceView) as ShadowSurfaceView).fakeSurfaceHolder
        // The callbacks are copied with toList first, so a callback that registers or removes
        // callbacks does not disturb the iteration.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, 720, 1280)
        val record = camera.findViewById<Button>(R.id.record)
        waitFor { RecorderCore2.getInstance().isPreviewing }
        val clicked = SystemClock.uptimeMillis()
        record.performClick()
        waitFor { record.text == "Stop" }
        // idleFor advances the looper's clock two seconds between start and stop, which sets the
        // lower bound checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        record.performClick()
        waitFor { camera.isFinishing }
        // The engine reads the recorded clip with its length, on the device's clock, and its size.
        val clip = MediaObject(app, shadowOf(camera).resultIntent.getStringExtra(Exporter.EXTRA_PATH))
        // The duration must lie between the 2000 ms idled and the clock time that passed since the
        // click.
        assertTrue("${clip.intrinsicDuration}", (clip.intrinsicDuration * 1000).roundToLong() in 2000..SystemClock.uptimeMillis() - clicked)
        assertEquals(640 to 480, clip.width to clip.height)
        shadowOf(album).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val list = album.findViewById<ListView>(R.id.media)
        // The returned clip is placed first and checked, while the older a.mp4 stays unchecked.
        assertTrue(list.adapter.getItem(0) as String, (list.adapter.getItem(0) as String).startsWith("REC_"))
        assertEquals(listOf(true, false), (0 until list.count).map { list.isItemChecked(it) })
        // The surface is destroyed and the activity torn down so the recorder is not left
        // previewing after the test.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        screen.destroy()
    }

    /**
     * Up to 200 rounds, each advancing the main looper by 50 ms of its clock and sleeping 10 ms of
     * real time so background threads can progress. The loop does not break early and only skips
     * the idling once done holds. The final check fails with "timed out" if the condition never
     * became true.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 200) if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        assertTrue("timed out", done())
    }
}
