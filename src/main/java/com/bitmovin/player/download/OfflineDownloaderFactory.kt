/*
 * Chooses a downloader for each download request: WebVTT subtitle requests get a WebVttDownloader,
 * and all other requests go to ExoPlayer's DefaultDownloaderFactory. Both paths share one
 * CacheDataSource factory, so their data goes through the same cache and upstream.
 */
package com.bitmovin.player.download

import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.getOfflineSource
import com.bitmovin.player.offline.subtitle.WebVttDownloader
import com.bitmovin.player.util.ContentType
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.Downloader
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import java.util.concurrent.Executor

internal class OfflineDownloaderFactory(
    private val offlineContent: OfflineContent,
    cache: Cache,
    private val upstreamDataSourceFactory: DataSource.Factory,
    executor: Executor,
    private val cacheDataSourceFactory: CacheDataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
) : DefaultDownloaderFactory(cacheDataSourceFactory, executor) {
    override fun createDownloader(request: DownloadRequest): Downloader {
        // Only an exact match with the WebVTT MIME value takes this branch, and that downloader
        // also receives the content's offline source.
        return if (request.mimeType == ContentType.MimeType.WebVtt.value) {
            WebVttDownloader(request.uri, offlineContent.getOfflineSource(), cacheDataSourceFactory)
        } else super.createDownloader(request)
    }
}
