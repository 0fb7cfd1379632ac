/*
 * Builds an HLS media period whose sample stream wrappers load each track's chunks with a data
 * type chosen for that track. The constructor only forwards to HlsMediaPeriod; the change is in
 * the buildSampleStreamWrapper override. That override builds an HlsChunkSource from the period's
 * shared extractor factory, playlist tracker, transfer listener and timestamp adjuster provider.
 * It then wraps the chunk source in a BitmovinHlsSampleStreamWrapper rather than the stock
 * wrapper.
 */
package com.bitmovin.player.playback.media.hls

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.hls.HlsChunkSource
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaPeriod
import com.google.android.exoplayer2.source.hls.HlsSampleStreamWrapper
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener

class BitmovinHlsMediaPeriod internal constructor(extractorFactory: HlsExtractorFactory, playlistTracker: HlsPlaylistTracker, dataSourceFactory: HlsDataSourceFactory, mediaTransferListener: TransferListener?, drmSessionManager: DrmSessionManager, drmEventDispatcher: DrmSessionEventListener.EventDispatcher, loadErrorHandlingPolicy: LoadErrorHandlingPolicy, eventDispatcher: MediaSourceEventListener.EventDispatcher, allocator: Allocator, compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory, allowChunklessPreparation: Boolean, metadataType: Int, useSessionKeys: Boolean)
    : HlsMediaPeriod(extractorFactory, playlistTracker, dataSourceFactory, mediaTransferListener, drmSessionManager, drmEventDispatcher, loadErrorHandlingPolicy, eventDispatcher, allocator, compositeSequenceableLoaderFactory, allowChunklessPreparation, metadataType, useSessionKeys) {


    /**
     * extractorFactory, playlistTracker, timestampAdjusterProvider and the other fields read here
     * belong to HlsMediaPeriod. So every wrapper of one period shares a single playlist tracker
     * and a single timestamp adjuster provider.
     */
    override fun buildSampleStreamWrapper(trackType: Int, playlistUrls: Array<Uri?>, playlistFormats: Array<Format?>, muxedAudioFormat: Format?, muxedCaptionFormats: MutableList<Format>?, overridingDrmInitData: MutableMap<String, DrmInitData>, positionUs: Long): HlsSampleStreamWrapper {
        // The data source factory is wrapped so that loads the chunk source requests as
        // C.DATA_TYPE_MEDIA reach dataSourceFactory as toDataType(trackType). Other types, such as
        // C.DATA_TYPE_DRM for keys, pass through unchanged.
        val hlsChunkSource = HlsChunkSource(
                extractorFactory,
                playlistTracker,
                playlistUrls,
                playlistFormats,
                DataTypeRemappingFactory(toDataType(trackType), dataSourceFactory),
                mediaTransferListener, timestampAdjusterProvider, muxedCaptionFormats)

        // The wrapper gets this period as its second argument, together with the new chunk source,
        // the caller's position and drm init data, and the period's allocator, DRM, error-policy
        // and event objects.
        return BitmovinHlsSampleStreamWrapper(
                trackType,
                this,
                hlsChunkSource,
                overridingDrmInitData,
                allocator,
                positionUs,
                muxedAudioFormat,
                drmSessionManager,
                drmEventDispatcher,
                loadErrorHandlingPolicy,
                eventDispatcher,
                metadataType
                )
    }
}
