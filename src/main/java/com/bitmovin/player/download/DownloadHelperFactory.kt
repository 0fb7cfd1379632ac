/*
 * Builds ExoPlayer download helpers through a single internal top-level function, which the
 * JvmName annotation places in a JVM class named DownloadHelperFactory.
 */
@file:JvmName("DownloadHelperFactory")

package com.bitmovin.player.download

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

internal fun createDownloadHelper(
    mediaItem: MediaItem,
    source: MediaSource?,
    trackSelectorParameters: DefaultTrackSelector.Parameters,
    rendererCapabilities: Array<RendererCapabilities>
): DownloadHelper {
    // All four arguments pass through unchanged, and source may be null.
    return DownloadHelper(mediaItem, source, trackSelectorParameters, rendererCapabilities)
}
