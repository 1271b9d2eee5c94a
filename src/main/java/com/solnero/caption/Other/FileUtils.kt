package com.solnero.caption.Other

import android.os.Environment
import java.io.File

object FileUtils {
    /** The folder where exported videos land and which VideoAlbumActivity lists: Movies/VideoEditor on the external storage. */
    @JvmStatic
    val APP_DIRECTORY: File
        get() = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/VideoEditor")
}
