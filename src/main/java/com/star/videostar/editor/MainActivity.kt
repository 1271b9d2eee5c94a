/*
 * Drives the app's main screen: it restores a saved ConfigData, turns it into UI and export
 * configurations for SdkService, and starts editing flows from button handlers. Each handler runs
 * its navigation inside the callback passed to showfullscreenads. The four gallery picks use
 * request codes 111 to 114, which onActivityResult maps to the SDK's filter, crop, sound effect
 * and speed screens, each passed EDIT_REQUEST_CODE. A RESULT_OK with that code leads to a media
 * scan, a three-second progress dialog and then the video album. The alertDialog field is shared
 * by that progress dialog and the exit dialog shown on back press.
 */
package com.star.videostar.editor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.solnero.base.ui.BaseActivity
import cn.solnero.base.ui.ToolbarConfig
import com.solnero.caption.Other.FileUtils
import com.solnero.caption.R
import com.solnero.caption.databinding.ActivityMainBinding
import com.solnero.caption.model.ConfigData
import com.solnero.caption.model.authpack
import com.rd.FBloadads
import com.rd.Googleads
import com.rd.veuisdk.SdkEntry
import com.rd.veuisdk.SdkService
import com.rd.veuisdk.manager.ExportConfiguration
import com.rd.veuisdk.manager.UIConfiguration
import permissions.dispatcher.NeedsPermission

class MainActivity : BaseActivity<ActivityMainBinding, MainNavigator, MainViewModel>(), MainNavigator {
    /**
     * Created on first read and kept afterwards. The setter is private and the getter fills the
     * field before returning it, so the sdkService?. calls below always run.
     */
    var sdkService: SdkService? = null
        get() {
            if (field == null)
                field = SdkService()
            return field
        }
        private set
    /**
     * Request code given to the SDK by selectMedia and by the four single-video editors. A
     * RESULT_OK with this code triggers the scan, the progress dialog and the album launch in
     * onActivityResult.
     */
    val EDIT_REQUEST_CODE = 102
    /**
     * Shared by the progress dialog in onActivityResult and the exit dialog in onBackPressed. Each
     * creation replaces the previous reference.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Backing value for bindingVariable; it starts as ActivityMainBinding.VIEW_MODEL and changes
     * only through the setter.
     */
    private var mBindingVariable: Int = ActivityMainBinding.VIEW_MODEL
    override var bindingVariable: Int get() {
        return mBindingVariable
    }
    set(bindingVariable) {
        this.mBindingVariable = bindingVariable
    }
    override val layoutId: Int
        get() = R.layout.activity_main
    /**
     * Creates the ConfigData on first need, so restoreConfigInstanceState has an instance to pass
     * to restoreObject.
     */
    private fun initAndGetConfigData(): ConfigData {
        if (configData == null)
            configData = ConfigData()
        return configData as ConfigData
    }

    /**
     * Looks up key CONFIG_DATA in the private caption preferences. The current or newly created
     * instance is evaluated first and passed as the third argument, and whatever restoreObject
     * returns replaces configData. onCreate dereferences the result with !!.
     */
    private fun restoreConfigInstanceState() {
        configData = SdkService.restoreObject<ConfigData>(
                getSharedPreferences("caption", Context.MODE_PRIVATE),
                "CONFIG_DATA",
                initAndGetConfigData())
    }

