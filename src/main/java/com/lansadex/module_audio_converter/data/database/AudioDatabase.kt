/*
 * Room database for the audio table in audio.db, built lazily on the first getInstance call with
 * BaseApplication.instance; every later call returns that same instance.
 */
package com.lansadex.module_audio_converter.data.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lansadex.lib_base.app.BaseApplication

@Database(entities = [AudioEntity::class], version = 1, exportSchema = false)
abstract class AudioDatabase : RoomDatabase() {
    abstract fun audioDao(): AudioDao

    companion object {
        private val db by lazy {
            Room.databaseBuilder(BaseApplication.instance, AudioDatabase::class.java, "audio.db").build()
        }

        fun getInstance(): AudioDatabase = db
    }
}
