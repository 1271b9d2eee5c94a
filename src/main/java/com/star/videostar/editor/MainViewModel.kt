/*
 * Exposes a bindable command that forwards to the navigator's test(); the navigator must be
 * attached first, or the !! throws.
 */
package com.star.videostar.editor

import cn.solnero.base.ui.BaseViewModel
import cn.solnero.base.ui.binding.command.BindingAction
import cn.solnero.base.ui.binding.command.BindingCommand

class MainViewModel : BaseViewModel<MainNavigator>() {

    val test: BindingCommand<Any> = BindingCommand(BindingAction {
        navigator!!.test()
    })
}
