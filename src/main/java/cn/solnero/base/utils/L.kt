package cn.solnero.base.utils

/**
 * The base library's logger switch: AppConfig.init sets whether debug logging is on.
 */
object L {
    var isDebug = false
        private set

    @JvmStatic
    fun init(debug: Boolean) {
        isDebug = debug
    }
}
