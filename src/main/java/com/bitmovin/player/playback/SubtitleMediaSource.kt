package com.bitmovin.player.playback

import com.bitmovin.player.cache.SubtitleMediaPeriod
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Single-sample source for a subtitle whose periods are SubtitleMediaPeriod instances. Constructor
 * arguments go unchanged to SingleSampleMediaSource.
 */
internal class SubtitleMediaSource(
    trackId: String?,
    subtitle: MediaItem.Subtitle,
    dataSourceFactory: DataSource.Factory,
    durationUs: Long,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    treatLoadErrorsAsEndOfStream: Boolean,
    tag: Any?,
) : SingleSampleMediaSource(
    trackId,
    subtitle,
    dataSourceFactory,
    durationUs,
    loadErrorHandlingPolicy,
    treatLoadErrorsAsEndOfStream,
    tag,
) {
    /**
     * Builds the period from the state the base class keeps (dataSpec, format, transfer listener)
     * instead of the default period.
     */
    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): SubtitleMediaPeriod = SubtitleMediaPeriod(
        dataSpec,
        dataSourceFactory,
        transferListener,
        format,
        durationUs,
        loadErrorHandlingPolicy,
        createEventDispatcher(id),
        treatLoadErrorsAsEndOfStream,
    )

    /**
     * Overridden so the settings held by the base factory (track id, error policy, tag) end up on
     * a SubtitleMediaSource.
     */
    internal class SubtitleMediaSourceFactory(
        dataSourceFactory: DataSource.Factory,
    ) : SingleSampleMediaSource.Factory(dataSourceFactory) {
        override fun createMediaSource(
            subtitle: MediaItem.Subtitle,
            durationUs: Long,
        ): SubtitleMediaSource = SubtitleMediaSource(
            trackId,
            subtitle,
            dataSourceFactory,
            durationUs,
            loadErrorHandlingPolicy,
            treatLoadErrorsAsEndOfStream,
            tag,
        )
    }
}
