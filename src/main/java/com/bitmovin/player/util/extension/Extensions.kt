/*
 * Collects small helpers for setting up playback. One converts seconds to milliseconds, one picks
 * a subtitle MIME type from a URL, and one builds the HTTP callback that fetches Widevine licenses
 * with the player's user agent and network configuration.
 */
package com.bitmovin.player.util.extension

import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.network.NetworkConfiguration
import com.bitmovin.player.network.ListeningHttpDataSource
import com.bitmovin.player.network.ListeningHttpDataSourceFactory
import com.bitmovin.player.network.ConfiguredHttpDataSourceFactory
import com.bitmovin.player.network.UserAgentConfig
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.util.MimeTypes

/**
 * Truncates toward zero, so 0.0015 s gives 1 ms.
 */
fun Double.secondsToMilliseconds(): Long = (this * 1000).toLong()

/** The subtitle MIME type told by the URL's extension, or null. */
fun String?.guessSubtitleFormat(): String? {
    // Drops the query and lowercases before matching, so "Subs.VTT?token=1" maps to text/vtt; a
    // null URL gives null.
    val path = this?.substringBefore('?')?.lowercase() ?: return null
    return when {
        path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
        path.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
        // Both .xml and .dfxp URLs are taken as TTML.
        path.endsWith(".ttml") || path.endsWith(".xml") || path.endsWith(".dfxp") -> MimeTypes.APPLICATION_TTML
        path.endsWith(".ssa") || path.endsWith(".ass") -> MimeTypes.TEXT_SSA
        else -> null
    }
}

/** License requests of a Widevine source: sent to its license URL, reported like other downloads. */
internal fun createWidevineDrmCallback(
    configuration: WidevineConfiguration,
    userAgent: String,
    listener: ListeningHttpDataSource.Listener,
    networkConfiguration: NetworkConfiguration?
): HttpMediaDrmCallback = HttpMediaDrmCallback(
    configuration.licenseUrl,
    ListeningHttpDataSourceFactory(
        HttpRequestType.DRM_LICENSE_WIDEVINE,
        ConfiguredHttpDataSourceFactory(HttpRequestType.DRM_LICENSE_WIDEVINE, UserAgentConfig(userAgent, null), networkConfiguration),
        listener
    )
)
