package com.lansadex.lib_base.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/** Picks one image (default) or video with the system picker and reports it as a MediaFile. */
object PicSelector {
    class Build(private val context: Context) {
        private var single = true
        private var type = PictureSelectorUtils.SelectType.Image
        private var listener: (MediaUtils.MediaFile) -> Unit = {}

        fun isSingleMode(single: Boolean) = apply { this.single = single }

        fun selectType(type: PictureSelectorUtils.SelectType) = apply { this.type = type }

        fun setResultListener(listener: (MediaUtils.MediaFile) -> Unit) = apply { this.listener = listener }

        /** Context must be a ComponentActivity; the one-shot launcher is removed after the result. */
        fun build() {
            val registry = (context as ComponentActivity).activityResultRegistry
            lateinit var launcher: ActivityResultLauncher<Intent>
            // Registering through the registry, not registerForActivityResult, allows this call
            // after onCreate, and the nanoTime suffix gives each picker its own key.
            launcher = registry.register("PicSelector#${System.nanoTime()}", ActivityResultContracts.StartActivityForResult()) {
                launcher.unregister()
                val uri = it.data?.data
                if (it.resultCode == Activity.RESULT_OK && uri != null) listener(query(uri))
            }
            val mime = if (type == PictureSelectorUtils.SelectType.Video) "video/*" else "image/*"
            launcher.launch(Intent(Intent.ACTION_GET_CONTENT).setType(mime).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single))
        }

        private fun query(uri: Uri): MediaUtils.MediaFile {
            // Used when the query returns null or no rows; for any column the cursor lacks, its
            // value is used instead, and size and duration become 0.
            val fallback = MediaUtils.MediaFile(uri.path ?: uri.toString(), uri.lastPathSegment ?: "", 0L, 0L)
            return context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use fallback
                MediaUtils.MediaFile(
                    c.text("_data") ?: fallback.realPath,
                    c.text("_display_name") ?: fallback.displayName,
                    c.number("_size"),
                    c.number("duration")
                )
            } ?: fallback
        }

        /**
         * getColumnIndex returns -1 for an unknown column, which becomes null here and 0L in
         * number.
         */
        private fun Cursor.text(column: String) = getColumnIndex(column).takeIf { it >= 0 }?.let { getString(it) }

        private fun Cursor.number(column: String) = getColumnIndex(column).takeIf { it >= 0 }?.let { getLong(it) } ?: 0L
    }
}
