package com.lansadex.module_home.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A meeting record. */
@Entity
data class Record(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val tempId: Long,
    val title: String,
    val content: String,
    val cachePath: String
)
