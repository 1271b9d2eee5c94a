/*
 * Boots the app as a launcher would and prints its main screen. It takes the launch intent from
 * the package manager, loads the named activity class, runs it through setup and drains the main
 * looper. It then walks the visible view tree, printing each text and button label. Under native
 * graphics it also draws the decor view into a bitmap and saves it as a PNG.
 */
package com.star.videostar.editor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File
import java.io.FileOutputStream

/**
 * The program's start (not a test: surefire runs it only when named, -Dtest=AppStart): the
 * application from the manifest, then the launcher activity through its lifecycle; prints what
 * the main screen shows and, with native graphics (-Drobolectric.graphicsMode=NATIVE, x86_64
 * only), writes a screenshot to the build folder.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The !! operators fail at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Draining the looper runs the tasks posted during the lifecycle, so the printed screen
        // includes their effects.
        shadowOf(Looper.getMainLooper()).idle()
        println("Launcher activity: ${activityClass.name}")
        println("Main screen:")
        printViews(activity.window.decorView)
        // Only the native graphics mode draws real pixels, so a screenshot is taken only there.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The build.dir system property is used if set, otherwise "target", resolved against
            // the working directory.
            val file = File(System.getProperty("build.dir", "target"), "main-screen.png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } else {
            println("Screenshot: none (needs -Drobolectric.graphicsMode=NATIVE, x86_64 only)")
        }
    }

    /**
     * The walk is depth-first, and a hidden view returns before its children, so nothing under a
     * hidden parent is printed. Button extends TextView, so buttons are labelled inside the
     * TextView branch.
     */
    private fun printViews(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) {
            println(if (view is Button) "  [button] ${view.text}" else "  [text]   ${view.text}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
