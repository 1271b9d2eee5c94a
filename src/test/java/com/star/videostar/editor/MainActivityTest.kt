/*
 * Robolectric tests that drive MainActivity through its buttons, permission answers, picker
 * results and the follow-on screens (AlbumActivity, EditorActivity, ToolActivity,
 * VideoAlbumActivity), checking the intents each screen starts and the lines the export prints.
 * Media rows come from FakeMediaStore, whose lists setUp empties before MainActivity is built. A
 * flow is chained by hand: click a button, build the recorded activity with next, act on it, then
 * hand each result back with deliver, innermost screen first. The four tool tests share
 * toolExport, which answers the picker with row id 1 of the video table.
 */
package com.star.videostar.editor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rd.veuisdk.AlbumActivity
import com.rd.veuisdk.EditorActivity
import com.rd.veuisdk.ToolActivity
import com.solnero.caption.Other.FileUtils
import com.solnero.caption.R
import com.solnero.caption.app.H_APP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** MainActivity as a user drives it, through the editing screens and the engine's stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var main: MainActivity
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards, so the media files
     * of one test never reach another.
     */
    private val media get() = tmp.root

    @Before
    fun setUp() {
        // Registering under the "media" authority, which is MediaStore's, sends the app's
        // MediaStore queries to FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // The lists live in a companion object, so without clearing, rows added by an earlier test
        // could still be listed.
        FakeMediaStore.videos.clear()
        FakeMediaStore.images.clear()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Grants the permissions on the application's shadow, so the app's checks see them as held;
     * tests that skip this see them denied.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * performClick returns true only when a click listener ran, so this fails on a button that has
     * none.
     */
    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<android.view.View>(id).performClick())

    /**
     * Advances the main looper's clock by ms and runs every task that falls due; with the default
     * 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The intents that [from] has started since the last call. */
    private fun started(from: Activity) = generateSequence { shadowOf(from).nextStartedActivity }.toList()

    /** Starts the activity that [from] started for a result, as Android would. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): Pair<T, Intent> {
        // Takes the oldest intent started for a result, so successive calls walk the screens in
        // the order they were opened.
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(type.name, intent.component!!.className)
        // Building with the same intent lets the new activity read the extras its caller put
        // there.
        return Robolectric.buildActivity(type, intent).setup().get() to intent
    }

    /** Hands the finished [done]'s result back to [to], which started it with [intent]. */
    private fun deliver(done: Activity, intent: Intent, to: Activity) {
        // The result is read only once the screen has finished, from what it passed to setResult.
        assertTrue(done.isFinishing)
        shadowOf(to).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
    }

    /** Runs the export that [click] starts; the engine stand-in's lines. */
    private fun export(screen: Activity, click: () -> Unit): String {
        val lines = exportLines(screen, click)
        // Besides the printed lines, the screen must have closed with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return lines
    }

    @Test
    fun startShowsTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is H_APP)
        assertEquals("Video Editor", main.findViewById<TextView>(com.solnero.base.R.id.tv_base_title).text)
        val buttons = listOf(R.id.btn_create, R.id.btn_my_video, R.id.btn_filter, R.id.btn_crop, R.id.btn_sound, R.id.btn_speed)
        assertEquals(listOf("Create", "My videos", "Filter", "Crop", "Sound effect", "Speed"),
            buttons.map { main.findViewById<Button>(it).apply { assertTrue(isShown) }.text.toString() })
    }

    @Test
    fun backAsksAndOnlyYesFinishes() {
        // Each back press shows a new dialog, so the latest one is looked up again after the
        // second press.
        main.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Exit the app?", dialog.findViewById<TextView>(R.id.txt)!!.text)
        dialog.findViewById<TextView>(R.id.no)!!.performClick()
        assertFalse(dialog.isShowing || main.isFinishing)
        main.onBackPressed()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.yes)!!.performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun myVideosListsTheAppDirectoryNewestFirst() {
        // old.mp4 gets time 1000 ms and new.mp4 gets 6000 ms, so newest-first puts new.mp4 at
        // index 0; the first file also creates the app directory for both.
        val old = File(FileUtils.APP_DIRECTORY, "old.mp4").apply { parentFile.mkdirs(); writeText("a"); setLastModified(1000) }
        File(FileUtils.APP_DIRECTORY, "new.mp4").apply { writeText("b"); setLastModified(old.lastModified() + 5000) }
        click(main, R.id.btn_my_video)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        grant()
        // My videos asks with request code 0, Create with code 1, as the next test checks.
        main.onRequestPermissionsResult(0, arrayOf(), IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // The album is started with a plain startActivity, so it is read from the started intents,
        // taking the last.
        val album = Robolectric.buildActivity(VideoAlbumActivity::class.java, started(main).last()).setup().get()
        val list = album.findViewById<ListView>(R.id.videos)
        assertEquals(listOf("new.mp4", "old.mp4"), (0 until list.count).map { list.adapter.getItem(it) })
        // Position 0 is new.mp4, so its view intent's data must end with the app directory's name
        // and that file.
        list.performItemClick(null, 0, 0)
        val view = shadowOf(album).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/*", view.action to view.type)
        assertTrue(view.data.toString().endsWith("/VideoEditor/new.mp4"))
    }

    @Test
    fun deniedPermissionDoesNotOpenTheAlbum() {
        click(main, R.id.btn_create)
        assertEquals(1, shadowOf(main).lastRequestedPermission.requestCode)
        main.onRequestPermissionsResult(1, arrayOf(), IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertFalse(started(main).any { it.component?.className == AlbumActivity::class.java.name })
    }

    @Test
    fun cancelledPickDoesNothing() {
        click(main, R.id.btn_filter)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A cancelled pick comes with no data, and it must not lead to the tool screen.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun createEndsInTheAlbumShowingTheNewVideo() {
        // FakeMediaStore numbers rows from 1, so clip.mp4 is video row 1 and photo.png image row
        // 1.
        FakeMediaStore.videos += mp4(File(media, "clip.mp4"), 640, 360, 2)
        FakeMediaStore.images += pngImage(File(media, "photo.png"), 320, 240)
        grant()
        click(main, R.id.btn_create)
        val (album, albumIntent) = next(main, AlbumActivity::class.java)
        val list = album.findViewById<ListView>(R.id.media)
        assertEquals(listOf("clip.mp4", "photo.png"), (0 until list.count).map { list.adapter.getItem(it) })
        // Both items are selected before Next, so the export line must name both files.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        click(album, R.id.next)
        val (editor, editorIntent) = next(album, EditorActivity::class.java)
        val line = export(editor) { click(editor, R.id.export) }
        assertTrue(line, line.contains("clip.mp4") && line.contains("photo.png"))
        // Results go back innermost first: the editor's to the album, then the album's to the main
        // screen.
        deliver(editor, editorIntent, album)
        deliver(album, albumIntent, main)
        // Once the result arrives, a dialog shows, and after 3000 ms of looper time it is gone and
        // the video list has been opened.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle(3000)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val shown = Robolectric.buildActivity(VideoAlbumActivity::class.java, started(main).last()).setup().get()
        val videos = shown.findViewById<ListView>(R.id.videos)
        // Only the exported video is in the app directory, so the list holds exactly one entry,
        // and that entry must exist on disk.
        assertEquals(1, videos.count)
        assertTrue(File(FileUtils.APP_DIRECTORY, videos.adapter.getItem(0) as String).isFile)
    }

    /** Picks the test's video of [width] x [height] with [button], chooses [option] on the tool screen and exports. */
    private fun toolExport(button: Int, option: Int, width: Int = 640, height: Int = 360): String {
        // setUp leaves the list empty, so picked.mp4 is video row 1, the row the URI below names.
        FakeMediaStore.videos += mp4(File(media, "picked.mp4"), width, height, 2)
        click(main, button)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")))
        val (tool, _) = next(main, ToolActivity::class.java)
        // The options' radio buttons are looked up by id option + 1, so option 1 checks the button
        // with id 2.
        tool.findViewById<RadioGroup>(R.id.options).check(option + 1)
        return export(tool) { click(tool, R.id.done) }
    }

    @Test
    fun filterExportsThePickedVideoWithTheFilter() {
        // The size of a portrait 480 x 640 video must come through unchanged with the filter.
        val line = toolExport(R.id.btn_filter, 1, 480, 640)
        assertTrue(line, line.contains("picked.mp4") && line.contains("filter=1") && line.contains("size=480x640"))
    }

    @Test
    fun cropExportsThePickedVideoCropped() {
        val line = toolExport(R.id.btn_crop, 1)
        // On 640 x 360, crop option 1 keeps a centred 360 x 360 square: left = (640 - 360) / 2 =
        // 140, right = 140 + 360 = 500.
        assertTrue(line, line.contains("picked.mp4") && line.contains("crop=140,0,500,360"))
    }

    @Test
    fun soundEffectExportsThePickedVideoWithTheEffect() {
        val line = toolExport(R.id.btn_sound, 2)
        assertTrue(line, line.contains("picked.mp4") && line.contains("audiofilter=2"))
    }

    @Test
    fun speedExportsThePickedVideoAtTheSpeed() {
        // Speed option 4 must give a speed factor of 2.0 in the export line.
        val line = toolExport(R.id.btn_speed, 4)
        assertTrue(line, line.contains("speed=2.0"))
    }
}
