/*
 * Application subclass that wraps the base context with the saved app language in
 * attachBaseContext, which runs before onCreate. In onCreate it initializes SdkEntry with an
 * external working directory, the keys and the SdkHandler callback, then sets up
 * ChangeLanguageHelper and AppConfig.
 */
package com.solnero.caption.app

import android.app.Application
import android.content.Context
import android.os.Environment
import cn.solnero.base.utils.AppConfig
import com.rd.veuisdk.SdkEntry
import com.rd.veuisdk.manager.ChangeLanguageHelper
import java.io.File

class H_APP : Application() {
    private var mRdWorkPath: String? = null
    private val _appKey = "YOUR_APP_KEY"
    private val _licenseKey = "YOUR_LICENSE_KEY"
    override fun onCreate() {
        super.onCreate()
        initRdSdk()

        ChangeLanguageHelper.init(this)
        AppConfig.get().init(this)


    }


    override fun attachBaseContext(base: Context) {
        val lang = ChangeLanguageHelper.getAppLanguage(base)
        super.attachBaseContext(ChangeLanguageHelper.attachBaseContext(base, lang))
    }

    private fun initRdSdk() {
        SdkEntry.enableDebugLog(true)

        // This is a directory named "rd" under external storage; it is kept in mRdWorkPath and
        // passed to SdkEntry.initialize as its work path.
        val _basePath = getExternalFilesDirEx(this, "rd").absolutePath
        mRdWorkPath = _basePath

        SdkEntry.initialize(
            this,
            mRdWorkPath,
            _appKey,
            null,
            _licenseKey,
            SdkHandler().callBack
        )
    }


    private fun getExternalFilesDirEx(context: Context, type: String): File {
        // Prefer the app-specific external directory, else fall back to a folder at the external storage root
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val file = context.getExternalFilesDir(type)
            if (file != null && file.isDirectory) {
                return file
            }
        }
        // This path is used when storage is not mounted or getExternalFilesDir gives null or a
        // non-directory; the File is not created here.
        return File(Environment.getExternalStorageDirectory(), type)
    }


}
