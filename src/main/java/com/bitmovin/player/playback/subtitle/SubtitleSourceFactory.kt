/*
 * Builds the source for one subtitle file from a side-loaded track's format. The format's id
 * becomes the track id, and its MIME type, language, selection flags and label describe the
 * subtitle item.
 */
package com.bitmovin.player.playback.subtitle

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.bitmovin.player.playback.SubtitleMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

/** Makes the media source of a side-loaded subtitle file. */
class SubtitleSourceFactory(private val dataSourceFactory: DataSource.Factory) {
    /**
     * A format without a sample MIME type throws here, before any source is made.
     */
    fun createMediaSource(uri: Uri, format: Format, durationUs: Long): MediaSource =
        SubtitleMediaSource.SubtitleMediaSourceFactory(dataSourceFactory)
            .setTrackId(format.id)
            .createMediaSource(
                MediaItem.Subtitle(uri, format.sampleMimeType!!, format.language, format.selectionFlags, 0, format.label),
                durationUs
            )
}
