/*
 * Checks one runtime permission and runs the granted block at once when it is already held.
 * Otherwise it registers a one-off launcher under a unique key, requests the permission, and runs
 * the block only if the user grants it.
 */
package com.lansadex.lib_permission

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** Runs the onGranted block once [permission] is granted, asking for it first when needed. */
class PermissionBuilder(private val permission: String) {
    private var granted: () -> Unit = {}

    fun onGranted(block: () -> Unit) = apply { granted = block }

    fun build(activity: ComponentActivity) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            granted()
            return
        }
        lateinit var launcher: ActivityResultLauncher<String>
        // Goes through the registry directly so the request can be made after onCreate, and the
        // launcher unregisters itself when the result arrives.
        launcher = activity.activityResultRegistry.register(
            "PermissionBuilder#${System.nanoTime()}",
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            launcher.unregister()
            // A denial does nothing, since there is no callback for it.
            if (isGranted) granted()
        }
        launcher.launch(permission)
    }

    fun build(fragment: Fragment) = build(fragment.requireActivity())
}
