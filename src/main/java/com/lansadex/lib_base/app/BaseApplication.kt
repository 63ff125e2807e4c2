/*
 * Stores the Application in a static instance and initializes DialogX at startup; instance is
 * unset before onCreate runs.
 */
package com.lansadex.lib_base.app

import android.app.Application
import com.kongzue.dialogx.DialogX

open class BaseApplication : Application() {
    companion object {
        lateinit var instance: BaseApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        DialogX.init(this)
    }
}
