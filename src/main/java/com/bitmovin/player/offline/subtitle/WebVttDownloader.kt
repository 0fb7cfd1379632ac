/*
 * Downloads a single WebVTT URI into the cache. download builds a CacheWriter over the factory's
 * downloading source and blocks while caching, cancel stops the writer in flight, and remove
 * deletes the resource under its cache key.
 */
package com.bitmovin.player.offline.subtitle

import android.net.Uri
import com.bitmovin.player.offline.OfflineSourceItem
import com.google.android.exoplayer2.offline.Downloader
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter

/** Downloads one WebVTT file (thumbnails or subtitles) of an offline source into its cache. */
internal class WebVttDownloader(
    private val uri: Uri,
    private val offlineSource: OfflineSourceItem,
    private val cacheDataSourceFactory: CacheDataSource.Factory
) : Downloader {
    /**
     * Volatile so that a cancel call from another thread sees the current writer.
     */
    @Volatile
    private var writer: CacheWriter? = null

    override fun download(progressListener: Downloader.ProgressListener?) {
        // The percent is -1 when the length is not positive; for example, 50 of 200 bytes gives
        // 25.
        val cacheWriter = CacheWriter(cacheDataSourceFactory.createDataSourceForDownloading(), DataSpec(uri), null) { length, cached, _ ->
            val percent = if (length > 0) cached * 100f / length else -1f
            progressListener?.onProgress(length, cached, percent)
        }
        // Stored before caching starts, so cancel can reach this writer.
        writer = cacheWriter
        cacheWriter.cache()
    }

    override fun cancel() {
        writer?.cancel()
    }

    override fun remove() {
        cacheDataSourceFactory.cache?.removeResource(cacheDataSourceFactory.cacheKeyFactory.buildCacheKey(DataSpec(uri)))
    }
}
