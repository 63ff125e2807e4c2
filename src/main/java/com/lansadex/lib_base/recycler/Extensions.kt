/*
 * Loose Kotlin extension helpers on Android and Kotlin types; they share no state and each works
 * only on its own receiver and arguments.
 */
package com.lansadex.lib_base.recycler

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.Locale

/**
 * Uses the system display density, e.g. 10f on a density 2.0 screen gives 20f pixels.
 */
fun Float.getDp(): Float = this * Resources.getSystem().displayMetrics.density

fun FragmentManager.replaceFragment(id: Int, fragment: Fragment) {
    beginTransaction().replace(id, fragment).commit()
}

/** e.g. 1500000L -> "1.50MB"; binary units divide by 1024 instead of 1000. */
fun Long.sizeInUnit(withUnit: Boolean = true, isBinaryUnit: Boolean = false): String {
    val base = if (isBinaryUnit) 1024.0 else 1000.0
    var value = toDouble()
    var unit = 0
    // Divides until the value is below the base or the unit reaches GB, so larger values still
    // print in GB; e.g. 2048 in binary mode takes one step to 2.0 and prints "2.00KB".
    while (value >= base && unit < 3) {
        value /= base
        unit++
    }
    val number = String.format(Locale.US, "%.2f", value)
    return if (withUnit) number + listOf("B", "KB", "MB", "GB")[unit] else number
}

fun Context.goActivity(clazz: Class<*>, block: Intent.() -> Unit = {}) {
    val intent = Intent(this, clazz)
    // A non-Activity context has no task to start into, so NEW_TASK is added there.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent.apply(block))
}

fun <T : Fragment> T.putData(block: Bundle.() -> Unit): T = apply {
    // Reuses any existing arguments, so earlier values are kept and the block adds to them.
    arguments = (arguments ?: Bundle()).apply(block)
}

fun String.copyToClipboard(context: Context) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("text", this))
}
