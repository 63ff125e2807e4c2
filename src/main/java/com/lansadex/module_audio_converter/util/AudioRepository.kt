package com.lansadex.module_audio_converter.util

import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.module_audio_converter.data.database.AudioEntity

object AudioRepository {
    /** Inserts or replaces; call off the main thread. */
    fun add(entity: AudioEntity) = AudioDatabase.getInstance().audioDao().insert(entity)
}
