package com.solnero.caption.model

/**
 * The face-beauty licence. No licence key exists in this project, so it hands back no bytes.
 */
object authpack {
    @JvmStatic
    fun A(): ByteArray = ByteArray(0)
}
