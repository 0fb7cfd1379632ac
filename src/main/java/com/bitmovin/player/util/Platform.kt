package com.bitmovin.player.util

import android.net.Uri
import android.os.Build
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.google.android.exoplayer2.util.MimeTypes

/**
 * The API level of the device running the app.
 */
fun currentSdkVersion(): Int = Build.VERSION.SDK_INT

/** The source item's URI. */
val SourceItem.uri: Uri get() = Uri.parse(url ?: "")

/** The container's MIME type of the source's format; null leaves it to the engine (progressive). */
val SourceItem.mimeType: String?
    get() = when (type) {
        // Only these three formats get a type; every other type returns null.
        MediaSourceType.DASH -> MimeTypes.APPLICATION_MPD
        MediaSourceType.HLS -> MimeTypes.APPLICATION_M3U8
        MediaSourceType.SMOOTH -> MimeTypes.APPLICATION_SS
        else -> null
    }
