/*
 * Room row for one audio file keyed by id, so inserting a known id replaces it; it is Serializable
 * so it can travel in Intent extras and Bundles.
 */
package com.lansadex.module_audio_converter.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "audio")
data class AudioEntity(
    @PrimaryKey val id: Long,
    val title: String,
    val dateAdded: Long,
    val size: Long,
    val fileName: String,
    val path: String,
    val uri: String,
    val duration: Long,
    val type: String,
    val isVideo: Boolean = false
) : Serializable
