package com.bitmovin.player.playback.subtitle

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/** Makes the media source of a side-loaded subtitle file. */
class SubtitleSourceFactory(private val dataSourceFactory: DataSource.Factory) {
    fun createMediaSource(uri: Uri, format: Format, durationUs: Long): SingleSampleMediaSource =
        SingleSampleMediaSource.Factory(dataSourceFactory)
            .setTrackId(format.id)
            .createMediaSource(
                MediaItem.Subtitle(uri, format.sampleMimeType!!, format.language, format.selectionFlags, 0, format.label),
                durationUs
            )
}
