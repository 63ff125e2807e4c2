package com.lansadex.lib_base.utils

object DialogUtils {
    /** Lets a bound dialog view close its dialog. */
    class DialogHolder(private val dismiss: () -> Unit) {
        fun dismiss() = dismiss.invoke()
    }
}
