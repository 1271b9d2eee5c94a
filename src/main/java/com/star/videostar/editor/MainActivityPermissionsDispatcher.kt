/*
 * Runs two MainActivity actions only when storage, camera and audio permissions are all held, and
 * otherwise asks the system for them, each action under its own request code.
 * onRequestPermissionsResult sends the answer to the matching action. The video action keeps a
 * GrantableRequest in a file-level variable so its View can be replayed, while the caption action
 * is just called again. The activity must forward its permission results here, or neither action
 * runs after a prompt.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.star.videostar.editor

import android.Manifest
import android.view.View
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_CALLMYVIDEO = 0

private var PENDING_CALLMYVIDEO:
    GrantableRequest? = null

internal val PERMISSION_CALLMYVIDEO =
    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

fun MainActivity.callmyvideoWithPermissionCheck(view: View) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_CALLMYVIDEO)) {
        callmyvideo(view)
    } else {
        // Stored before the prompt so the result handler can call grant() with this view; a second
        // request before any result replaces it.
        PENDING_CALLMYVIDEO = MainActivityCallmyvideoPermissionRequest(this, view)
        ActivityCompat.requestPermissions(
            this, PERMISSION_CALLMYVIDEO,
            REQUEST_CALLMYVIDEO
        )
    }
}
private const val REQUEST_VOICETOCAPTION = 1

private val PERMISSION_VOICETOCAPTION =
    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

fun MainActivity.voiceToCaptionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_VOICETOCAPTION)) {
        voiceToCaption()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_VOICETOCAPTION,
            REQUEST_VOICETOCAPTION
        )
    }
}


fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CALLMYVIDEO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_CALLMYVIDEO?.grant()
            }
            // Cleared whether granted or denied, so the held view is released.
            PENDING_CALLMYVIDEO = null
        }
        REQUEST_VOICETOCAPTION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                voiceToCaption()
            }
        }
    }
}
