/*
 * Builds Smooth Streaming sources that create SmoothMediaPeriod instances in place of the default
 * periods and that treat some manifest load errors as always retryable. The nested factory repeats
 * the base factory's setup of parser, media item and DRM manager, but constructs a
 * RetryingSsMediaSource instead. That source then creates periods on demand and handles manifest
 * load failures through onLoadError.
 */
package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.util.exception.ExceptionUtil
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import com.google.android.exoplayer2.upstream.ParsingLoadable
import java.io.IOException

internal class RetryingSsMediaSource(mediaItem: MediaItem,
                                     manifest: SsManifest?,
                                     factory: DataSource.Factory?,
                                     parser: ParsingLoadable.Parser<out SsManifest>?,
                                     chunkSourceFactory: SsChunkSource.Factory,
                                     compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
                                     drmSessionManager: DrmSessionManager,
                                     loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
                                     livePresentationDelayMs: Long
) : SsMediaSource(mediaItem,
        manifest,
        factory,
        parser,
        chunkSourceFactory,
        compositeSequenceableLoaderFactory,
        drmSessionManager,
        loadErrorHandlingPolicy,
        livePresentationDelayMs
) {
    //Reference: [SsMediaSource]
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): SmoothMediaPeriod {
        // Each period gets per-period DRM and media event dispatchers built from the period id,
        // plus the manifest error thrower for surfacing manifest failures.
        val mediaPeriod = SmoothMediaPeriod(
                manifest,
                chunkSourceFactory,
                mediaTransferListener,
                compositeSequenceableLoaderFactory,
                drmSessionManager,
                createDrmEventDispatcher(id),
                loadErrorHandlingPolicy,
                createEventDispatcher(id),
                manifestLoaderErrorThrower,
                allocator
        )
        // Registering the period in the base class's active period list lets the base class track
        // it alongside its other periods.
        mediaPeriods.add(mediaPeriod)
        return mediaPeriod
    }

    // Errors matched by ExceptionUtil are retried with a reset error count
    override fun onLoadError(loadable: ParsingLoadable<SsManifest>, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): Loader.LoadErrorAction {
        // When ExceptionUtil matches the error, the load is retried and its error count is reset,
        // so the load error policy is skipped entirely. Any other error falls back to the base
        // class decision.
        return if (ExceptionUtil.isCausedBy(error)) {
            Loader.RETRY_RESET_ERROR_COUNT
        } else {
            super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount)
        }
    }

    class RetryingSsMediaSourceFactory(chunkSourceFactory: SsChunkSource.Factory, manifestDataSourceFactory: DataSource.Factory?) : SsMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory) {
        override fun createMediaSource(mediaItem: MediaItem): SsMediaSource {
            // Throws when the media item has no playback properties.
            val playbackProperties = mediaItem.playbackProperties!!
            // Stream keys on the media item take precedence over the factory's own. For example,
            // an item with no keys and a factory holding two keys yields those two.
            @Suppress("DEPRECATION")
            val streamKeys = if (!playbackProperties.streamKeys.isEmpty()) playbackProperties.streamKeys else streamKeys
            // The configured manifest parser, or else the default one, gets filtered by the stream keys
            @Suppress("DEPRECATION")
            val parser: ParsingLoadable.Parser<out SsManifest> = manifestParser ?: SsManifestParser()
            // With no stream keys, the parser is used unfiltered.
            val effectiveManifestParser: ParsingLoadable.Parser<out SsManifest> = if (!streamKeys.isEmpty()) {
                FilteringManifestParser(parser, streamKeys)
            } else {
                parser
            }

            // Build a new MediaItem to ensure everything required is present
            val mediaItemBuilder = mediaItem.buildUpon()
            // A factory tag is applied only when the item has no tag of its own, so an item tag is
            // never overwritten.
            val factoryTag: Any? = tag.takeIf { playbackProperties.tag == null }
            if (factoryTag != null) {
                mediaItemBuilder.setTag(factoryTag)
            }
            // Factory stream keys are copied into the item only when the item had none. This keeps
            // the rebuilt item in step with the filtering parser.
            if (playbackProperties.streamKeys.isEmpty() && !streamKeys.isEmpty()) {
                mediaItemBuilder.setStreamKeys(streamKeys)
            }
            val updatedMediaItem = mediaItemBuilder.build()

            // A null manifest makes the source load it through the manifest data source factory.
            // The configured DRM manager is used when set; otherwise one is created from the
            // original media item.
            return RetryingSsMediaSource(updatedMediaItem,
                    null,
                    manifestDataSourceFactory,
                    effectiveManifestParser,
                    chunkSourceFactory,
                    compositeSequenceableLoaderFactory,
                    (if (drmSessionManager != null) drmSessionManager else mediaSourceDrmHelper.create(mediaItem))!!,
                    loadErrorHandlingPolicy,
                    livePresentationDelayMs
            )
        }

    }
}
