/*
 * Lists the .mp4 files in APP_DIRECTORY (the extension match ignores case) once, in onCreate, and
 * shows their names in a plain list. The names are mapped from the same sorted list, so a row's
 * position indexes straight into videos when a row is tapped. The tap wraps the file in a content
 * URI and lets the viewing app read it.
 */
package com.star.videostar.editor

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.solnero.caption.Other.FileUtils
import com.solnero.caption.R
import java.io.File

/**
 * My videos: the videos in APP_DIRECTORY, newest first; a tap opens one in the system's video viewer.
 */
class VideoAlbumActivity : AppCompatActivity() {
    /**
     * Filled only in onCreate, so videos exported while this screen is open appear only once it is
     * created again.
     */
    private var videos: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_album)
        setTitle(R.string.my_videos)
        // listFiles gives null when the folder is missing or unreadable; that case becomes an
        // empty list, and the empty view shows.
        videos = (FileUtils.APP_DIRECTORY.listFiles { f -> f.isFile && f.name.endsWith(".mp4", true) } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
        val list: ListView = findViewById(R.id.videos)
        list.emptyView = findViewById(R.id.empty)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, videos.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            val uri = FileProvider.getUriForFile(this, "$packageName.files", videos[position])
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }
}
