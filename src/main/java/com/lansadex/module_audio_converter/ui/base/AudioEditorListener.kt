/*
 * Declares the callbacks an audio editor screen implements: it must take audio and run conversion,
 * while the start and end duration setters do nothing unless overridden.
 */
package com.lansadex.module_audio_converter.ui.base

import com.lansadex.module_audio_converter.data.database.AudioEntity

interface AudioEditorListener {

    /**
     * 设置音频
     */
    fun setAudio(audioEntity: AudioEntity)

    /**
     * 设置开始时长
     */
    fun setStartDuration(duration: Long) {}

    /**
     * 设置结束时长
     */
    fun setEndDuration(duration: Long) {}

    /**
     * 转换器
     */
    fun converter(event: (String) -> Unit)
}
