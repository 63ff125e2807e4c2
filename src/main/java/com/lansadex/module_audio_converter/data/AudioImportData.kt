package com.lansadex.module_audio_converter.data

import com.lansadex.module_audio_converter.data.database.AudioEntity

/** One import row: the audio plus its selection, copy progress (0..1) and result. */
class AudioImportData(val entity: AudioEntity) {
    var selected = false
    var progress = 0f
    var state = State.NONE

    enum class State { NONE, DONE, FAILED }
}
