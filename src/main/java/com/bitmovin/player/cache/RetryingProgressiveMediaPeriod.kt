/*
 * A progressive media period that passes every constructor argument unchanged to
 * ProgressiveMediaPeriod and overrides only how load errors are answered. Errors that
 * ExceptionUtil.isCausedByNetworkError reports as network-caused are retried with the error count
 * reset. Every other error goes to the superclass, which consults the supplied load error handling
 * policy. The retry decision is made here, inside the period, and the policy is not consulted for
 * network errors.
 */
package com.bitmovin.player.cache

import android.net.Uri
import com.bitmovin.player.events.util.ExceptionUtil
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import java.io.IOException

/**
 * Progressive media period that keeps retrying loads which failed because of a network error.
 */
internal class RetryingProgressiveMediaPeriod(
    uri: Uri,
    dataSource: DataSource,
    extractorsFactory: ExtractorsFactory,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    listener: ProgressiveMediaPeriod.Listener,
    allocator: Allocator,
    customCacheKey: String?,
    continueLoadingCheckIntervalBytes: Int,
) : ProgressiveMediaPeriod(
    uri,
    dataSource,
    extractorsFactory,
    drmSessionManager,
    drmEventDispatcher,
    loadErrorHandlingPolicy,
    mediaSourceEventDispatcher,
    listener,
    allocator,
    customCacheKey,
    continueLoadingCheckIntervalBytes,
) {

    /**
     * errorCount is ignored for network errors; because each retry resets the count, repeated
     * network failures never add up toward the policy's limit, and a lasting outage keeps
     * retrying.
     */
    override fun onLoadError(
        loadable: ProgressiveMediaPeriod.ExtractingLoadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): Loader.LoadErrorAction {
        return if (ExceptionUtil.isCausedByNetworkError(error)) {
            // always retry on network errors
            Loader.RETRY_RESET_ERROR_COUNT
        } else {
            // Non-network errors, such as parsing failures, fall through to the superclass, where
            // the load error handling policy decides whether to retry or fail.
            return super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount)
        }
    }
}
