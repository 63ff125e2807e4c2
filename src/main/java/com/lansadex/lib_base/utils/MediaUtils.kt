/*
 * Describes a picked media file as a serializable record, asks the media scanner to index a path,
 * and grabs a preview frame from a file.
 */
package com.lansadex.lib_base.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import java.io.Serializable

object MediaUtils {
    data class MediaFile(val realPath: String, val displayName: String, val size: Long, val duration: Long) : Serializable

    fun notifyMedia(context: Context, path: String) {
        // With null mime types and a null callback, the scan runs without reporting back.
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    /** A frame of the video, or null when it can't be read. */
    fun getThumbnail(context: Context, mediaFile: MediaFile): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            // realPath is parsed as a Uri, so a plain file path becomes a Uri with no scheme.
            retriever.setDataSource(context, Uri.parse(mediaFile.realPath))
            retriever.frameAtTime
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}
