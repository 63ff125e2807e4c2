/*
 * Room access to the audio table: getAll reads every row, and insert replaces any row sharing the
 * id.
 */
package com.lansadex.module_audio_converter.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AudioDao {
    @Query("SELECT * FROM audio")
    fun getAll(): List<AudioEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: AudioEntity)
}
