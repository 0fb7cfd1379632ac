/*
 * Maps an ExoPlayer track type constant to the HTTP request type for its media. Video, audio and
 * text each have their own value; any other track type yields UNKNOWN.
 */
package com.bitmovin.player.cache

import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.C

object DataSourceUtil {
    /** The request type of a track type's media (C.TRACK_TYPE_*). */
    @JvmStatic
    fun toHttpRequestType(trackType: Int): HttpRequestType = when (trackType) {
        C.TRACK_TYPE_VIDEO -> HttpRequestType.MEDIA_VIDEO
        C.TRACK_TYPE_AUDIO -> HttpRequestType.MEDIA_AUDIO
        C.TRACK_TYPE_TEXT -> HttpRequestType.MEDIA_SUBTITLES
        else -> HttpRequestType.UNKNOWN
    }
}
