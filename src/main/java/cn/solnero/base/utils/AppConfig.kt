/*
 * Gathers app-wide startup setup and first-launch state behind a lazily created singleton that is
 * reached through a synchronized get(). init() must run with a Context before isFirstIn() or
 * turnoffFirstIn() are used, because it sets up the Sp store that both of them read and write
 * under the "isFirstIn" key.
 */
package cn.solnero.base.utils

import android.content.Context
import android.os.Build

class AppConfig private constructor() {
    companion object {
        private var appConfig :AppConfig?=null
        private val instance :AppConfig
            get() {
                if (appConfig==null) appConfig = AppConfig()
                return appConfig!!
            }
        /**
         * 单例对象实例
         */
        @Synchronized
        @JvmName("get")
        fun get():AppConfig{
            // Because get() is @Synchronized, the lazy creation in the instance getter runs under
            // one lock.
            return instance
        }

        //解决android p 上出现的非 SDK 接口 调用报错
        private fun closeAndroidPDialog() {
            // The reflection runs only on API 28 and above, and any failure is printed and
            // ignored, so init() still completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val aClass = Class.forName("android.content.pm.PackageParser\$Package")
                    val declaredConstructor = aClass.getDeclaredConstructor(String::class.java)
                    declaredConstructor.isAccessible = true
                    val cls = Class.forName("android.app.ActivityThread")
                    val declaredMethod = cls.getDeclaredMethod("currentActivityThread")
                    declaredMethod.isAccessible = true
                    val activityThread = declaredMethod.invoke(null)
                    val mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown")
                    mHiddenApiWarningShown.isAccessible = true
                    // Sets the hidden mHiddenApiWarningShown field to true on the current
                    // ActivityThread.
                    mHiddenApiWarningShown.setBoolean(activityThread, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun isFirstIn():Boolean{
        // Defaults to true when the key has never been written, so a fresh install reports a first
        // launch until turnoffFirstIn() runs.
        return Sp.getBoolean("isFirstIn",true)
    }

    /**
     * 包含 L、Sp 和 ToastUtil 的初始化
     * @param context
     */
    fun init(context: Context){
        L.init(false)
        Sp.init(context,"id_photo")
        ToastUtil.init(context)
        closeAndroidPDialog()
    }

    fun turnoffFirstIn(){
        Sp.putBoolean("isFirstIn",false)
   }
}
