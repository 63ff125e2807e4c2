/*
 * Reads every row of MediaStore's external audio table into AudioEntity values. The query has no
 * filter or sort order, so callers must sort.
 */
package com.lansadex.module_audio_converter.util

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore.Audio.Media
import com.lansadex.module_audio_converter.data.database.AudioEntity

object MediaScanUtils {
    /** The device's audio from MediaStore; empty when there is no cursor. */
    fun scanAudio(context: Context): List<AudioEntity> {
        val columns = arrayOf(
            Media._ID, Media.TITLE, Media.SIZE, Media.DISPLAY_NAME,
            Media.DATA, Media.DURATION, Media.MIME_TYPE, Media.DATE_ADDED
        )
        val list = mutableListOf<AudioEntity>()
        context.contentResolver.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Indices follow columns: 0 id, 1 title, 2 size, 3 display name, 4 data path, 5
                // duration, 6 MIME type, 7 date added in seconds (times 1000 gives milliseconds).
                // Null strings become empty, and the uri is built from the id.
                val id = c.getLong(0)
                list += AudioEntity(
                    id, c.getString(1) ?: "", c.getLong(7) * 1000, c.getLong(2), c.getString(3) ?: "",
                    c.getString(4) ?: "", ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id).toString(),
                    c.getLong(5), c.getString(6) ?: ""
                )
            }
        }
        return list
    }
}
