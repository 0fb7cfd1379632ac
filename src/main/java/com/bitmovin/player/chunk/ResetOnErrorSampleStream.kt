/*
 * Chunk sample stream that treats some load errors as transient: a failed chunk load whose
 * IOException ExceptionUtil.isCausedBy accepts is retried with its error count reset, while every
 * other failure takes ChunkSampleStream's own path. Construction only forwards arguments, so
 * buffering, track selection and loading behave as in the superclass.
 */
package com.bitmovin.player.chunk

import com.bitmovin.player.core.util.ExceptionUtil
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.SequenceableLoader
import com.google.android.exoplayer2.source.chunk.Chunk
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream
import com.google.android.exoplayer2.source.chunk.ChunkSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import java.io.IOException

class ResetOnErrorSampleStream<T : ChunkSource> : ChunkSampleStream<T> {

    /**
     * Takes exactly the superclass constructor's arguments in the same order and adds no state, so
     * it can be built wherever a ChunkSampleStream is built.
     */
    constructor(
            primaryTrackType: Int,
            embeddedTrackTypes: IntArray?,
            embeddedTrackFormats: Array<out Format>?,
            chunkSource: T,
            callback: SequenceableLoader.Callback<ChunkSampleStream<T>>,
            allocator: Allocator,
            positionUs: Long,
            drmSessionManager : DrmSessionManager,
            drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
            loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
            mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher)
            : super(primaryTrackType, embeddedTrackTypes, embeddedTrackFormats, chunkSource, callback, allocator, positionUs,
                drmSessionManager, drmEventDispatcher, loadErrorHandlingPolicy, mediaSourceEventDispatcher)

    override fun onLoadError(loadable: Chunk, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): Loader.LoadErrorAction {
        // Errors recognized by ExceptionUtil are retried without counting towards the error limit
        if (ExceptionUtil.isCausedBy(error)) return Loader.RETRY_RESET_ERROR_COUNT
        // Every other error goes to the superclass, which decides from errorCount and the load
        // error handling policy whether to retry.
        return super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount)
    }
}
