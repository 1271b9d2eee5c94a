/*
 * Defers callmyvideo until permission: proceed requests PERMISSION_CALLMYVIDEO with code 0, grant
 * calls it with the stored view, and cancel does nothing.
 */
package com.star.videostar.editor

import android.annotation.SuppressLint
import android.view.View
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

@SuppressLint("NewApi")
internal class MainActivityCallmyvideoPermissionRequest(target: MainActivity, private val view: View) : GrantableRequest {
    /**
     * Held weakly, so once the activity is collected each call returns without action.
     */
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)
    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_CALLMYVIDEO, 0)
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.callmyvideo(view)
    }

    override fun cancel() {
    }

}
