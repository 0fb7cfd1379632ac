/*
 * Helpers for the offline DRM license task: nullable Pair destructuring, lookup of DRM-carrying
 * formats in HLS and Smooth Streaming manifests, indexed DASH lookups by StreamKey, and a task
 * builder.
 */
package com.bitmovin.player.offline.service.download

import android.util.Pair
import com.bitmovin.player.offline.OfflineContent
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger(OfflineDrmLicenseTask::class.java)

/**
 * On a null pair both components come out null, so destructuring a missing result gives two nulls
 * instead of throwing.
 */
internal operator fun <F, S> Pair<F, S>?.component1(): F? = this?.first

internal operator fun <F, S> Pair<F, S>?.component2(): S? = this?.second

/**
 * Media playlists give null. For a master playlist, the first variant format whose drmInitData is
 * set is returned.
 */
internal fun HlsPlaylist.toFormat(): Format? {
    return (this as? HlsMasterPlaylist)?.variants?.let { variants ->
        val formats = variants.map { it.format }
        formats.firstOrNull { it.drmInitData != null }
    }
}

/**
 * Indexes the adaptation set list directly, so an out-of-range group index throws instead of
 * giving null.
 */
internal fun DashManifest.getAdaptationSetType(streamKey: StreamKey): Int = getPeriod(streamKey.periodIndex)
    .adaptationSets[streamKey.groupIndex].type

internal fun DashManifest.getRepresentation(streamKey: StreamKey): Representation = getPeriod(streamKey.periodIndex)
    .adaptationSets[streamKey.groupIndex].representations[streamKey.trackIndex]

internal fun SsManifest.toFormat(): Format? {
    // Flattens the formats of all stream elements, in order, before picking the first one with DRM
    // init data.
    val formats = streamElements.fold(mutableListOf<Format>()) { acc, element ->
        acc.addAll(element.formats.toList())
        acc
    }
    return formats.firstOrNull { it.drmInitData != null }
}

/**
 * Leaves releaseWhenNoTracks at its default of true.
 */
internal fun createDownloadTask(
    offlineContent: OfflineContent,
    userAgent: String,
    streamKeys: List<StreamKey>
): OfflineDrmLicenseTask = OfflineDrmLicenseTask(offlineContent, userAgent, streamKeys = streamKeys)
