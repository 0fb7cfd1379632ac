/*
 * Small internal entry points delegate to private extensions that do the work: building a
 * MediaItem from a SourceItem, mapping the source type to a manifest request type, merging media
 * sources, applying bandwidth settings, converting seconds and wrapping data source factories with
 * a cache. The download listener turns each DownloadMetric into a DownloadFinishedEvent, adding
 * the redirect target when one is known. Cache setup reassigns the fields of a
 * DataSourceFactoryHolder, so factories read from the holder before configureDataSources runs are
 * not wrapped.
 */
package com.bitmovin.player.cache

import android.net.Uri
import com.bitmovin.player.api.event.data.DownloadFinishedEvent
import com.bitmovin.player.api.event.listener.OnDownloadFinishedListener
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.core.ClockSynchronizationServiceHolder
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.offline.OfflineSourceItem
import com.bitmovin.player.offline.download.CacheRegistry
import com.bitmovin.player.bandwidth.PlayerBandwidthMeter
import com.bitmovin.player.network.DownloadMetric
import com.bitmovin.player.network.ListeningHttpDataSource
import com.bitmovin.player.network.RedirectTrackingDataSource
import com.bitmovin.player.util.extensions.normalizeDuration
import com.bitmovin.player.util.extensions.streamKeys
import com.bitmovin.player.util.mimeType
import com.bitmovin.player.util.uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import java.io.IOException

internal fun applyConfiguration(bandwidthMeter: PlayerBandwidthMeter, configuration: PlayerConfiguration?) = bandwidthMeter.applyBandwidthConfiguration(configuration)
@Throws(IOException::class)
internal fun createMediaItem(item: SourceItem) = item.buildMediaItem()
internal fun getRequestType(item: SourceItem) = item.mapRequestType()
internal fun MediaSource.mergeSources(merging: List<MediaSource>) = mergeWithSources(merging)
/**
 * Seconds to milliseconds, truncated by secondsToMillis below.
 */
internal fun Double.toMillis(): Int = secondsToMillis()
/**
 * An offline item always gets its registry cache; any other item with a null cache leaves the
 * holder unchanged.
 */
internal fun configureDataSources(holder: DataSourceFactoryHolder, item: SourceItem, cache: Cache?) = holder.configureCacheSource(item, cache)

internal fun createDownloadFinishedListener(eventEmitter: EventEmitter): ListeningHttpDataSource.Listener = object : ListeningHttpDataSource.Listener {
    override fun onDownloadMetric(dataSource: ListeningHttpDataSource, downloadMetric: DownloadMetric) {
        // A redirected URI is only looked up when the upstream source tracks redirects; otherwise,
        // or when no redirect was recorded for the URL, the event carries null.
        val redirectedUri = when (val upstreamDataSource = dataSource.upstreamDataSource) {
            is RedirectTrackingDataSource -> upstreamDataSource
                .getRedirectedUri(Uri.parse(downloadMetric.url))
                ?.toString()
            else -> null
        }

        // If no service is returned for this emitter, the safe call skips dispatch and the metric
        // produces no event.
        ClockSynchronizationServiceHolder
            .get(eventEmitter)
            ?.dispatchEventByJavaClass(
                OnDownloadFinishedListener::class.java,
                DownloadFinishedEvent(
                    downloadMetric.requestType,
                    downloadMetric.url,
                    redirectedUri,
                    downloadMetric.durationSeconds.normalizeDuration(),
                    downloadMetric.responseCode,
                    downloadMetric.bytesLoaded,
                    downloadMetric.isCompleted,
                )
            )
    }
}

/**
 * For example HLS gives MANIFEST_HLS_MASTER, while any type outside DASH, HLS and Smooth, such as
 * progressive, gives UNKNOWN.
 */
private fun SourceItem.mapRequestType() = when (type) {
    MediaSourceType.DASH -> HttpRequestType.MANIFEST_DASH
    MediaSourceType.HLS -> HttpRequestType.MANIFEST_HLS_MASTER
    MediaSourceType.SMOOTH -> HttpRequestType.MANIFEST_SMOOTH
    else -> HttpRequestType.UNKNOWN
}

@Throws(IOException::class)
private fun SourceItem.buildMediaItem(): MediaItem {
    val builder = MediaItem.Builder()
    builder.setUri(uri)
    builder.setMimeType(mimeType)
    // Stream keys are only set when present, so an item without them keeps the builder's default.
    streamKeys?.let {
        builder.setStreamKeys(it)
    }

    return builder.build()
}

/**
 * With isOfflineSource the sink is null, so the cache is only read, never filled; otherwise writes
 * go through a sink with the default 5 MiB fragment size.
 */
private fun DataSource.Factory.createCacheFactory(cache: Cache, isOfflineSource: Boolean): DataSource.Factory =
    CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(this)
        .setCacheReadDataSourceFactory(FileDataSource.Factory())
        .setCacheWriteDataSinkFactory(
            if (isOfflineSource) null else CacheDataSink.Factory().setCache(cache).setFragmentSize(CacheDataSink.DEFAULT_FRAGMENT_SIZE)
        )

/**
 * An empty list returns this source unchanged; otherwise this source is the first child of the
 * merge, followed by the others in list order.
 */
private fun MediaSource.mergeWithSources(merging: List<MediaSource>) = when {
    merging.isEmpty() -> this
    else -> MergingMediaSource(this, *merging.toTypedArray())
}

/**
 * Worked case: a startupBitrate of 0 passes the check and sets an initial bitrate of 0, while -1
 * uses the default estimate.
 */
private fun PlayerBandwidthMeter.applyBandwidthConfiguration(configuration: PlayerConfiguration?) {
    // A startup bitrate of -1 or below, or a missing configuration, falls back to the default
    // estimate.
    this.setInitialBitrate(configuration?.adaptationConfiguration?.startupBitrate?.takeIf { it > -1 }?.toLong() ?: DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATE)
    // Only a positive weight limit is taken; zero, negative or missing gives the default.
    this.setBandwidthWeightLimit(configuration?.tweaksConfiguration?.bandwidthEstimateWeightLimit?.takeIf { it > 0 } ?: DefaultBandwidthMeter.DEFAULT_SLIDING_WINDOW_MAX_WEIGHT)
}

/**
 * Kotlin's toInt truncates toward zero, so 1.9999 gives 1999; NaN gives 0 and out-of-range values
 * clamp to the Int limits.
 */
private fun Double.secondsToMillis() = (this * 1000).toInt()

private fun DataSourceFactoryHolder.configureCacheSource(item: SourceItem, cache: Cache?) {
    // An offline item takes the cache registered for its own directory and ignores the passed
    // cache, and it is marked read-only.
    when (item) {
        is OfflineSourceItem -> configureCache(CacheRegistry.getCache(item.cacheDirectory), isOfflineSource = true)
        else -> cache?.run { configureCache(cache) }
    }
}

/**
 * Each factory is wrapped around its current value, so calling this twice nests one cache layer
 * inside another.
 */
private fun DataSourceFactoryHolder.configureCache(cache: Cache, isOfflineSource: Boolean = false) {
    manifestDataSourceFactory = manifestDataSourceFactory.createCacheFactory(cache, isOfflineSource)
    // A null variant factory stays null.
    variantDataSourceFactory = variantDataSourceFactory?.createCacheFactory(cache, isOfflineSource)
    dataDataSourceFactory = dataDataSourceFactory.createCacheFactory(cache, isOfflineSource)
}
