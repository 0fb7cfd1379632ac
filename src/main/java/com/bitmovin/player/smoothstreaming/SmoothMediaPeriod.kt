/*
 * A SmoothStreaming media period that keeps SsMediaPeriod's behaviour but changes the type of
 * sample stream it produces. Whenever the base period needs a stream for a selected track,
 * buildSampleStream creates a chunk source for that track's stream element through the injected
 * factory. It wraps that source in a ResetOnErrorSampleStream, using the manifest, allocator, DRM
 * and error-policy state held by the base class.
 */
package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.chunk.ResetOnErrorSampleStream
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaPeriod
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

class SmoothMediaPeriod(
    manifest: SsManifest,
    chunkSourceFactory: SsChunkSource.Factory,
    transferListener: TransferListener?,
    compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    manifestLoaderErrorThrower: LoaderErrorThrower,
    allocator: Allocator
) : SsMediaPeriod(
    manifest,
    chunkSourceFactory,
    transferListener,
    compositeSequenceableLoaderFactory,
    drmSessionManager,
    drmEventDispatcher,
    loadErrorHandlingPolicy,
    mediaSourceEventDispatcher,
    manifestLoaderErrorThrower,
    allocator
) {

    // Builds the sample stream as a ResetOnErrorSampleStream instead of a plain ChunkSampleStream
    override fun buildSampleStream(
        selection: TrackSelection,
        positionUs: Long
    ): ChunkSampleStream<SsChunkSource> {
        // The track group's index doubles as the stream element index, because the base period
        // creates one track group per stream element in manifest order.
        val streamIndex: Int = trackGroups.indexOf(selection.trackGroup)
        val chunkSource: SsChunkSource = chunkSourceFactory.createChunkSource(
            manifestLoaderErrorThrower,
            manifest,
            streamIndex,
            selection,
            transferListener
        )
        // The element's type becomes the stream's primary track type, such as video or audio.
        val element = manifest.streamElements[streamIndex]
        // This period is passed as the stream's callback, and positionUs sets where loading
        // starts.
        return ResetOnErrorSampleStream(
            element.type,
            null,
            null,
            chunkSource,
            this,
            allocator,
            positionUs,
            drmSessionManager,
            drmEventDispatcher,
            loadErrorHandlingPolicy,
            mediaSourceEventDispatcher
        )
    }
}
