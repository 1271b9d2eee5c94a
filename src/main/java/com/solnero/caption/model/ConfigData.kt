package com.solnero.caption.model

import android.graphics.RectF

/**
 * The editor's settings that MainActivity hands to the editing layer; SdkService.restoreObject
 * reads a stored copy (as JSON) under "CONFIG_DATA".
 */
class ConfigData {
    var enableCollage = true
    var enableCover = true
    var enableGraffiti = true
    var enableSoundEffect = true
    var enableDewatermark = true
    var enableDraft = false
    var useCustomAlbum = false
    var enableWizard = false
    var enableAutoRepeat = true
    var voiceLayoutType = 1
    /** 0: videos and images, 1: videos only, 2: images only (UIConfiguration.ALBUM_SUPPORT_*) */
    var albumSupportFormatType = 0
    /** 0: the media's own proportion */
    var videoProportionType = 0
    /** 0: no limit */
    var albumMediaCountLimit = 0
    var enableAlbumCamera = true

    var enableSoundTrack = true
    var enableDubbing = true
    var enableSound = true
    var enableMusicMany = true
    var enableFilter = true
    var enableTitling = true
    var enableSpecialEffects = true
    var enableEffects = true
    var enableClipEditing = true

    var enableImageDuration = true
    var enableEdit = true
    var enableTrim = true
    var enableVideoSpeed = true
    var enableSplit = true
    var enableCopy = true
    var enableProportion = true
    var enableSort = true
    var enableText = true
    var enableReverse = true

    var enableNewApi = false
    var enableMV = false
    var customApi: String = APP_DATA
    var enableLocalMusic = true
    var enableTitlingAndSpecialEffectOuter = true

    var videoTrailerPath: String? = null
    /** seconds; 0: the whole video */
    var exportVideoDuration = 0f
    var enableWatermark = false
    var enableTextWatermark = false
    var watermarkShowRectF = RectF(0f, 0f, 1f, 1f)

    companion object {
        /** The resource server; a setting (system property caption.server) points it at this machine. */
        private val SERVER: String = System.getProperty("caption.server", "http://localhost:8080")
        @JvmField val APP_DATA = "$SERVER/api/appdata"
        @JvmField val WEB_MV_URL = "$SERVER/api/mv"
        @JvmField val MUSIC_URL = "$SERVER/api/music"
        @JvmField val CLOUDMUSIC_URL = "$SERVER/api/cloudmusic"
        @JvmField val TYPE_URL = "$SERVER/api/type"
        @JvmField val SOUND_URL = "$SERVER/api/sound"
    }
}
