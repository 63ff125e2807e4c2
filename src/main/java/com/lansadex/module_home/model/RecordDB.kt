/*
 * Room database for Record rows in record.db, built lazily once with BaseApplication.instance;
 * getInstance returns that single instance, and dao exposes its RecordDao.
 */
package com.lansadex.module_home.model

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lansadex.lib_base.app.BaseApplication

@Database(entities = [Record::class], version = 1, exportSchema = false)
abstract class RecordDB : RoomDatabase() {
    abstract val dao: RecordDao

    companion object {
        private val db by lazy {
            Room.databaseBuilder(BaseApplication.instance, RecordDB::class.java, "record.db").build()
        }

        fun getInstance(): RecordDB = db
    }
}
