/*
 * Callback through which a view model reaches its screen's single action.
 */
package com.star.videostar.editor

interface MainNavigator {
    fun test()
}