    /**
     * Maps each ConfigData flag onto the matching UIConfiguration builder option and picks the URL
     * source by enableNewApi. It then builds a fixed export setup and hands both configurations to
     * sdkService. It must run after restoreConfigInstanceState so the flags reflect the restored
     * data.
     */
    private fun initEditorUIAndExportConfig(configData: ConfigData) {
        // The filter type is fixed at 3, and the TRANSITION clip module is always shown whatever
        // configData holds.
        val builder = UIConfiguration.Builder()
            .enableCollage(configData.enableCollage)
            .enableCover(configData.enableCover)
                .enableGraffiti(configData.enableGraffiti)//涂鸦
                .enableSoundEffect(configData.enableSoundEffect)//音效
                .enableDewatermark(configData.enableDewatermark)
                .enableDraft(configData.enableDraft)
                .useCustomAlbum(configData.useCustomAlbum)
                .enableWizard(configData.enableWizard)
                .enableAutoRepeat(configData.enableAutoRepeat)

                .setVoiceLayoutType(configData.voiceLayoutType)
                .setAlbumSupportFormat(configData.albumSupportFormatType)
                .setVideoProportion(configData.videoProportionType)
                .setFilterType(3)

                .setMediaCountLimit(configData.albumMediaCountLimit)
                .enableAlbumCamera(configData.enableAlbumCamera)

                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.SOUNDTRACK, configData.enableSoundTrack)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.DUBBING, configData.enableDubbing)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.SOUND, configData.enableSound)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.MUSIC_MANY, configData.enableMusicMany)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.FILTER, configData.enableFilter)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.TITLING, configData.enableTitling)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.SPECIAL_EFFECTS, configData.enableSpecialEffects)
                .setEffectUrl(ConfigData.APP_DATA)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.EFFECTS, configData.enableEffects)
                .setEditAndExportModuleVisibility(UIConfiguration.EditAndExportModules.CLIP_EDITING, configData.enableClipEditing)

                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.IMAGE_DURATION_CONTROL, configData.enableImageDuration)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.EDIT, configData.enableEdit)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.TRIM, configData.enableTrim)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.VIDEO_SPEED_CONTROL, configData.enableVideoSpeed)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.SPLIT, configData.enableSplit)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.COPY, configData.enableCopy)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.PROPORTION, configData.enableProportion)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.SORT, configData.enableSort)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.TEXT, configData.enableText)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.REVERSE, configData.enableReverse)
                .setClipEditingModuleVisibility(UIConfiguration.ClipEditingModules.TRANSITION, true)
        // With enableNewApi, MV and resource URLs all come from configData.customApi. Otherwise
        // the fixed ConfigData URLs are used for MV, music and cloud music.
        if (configData.enableNewApi) {
            initThridServer(builder, configData)
        } else {
            //允许MV、并配置web mv地址
            builder.enableMV(configData.enableMV, ConfigData.WEB_MV_URL)
                    .setMusicUrl(ConfigData.MUSIC_URL)
                    .setCloudMusicUrl(ConfigData.CLOUDMUSIC_URL)
        }
        // Runs on both paths; on the new-API path it repeats the setSoundUrl call already made in
        // initThridServer, with the same arguments.
        builder.setSoundUrl(ConfigData.TYPE_URL, ConfigData.SOUND_URL)
        builder.setResouceTypeUrl(ConfigData.TYPE_URL)
        builder.setAEUrl(ConfigData.APP_DATA)
        val uiConfiguration =
                builder.enableLocalMusic(configData.enableLocalMusic)
                        .enableTitlingAndSpecialEffectOuter(configData.enableTitlingAndSpecialEffectOuter)
                        .get()
        // Export settings: longest side 640, bitrate 4.0, 30 fps, a 2.0 trailer duration with
        // videoTrailerPath, and an image watermark path only when enableWatermark is true.
        val exportConfiguration = ExportConfiguration.Builder()
                .setSavePath(null) //视频输出路径
                .setVideoMaxWH(640)
                .setVideoBitRate(4.0)
                .setVideoFrameRate(30)
                .setTrailerPath(configData.videoTrailerPath) //片尾
                .setTrailerDuration(2.0f) //片尾duration
                .setVideoDuration(configData.exportVideoDuration)
                .setImportVideoDuration(0f)
                .setWatermarkPath(if (configData.enableWatermark) EDIT_WATERMARK_PATH else null) //图片水印路径
                .enableTextWatermark(configData.enableTextWatermark) //是否开启文字水印
                .setTextWatermarkContent("watarmark").setTextWatermarkSize(10).setTextWatermarkColor(Color.WHITE)
                .setTextWatermarkShadowColor(Color.BLACK)
                .setWatermarkPosition(configData.watermarkShowRectF)
                .get()
        // Both configurations go to the SDK together. voiceToCaption later calls initConfiguration
        // again with a null export configuration and a narrower UI configuration.
        sdkService?.initConfiguration(exportConfiguration, uiConfiguration)
    }
    /**
     * Points the builder's MV, titling, font, effects, filter, transition and music sources at
     * customApi, and sets the cloud music and sound sources. The chain's return value is
     * discarded, so the caller keeps using the builder it passed in.
     */
    private fun initThridServer(builder: UIConfiguration.Builder, configData: ConfigData){
        val customApi = configData.customApi
        builder.enableNewMV(configData.enableMV, customApi)
                .setTitlingUrl(customApi)
                .setFontUrl(customApi)
                .setSpecialEffectsUrl(customApi)
                .setFilterUrl(customApi)
                .setTransitionUrl(customApi)
                .setNewMusicUrl(customApi)
                .setNewCloudMusicUrl(ConfigData.TYPE_URL, ConfigData.SOUND_URL, "Jason Shaw",
                        "audionautix.com", "https://audionautix.com", getString(R.string.yunmusic_sign),
                        "http://d.56show.com/accredit/accredit.jpg")
                .setSoundUrl(ConfigData.TYPE_URL, ConfigData.SOUND_URL)
    }

    /**
     * Built anew on each read and titled with the base module's app_name string.
     */
    override val toolbarConfig: ToolbarConfig get() {
        val toolbarConfig = ToolbarConfig()
        toolbarConfig.setTitle(getString(com.solnero.base.R.string.app_name))
        return toolbarConfig
    }

    private var configData:ConfigData? = null
    private var EDIT_WATERMARK_PATH: String? = null
    /**
     * Restores and applies the configuration before anything else uses sdkService. It then wires
     * the navigator, the native ad container and the My Video button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val intent: Intent = getIntent()
        // the activity was brought to front instead of being created, so finish this instance
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            // super.onCreate is still called before finish, because an Activity that skips it
            // fails with SuperNotCalledException.
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        //config
        restoreConfigInstanceState()
        // The !! relies on restoreObject having returned an instance; the configuration must be in
        // place before later flows use sdkService.
        initEditorUIAndExportConfig(configData!!)
        authPackArr = authpack.A()
        (mVM as MainViewModel).navigator = this
        val nativeAdContainer:FrameLayout =
            findViewById(R.id.native_ad_container)
        Googleads.getInstance().showNative(this,nativeAdContainer,250)
        // The click goes through the permission-checking wrapper rather than calling callmyvideo
        // directly.
        findViewById<View>(R.id.btn_my_video).setOnClickListener { callmyvideoWithPermissionCheck(it) }
    }

    /**
     * Navigator callback that starts the voice-to-caption flow behind the READ_EXTERNAL_STORAGE
     * check.
     */
    override fun test() {
        voiceToCaptionWithPermissionCheck()
    }
    override fun onDestroy() {
        super.onDestroy()
        // SdkEntry.onExitApp runs after the base teardown, also when onCreate returned early for a
        // brought-to-front launch.
        SdkEntry.onExitApp(this)
    }

    private  var authPackArr: ByteArray? = null
    /**
     * Installs a UI configuration that has only MV enabled and this activity's customApi, with no
     * export configuration. Inside the ad callback it opens the SDK media picker with
     * EDIT_REQUEST_CODE. this.configData!! requires onCreate to have restored the configuration.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
     fun voiceToCaption() {
        val uiConfiguration = UIConfiguration.Builder()
        val configData = ConfigData()
        configData.enableMV = true
        configData.customApi = this.configData!!.customApi
        initThridServer(uiConfiguration, configData)
        sdkService?.initConfiguration(null, uiConfiguration.get())
        Googleads.getInstance().showfullscreenads(this@MainActivity, Googleads.MyCallbackreturn {
            SdkEntry.selectMedia(
                this@MainActivity,
                EDIT_REQUEST_CODE
            )
        })
    }

    /**
     * After the base handling, the request code and grant results go to the two-argument overload
     * used by the permission wrappers.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }
    /**
     * Asks the media scanner to index FileUtils.APP_DIRECTORY; below KitKat a MEDIA_MOUNTED
     * broadcast is sent instead. VideoAlbumActivity is then opened inside the ad callback.
     */
    fun callmyvideo(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val fe = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            fe.data = Uri.fromFile(FileUtils.APP_DIRECTORY)
            sendBroadcast(fe)
            sendBroadcast(fe)
        } else {
            sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + FileUtils.APP_DIRECTORY)))
        }
        Googleads.getInstance().showfullscreenads(this@MainActivity, Googleads.MyCallbackreturn {
            val intent = Intent(this@MainActivity, VideoAlbumActivity::class.java)
            startActivity(intent)
        })
    }

    /**
     * The picked video returns to onActivityResult with code 111 and opens the SDK filter screen.
     */
    fun callfiltervideo(view: View) {
        Googleads.getInstance().showfullscreenads(this@MainActivity, Googleads.MyCallbackreturn {
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, 111)
        })
    }

    /**
     * The picked video returns with code 112 and opens the SDK crop screen.
     */
    fun callcropvideo(view: View) {
        Googleads.getInstance().showfullscreenads(this@MainActivity, Googleads.MyCallbackreturn {
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, 112)
        })
    }

    /**
     * The picked video returns with code 113 and opens the SDK sound effect screen.
     */
    fun callsoundvideo(view: View) {
        Googleads.getInstance().showfullscreenads(this@MainActivity, Googleads.MyCallbackreturn {
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, 113)
        })
    }

    /**
     * The picked video returns with code 114 and opens the SDK speed screen.
     */
    fun callspeedvideo(view: View) {
        Googleads.getInstance().showfullscreenads(this@MainActivity, Googleads.MyCallbackreturn {
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, 114)
        })
    }

    /**
     * Request codes are checked with separate ifs, and because the codes differ at most one branch
     * runs. Any exception from path lookup or the SDK calls is printed, and super.onActivityResult
     * still runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (resultCode == RESULT_OK && requestCode == EDIT_REQUEST_CODE) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val fe = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    fe.data = Uri.fromFile(FileUtils.APP_DIRECTORY)
                    sendBroadcast(fe)
                    sendBroadcast(fe)
                } else {
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + FileUtils.APP_DIRECTORY)))
                }
                val alertDialogBuilder = AlertDialog.Builder(this)

                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.progressdialog, null)
                alertDialogBuilder.setView(view)
                alertDialog = alertDialogBuilder.create()
                alertDialog!!.setCanceledOnTouchOutside(false)
                alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog!!.show()
                // Captured locally, so the delayed task dismisses this dialog even if alertDialog
                // is reassigned in the meantime, for example by onBackPressed.
                val progressDialog = alertDialog
                // Handler() binds to the calling thread's looper, here the main thread, so the
                // task run 3000 ms later can touch the dialog. Exceptions inside the task are
                // swallowed.
                val handler = Handler()
                handler.postDelayed({
                    try {
                        progressDialog!!.dismiss()
                        FBloadads.getInstance().displayInterstitial(this@MainActivity, FBloadads.MyCallback1 {
                            val intent = Intent(this@MainActivity, VideoAlbumActivity::class.java)
                            startActivity(intent)
                        })
                    }catch (ex:Exception){

                    }
                }, 3000)

            }

            if (resultCode == RESULT_OK && requestCode == 111) {
                // A null data intent makes getPath throw on uri!!, and the outer catch absorbs it.
                val videoPath: String? = getPath(data?.data)
                SdkEntry.videoFilter(this, videoPath, EDIT_REQUEST_CODE)

            }
            if (resultCode == RESULT_OK && requestCode == 112) {
                val videoPath: String? = getPath(data?.data)
                SdkEntry.videoCrop(this, videoPath, EDIT_REQUEST_CODE)

            }
            if (resultCode == RESULT_OK && requestCode == 113) {
                val videoPath: String? = getPath(data?.data)
                SdkEntry.videoSoundEffect(this, videoPath, EDIT_REQUEST_CODE)

            }
            if (resultCode == RESULT_OK && requestCode == 114) {
                val videoPath: String? = getPath(data?.data)
                SdkEntry.videoSpeed(this, videoPath, EDIT_REQUEST_CODE)

            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Reads the DATA column of the first row for the URI. The uri must be non-null and the query
     * must return at least one row, or getString throws. cursor.use closes the cursor either way.
     * The method returns null only when the query yields no cursor.
     */
    fun getPath(uri: Uri?): String? {
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = contentResolver.query(uri!!, projection, null, null, null)
        return if (cursor != null) cursor.use {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(column_index)
        } else null
    }

    /**
     * super is not called, so the back key does not close the activity; only the dialog's yes
     * button calls finish.
     */
    override fun onBackPressed() {

        val alertDialogBuilder = AlertDialog.Builder(this)

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.exitdialog, null)

        val txt :TextView = view.findViewById(R.id.txt)
        val no :TextView = view.findViewById(R.id.no)
        val yes :TextView = view.findViewById(R.id.yes)

        // Both listeners dismiss whatever alertDialog refers to at click time.
        yes.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                alertDialog!!.dismiss()
                finish()
            }
        })

        no.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                alertDialog!!.dismiss()
            }
        })

        alertDialogBuilder.setView(view)
        alertDialog = alertDialogBuilder.create()
        alertDialog!!.setCanceledOnTouchOutside(false)
        // A failure while setting the background or showing the dialog is printed rather than
        // thrown.
        try {
            alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
