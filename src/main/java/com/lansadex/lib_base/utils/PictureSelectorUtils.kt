/*
 * Holds the media kind that PicSelector uses to pick its mime type.
 */
package com.lansadex.lib_base.utils

object PictureSelectorUtils {
    enum class SelectType { Image, Video }
}
