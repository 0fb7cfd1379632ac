/*
 * Serves one side-loaded subtitle file to ExoPlayer as a media source of its own.
 * SubtitleMediaSourceFactory fixes the settings and createMediaSource builds the source. Preparing
 * the source stores the transfer listener and publishes a single-period timeline. Each
 * createPeriod call then gives a SubtitleMediaPeriod the stored data spec, format, duration and
 * error policy. Prepare must run before createPeriod, or periods get a null transfer listener.
 * releasePeriod releases each period.
 */
package com.bitmovin.player.playback

import com.bitmovin.player.cache.SubtitleMediaPeriod
import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SinglePeriodTimeline
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * Single-sample source for a subtitle whose periods are SubtitleMediaPeriod instances: one seekable
 * period of the given duration whose one track is the subtitle file.
 */
internal class SubtitleMediaSource(
    trackId: String?,
    subtitle: MediaItem.Subtitle,
    dataSourceFactory: DataSource.Factory,
    durationUs: Long,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    treatLoadErrorsAsEndOfStream: Boolean,
    tag: Any?,
) : BaseMediaSource() {
    /**
     * Constructor values are kept here because every createPeriod call passes them on.
     */
    private val dataSourceFactory = dataSourceFactory
    private val durationUs = durationUs
    private val loadErrorHandlingPolicy = loadErrorHandlingPolicy
    private val treatLoadErrorsAsEndOfStream = treatLoadErrorsAsEndOfStream
    /**
     * Gzip-encoded responses are allowed when the subtitle file is fetched.
     */
    private val dataSpec = DataSpec.Builder().setUri(subtitle.uri).setFlags(DataSpec.FLAG_ALLOW_GZIP).build()
    /**
     * Describes the single track from the subtitle's fields. trackId may be null, which leaves the
     * format without an id.
     */
    private val format = Format.Builder()
        .setId(trackId)
        .setSampleMimeType(subtitle.mimeType)
        .setLanguage(subtitle.language)
        .setSelectionFlags(subtitle.selectionFlags)
        .setRoleFlags(subtitle.roleFlags)
        .setLabel(subtitle.label)
        .build()
    /**
     * The item's URI is empty. The subtitle URI string serves as the media id, and the subtitle
     * and tag go along with it.
     */
    private val mediaItem = MediaItem.Builder()
        .setUri(Uri.EMPTY)
        .setMediaId(subtitle.uri.toString())
        .setSubtitles(listOf(subtitle))
        .setTag(tag)
        .build()
    /**
     * Null until prepareSourceInternal runs.
     */
    private var transferListener: TransferListener? = null

    override fun getMediaItem() = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        transferListener = mediaTransferListener
        // One period of durationUs, seekable, neither dynamic nor live, with no manifest.
        refreshSourceInfo(SinglePeriodTimeline(durationUs, true, false, false, null, mediaItem))
    }

    /**
     * Source info is built from memory, so no refresh error can occur.
     */
    override fun maybeThrowSourceInfoRefreshError() = Unit

    /**
     * Assumes every period came from createPeriod. Any other MediaPeriod type throws
     * ClassCastException.
     */
    override fun releasePeriod(mediaPeriod: MediaPeriod) = (mediaPeriod as SubtitleMediaPeriod).release()

    /**
     * The source holds nothing that needs releasing; periods are released one by one.
     */
    override fun releaseSourceInternal() = Unit

    /**
     * Each call builds a new period from the same data spec and format, with its own event
     * dispatcher. allocator and startPositionUs are not used.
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
     * Makes SubtitleMediaSources with the factory's settings (track id, error policy, tag).
     */
    internal class SubtitleMediaSourceFactory(
        private val dataSourceFactory: DataSource.Factory,
    ) {
        // The only setting that can be changed. It applies to sources created after setTrackId.
        private var trackId: String? = null
        // Error policy, load-error handling and tag are fixed; every source gets these same
        // values.
        private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
        private val treatLoadErrorsAsEndOfStream = false
        private val tag: Any? = null

        // Returns the factory so calls can be chained.
        fun setTrackId(trackId: String?) = apply { this.trackId = trackId }

        // The created source keeps the values the factory had at this call; later setTrackId calls
        // do not change it.
        fun createMediaSource(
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
