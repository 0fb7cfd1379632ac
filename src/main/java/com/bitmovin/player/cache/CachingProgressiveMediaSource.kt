package com.bitmovin.player.cache

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.playback.network.HttpRequestDataSourceFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Progressive media source whose periods are [RetryingProgressiveMediaPeriod]s.
 */
internal class CachingProgressiveMediaSource(
    mediaItem: MediaItem,
    dataSourceFactory: DataSource.Factory,
    extractorsFactory: ExtractorsFactory,
    drmSessionManager: DrmSessionManager,
    loadableLoadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    continueLoadingCheckIntervalBytes: Int,
) : ProgressiveMediaSource(
    mediaItem,
    dataSourceFactory,
    extractorsFactory,
    drmSessionManager,
    loadableLoadErrorHandlingPolicy,
    continueLoadingCheckIntervalBytes,
) {

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        // An HTTP request factory is told the request type so loads of this period are reported as
        // progressive media.
        val dataSource = when (val factory = dataSourceFactory) {
            is HttpRequestDataSourceFactory -> factory.createDataSource(HttpRequestType.MEDIA_PROGRESSIVE)
            else -> factory.createDataSource()
        }
        // Attaching the transfer listener lets bandwidth estimation see the bytes this period
        // loads.
        transferListener?.run(dataSource::addTransferListener)
        return RetryingProgressiveMediaPeriod(
            playbackProperties.uri,
            dataSource,
            extractorsFactory,
            drmSessionManager,
            createDrmEventDispatcher(id),
            loadableLoadErrorHandlingPolicy,
            createEventDispatcher(id),
            this,
            allocator,
            playbackProperties.customCacheKey,
            continueLoadingCheckIntervalBytes,
        )
    }

    class Factory(dataSourceFactory: DataSource.Factory) : ProgressiveMediaSource.Factory(dataSourceFactory) {

        override fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource {
            // Throws if the item has no playback properties; a URI is required to build a source.
            val playbackProperties = mediaItem.playbackProperties!!
            var builder = mediaItem.buildUpon()
            // The factory-wide tag is only applied when the item has none, so an item's own tag
            // always wins.
            val tag = if (playbackProperties.tag == null) tag else null
            val dataSourceFactory = dataSourceFactory
            val extractorsFactory = extractorsFactory
            // A DRM manager set on the factory takes precedence over one derived from the media
            // item.
            val drmSessionManager = (drmSessionManager ?: mediaSourceDrmHelper.create(mediaItem))!!
            // Likewise the factory's cache key only fills in a missing one and never replaces the
            // item's key.
            val customCacheKey = if (playbackProperties.customCacheKey == null) customCacheKey else null
            if (customCacheKey != null) {
                builder = builder.setCustomCacheKey(customCacheKey)
            }
            if (tag != null) {
                builder = builder.setTag(tag)
            }
            return CachingProgressiveMediaSource(
                builder.build(),
                dataSourceFactory,
                extractorsFactory,
                drmSessionManager,
                loadErrorHandlingPolicy,
                continueLoadingCheckIntervalBytes,
            )
        }
    }
}
