/*
 * Lets the user pick one video and then opens this screen with that video attached as an extra.
 * The screen passes the same video on to its body fragment through the fragment's arguments, and
 * it shows no head fragment.
 */
package com.lansadex.module_audio_converter.ui.feature.separation

import android.content.Context
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.recycler.putData
import com.lansadex.lib_base.utils.MediaUtils
import com.lansadex.lib_base.utils.PicSelector
import com.lansadex.lib_base.utils.PictureSelectorUtils
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity

class AudioSeparationActivity : BaseAudioActivity<AudioSeparationBodyFragment, Nothing>() {

    /**
     * Reading the extra lazily delays it until first use. A missing extra, or one of another type,
     * therefore fails at that first use rather than at construction.
     */
    private val video by lazy { intent.getSerializableExtra("video") as MediaUtils.MediaFile }

    override val headFragment: Nothing? = null //本页面没有头部区域

    override val bodyFragment by lazy {
        AudioSeparationBodyFragment().putData {
            putSerializable("video", video)
        }
    }

    override val titleText = "视频转语音"

    companion object {
        fun start(context: Context){
            PicSelector.Build(context)
                .isSingleMode(true)
                .selectType(PictureSelectorUtils.SelectType.Video)
                .setResultListener{
                    context.goActivity(AudioSeparationActivity::class.java) {
                        putExtra("video", it)
                    }
                }
                .build()
        }
    }


}
