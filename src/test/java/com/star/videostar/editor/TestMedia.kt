package com.star.videostar.editor

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.mp4parser.Box
import org.mp4parser.boxes.iso14496.part12.FileTypeBox
import org.mp4parser.boxes.iso14496.part12.HandlerBox
import org.mp4parser.boxes.iso14496.part12.MediaBox
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox
import org.mp4parser.boxes.iso14496.part12.MovieBox
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox
import org.mp4parser.boxes.iso14496.part12.SampleTableBox
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox
import org.mp4parser.boxes.sampleentry.AudioSampleEntry
import org.mp4parser.boxes.sampleentry.VisualSampleEntry
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import javax.imageio.ImageIO

/** Media files the tests make: an MP4's header (no samples), and a PNG. */
object TestMedia {
    /** An MP4 of [seconds] with a [width] x [height] video track and a stereo audio track. */
    fun video(file: File, width: Int, height: Int, seconds: Int): String {
        val ms = seconds * 1000L
        val moov = MovieBox()
        moov.addBox(MovieHeaderBox().apply { creationTime = Date(); modificationTime = Date(); timescale = 1000; duration = ms; nextTrackId = 3 })
        moov.addBox(track("vide", 1, width, height, ms, VisualSampleEntry("avc1").apply { this.width = width; this.height = height }))
        moov.addBox(track("soun", 2, 0, 0, ms, AudioSampleEntry("mp4a").apply { sampleRate = 44100; channelCount = 2; sampleSize = 16 }))
        file.parentFile.mkdirs()
        FileOutputStream(file).channel.use {
            FileTypeBox("isom", 0, listOf("isom", "mp42")).getBox(it)
            moov.getBox(it)
        }
        return file.absolutePath
    }

    private fun track(type: String, id: Long, width: Int, height: Int, ms: Long, entry: Box): TrackBox {
        val samples = (ms * 30 / 1000).toInt()
        val stbl = SampleTableBox()
        stbl.addBox(SampleDescriptionBox().apply { addBox(entry) })
        stbl.addBox(TimeToSampleBox().apply { entries = listOf(TimeToSampleBox.Entry(samples.toLong(), 33)) })
        stbl.addBox(SampleSizeBox().apply { sampleSizes = LongArray(samples) { 1000 } })
        val mdia = MediaBox()
        mdia.addBox(MediaHeaderBox().apply { creationTime = Date(); modificationTime = Date(); timescale = 1000; duration = ms })
        mdia.addBox(HandlerBox().apply { handlerType = type })
        mdia.addBox(MediaInformationBox().apply { addBox(stbl) })
        val trak = TrackBox()
        trak.addBox(TrackHeaderBox().apply {
            creationTime = Date(); modificationTime = Date(); trackId = id; duration = ms
            this.width = width.toDouble(); this.height = height.toDouble()
        })
        trak.addBox(mdia)
        return trak
    }

    fun image(file: File, width: Int, height: Int): String {
        file.parentFile.mkdirs()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        return file.absolutePath
    }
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
        val cursor = MatrixCursor(arrayOf("_data"))
        rows.forEachIndexed { i, path -> if (id == null || id == i + 1) cursor.addRow(arrayOf(path)) }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
