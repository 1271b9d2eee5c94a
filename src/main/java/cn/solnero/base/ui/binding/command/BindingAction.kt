package cn.solnero.base.ui.binding.command

/**
 * An action without arguments that a BindingCommand runs.
 */
fun interface BindingAction {
    fun call()
}
