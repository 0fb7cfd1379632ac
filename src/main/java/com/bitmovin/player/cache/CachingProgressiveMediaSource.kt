package com.bitmovin.player.cache

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.network.HttpRequestDataSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Progressive media: loads through the progressive request type and retries after network errors. Stock ProgressiveMediaSource and its periods are final, so the retry rule is a load error
 * policy of the stock source.
 */
internal class CachingProgressiveMediaSource private constructor() {

    class Factory private constructor(private val factory: ProgressiveMediaSource.Factory) : MediaSourceFactory by factory {
        constructor(dataSourceFactory: DataSource.Factory) : this(
            ProgressiveMediaSource.Factory(DataSource.Factory {
                when (dataSourceFactory) {
                    is HttpRequestDataSourceFactory -> dataSourceFactory.createDataSourceForType(HttpRequestType.MEDIA_PROGRESSIVE)
                    else -> dataSourceFactory.createDataSource()
                }
            }).setLoadErrorHandlingPolicy(RetryingLoadErrorHandlingPolicy())
        )
    }

    /** Network errors are retried after a second, other errors as by default. */
    private class RetryingLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
            if (loadErrorInfo.exception is HttpDataSource.HttpDataSourceException &&
                loadErrorInfo.exception !is HttpDataSource.InvalidResponseCodeException
            ) RETRY_DELAY_MS else super.getRetryDelayMsFor(loadErrorInfo)

        private companion object {
            const val RETRY_DELAY_MS = 1000L
        }
    }
}
