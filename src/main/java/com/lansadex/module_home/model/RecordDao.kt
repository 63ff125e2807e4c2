/*
 * Suspending Room insert and update of Record rows; update matches rows by primary key.
 */
package com.lansadex.module_home.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Update

@Dao
interface RecordDao {
    @Insert
    suspend fun add(record: Record)

    @Update
    suspend fun update(record: Record)
}
