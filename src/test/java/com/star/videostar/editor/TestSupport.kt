package com.star.videostar.editor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.rd.stubs.natives.Mp4Header
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import javax.imageio.ImageIO

/** A PNG of [width] x [height] that the test makes; its path. */
fun pngImage(file: File, width: Int, height: Int): String {
    file.parentFile.mkdirs()
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
    return file.absolutePath
}

/** An MP4 (video and audio tracks) of [seconds] that the test makes; its path. */
fun mp4(file: File, width: Int, height: Int, seconds: Int): String =
    Mp4Header.mp4(file, seconds * 1000, width, height).absolutePath

/** Runs the export that [click] starts on [screen] to its end; what the engine stand-in printed. */
fun exportLines(screen: Activity, click: () -> Unit): String {
    val out = System.out
    val lines = ByteArrayOutputStream()
    System.setOut(PrintStream(lines, true))
    try {
        click()
        for (i in 0 until 200) if (!screen.isFinishing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    } finally {
        System.setOut(out)
    }
    print(lines)
    return lines.toString()
}

/** The device's media store: the test's videos and images, row id = index + 1. */
class FakeMediaStore : ContentProvider() {
    companion object {
        val videos = mutableListOf<String>()
        val images = mutableListOf<String>()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val rows = if (uri.path!!.contains("/video/")) videos else images
        val id = uri.lastPathSegment!!.toIntOrNull()
        val cursor = MatrixCursor(arrayOf("_data", "date_added"))
        rows.forEachIndexed { i, path -> if (id == null || id == i + 1) cursor.addRow(arrayOf(path, File(path).lastModified() / 1000)) }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
