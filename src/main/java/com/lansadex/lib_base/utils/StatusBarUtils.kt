/*
 * Sets the window status bar color from a hex string; Color.parseColor throws on malformed text.
 */
package com.lansadex.lib_base.utils

import android.graphics.Color
import android.view.Window

object StatusBarUtils {
    data class BarState(val statusBarColor: String = "#FFFFFFFF")

    fun setBarState(window: Window, state: BarState) {
        window.statusBarColor = Color.parseColor(state.statusBarColor)
    }
}
