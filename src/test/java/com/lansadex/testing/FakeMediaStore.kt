/*
 * Lets tests serve media rows through a content provider registered for the MediaStore authority.
 * install must run first: it empties the shared rows and registers the provider. add then stores
 * one row per file and returns that item's uri. query lists every row under a collection uri, or
 * only the matching row for an item uri.
 */
package com.lansadex.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/** The test's stand-in for the system's media store: rows added by the test, served by uri. */
class FakeMediaStore : ContentProvider() {
    companion object {
        private val rows = mutableListOf<Map<String, Any?>>()

        fun install() {
            rows.clear()
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Adds [file] as a media item under [base] (e.g. MediaStore.Audio.Media.EXTERNAL_CONTENT_URI). */
        fun add(base: Uri, file: File, mime: String, durationMs: Long): Uri {
            // Ids run 1, 2, 3 in the order rows are added, and date_added reuses the id.
            val id = rows.size + 1L
            rows += mapOf(
                "_id" to id, "title" to file.nameWithoutExtension, "_size" to file.length(),
                "_display_name" to file.name, "_data" to file.path, "duration" to durationMs,
                "mime_type" to mime, "date_added" to id, "base" to base.toString()
            )
            return ContentUris.withAppendedId(base, id)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        // A collection uri's non-numeric last segment makes parseId throw, so id becomes -1 and
        // the whole collection is listed.
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        // Item uri base/7 loses its last segment to give base, which is matched as a string
        // against each row's stored base.
        val base = if (id >= 0) uri.buildUpon().path(uri.path!!.substringBeforeLast("/")).build() else uri
        val columns = projection ?: arrayOf("_id", "title", "_size", "_display_name", "_data", "duration", "mime_type", "date_added")
        return MatrixCursor(columns).apply {
            rows.filter { it["base"] == base.toString() && (id < 0 || it["_id"] == id) }
                .forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
