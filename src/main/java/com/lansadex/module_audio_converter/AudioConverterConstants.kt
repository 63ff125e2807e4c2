/*
 * Holds fixed data for the audio screens: labelled buttons with icons, voice-change choices that
 * tie an audio editor SDK voice type to a label and icon, and the labels of a file menu.
 */
package com.lansadex.module_audio_converter

import com.huawei.hms.audioeditor.sdk.ChangeVoiceOption

object AudioConverterConstants {
    val buttonList = listOf(
        Pair("文字转语音", R.mipmap.aa_icon_wenzizhuanyuyin),
        Pair("视频转文字", R.mipmap.aa_icon_shipingzhuanwenzi),
        Pair("视频转语音", R.mipmap.aa_shipingzhuanyuyin),
        Pair("音频剪辑", R.mipmap.aa_icon_yinpingjianji),
        Pair("音频转格式", R.mipmap.aa_icon_yinpingzhuangeshi),
        Pair("导入音频", R.mipmap.aa_icon_daoruyinping)
    )

    /**
     * Unlike the other two lists, this one is a MutableList, so callers can change its entries at
     * run time.
     */
    val changeSounds = mutableListOf(
        Triple(ChangeVoiceOption.VoiceType.CUTE, "萝莉音",R.mipmap.icon_littlegirl),
        Triple(ChangeVoiceOption.VoiceType.SEASONED, "大叔类型", R.mipmap.icon_uncle),
        Triple(ChangeVoiceOption.VoiceType.FEMALE, "女声", R.mipmap.icon_girl),
        Triple(ChangeVoiceOption.VoiceType.MALE, "男声", R.mipmap.icon_goy),
        Triple(ChangeVoiceOption.VoiceType.MONSTER, "怪物", R.mipmap.icon_monster)
    )

    val menuList = listOf(
        "音频剪辑", "音频转格式", "文件标星", "重命名", "下载音频", "删除"
    )
}
