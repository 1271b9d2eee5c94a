package cn.solnero.base.ui.binding.command

/**
 * A command that a bound view runs, such as a click.
 */
class BindingCommand<T>(private val execute: BindingAction?) {

    fun execute() {
        execute?.call()
    }
}
