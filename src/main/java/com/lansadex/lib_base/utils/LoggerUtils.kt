/*
 * Writes any value's toString to Logcat at debug level under one fixed tag.
 */
package com.lansadex.lib_base.utils

import android.util.Log

object LoggerUtils {
    fun d(message: Any?) {
        Log.d("LoggerUtils", message.toString())
    }
}
