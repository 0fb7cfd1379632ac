package com.bitmovin.player.dash

import com.bitmovin.player.cache.DataSourceUtil
import com.bitmovin.player.playback.network.HttpRequestDataSourceFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.source.chunk.ChunkExtractor
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DashSegmentIndex
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

class BitmovinDashChunkSource internal constructor(
        manifestLoaderErrorThrower: LoaderErrorThrower,
        manifest: DashManifest,
        periodIndex: Int,
        adaptationSetIndices: IntArray,
        trackSelection: TrackSelection,
        trackType: Int,
        dataSource: DataSource,
        elapsedRealtimeOffsetMs: Long,
        maxSegmentsPerLoad: Int,
        enableEventMessageTrack: Boolean,
        closedCaptionFormats: List<Format>,
        handler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
        bitmovinHolders: Boolean)
    : DefaultDashChunkSource(
        manifestLoaderErrorThrower,
        manifest,
        periodIndex,
        adaptationSetIndices,
        trackSelection,
        trackType,
        dataSource,
        elapsedRealtimeOffsetMs,
        maxSegmentsPerLoad,
        enableEventMessageTrack,
        closedCaptionFormats,
        handler
    ) {

    /**
     * When bitmovinHolders is false the holders built by DefaultDashChunkSource stay in place.
     */
    init {
        if (bitmovinHolders) {
            val periodDurationUs = manifest.getPeriodDurationUs(periodIndex)
            // One holder per selected track, in track-selection order, so holder i matches
            // selection index i.
            representationHolders = Array(trackSelection.length()) {
                // Representations are indexed by group index, so each selection index is mapped
                // through getIndexInTrackGroup first.
                representations[trackSelection.getIndexInTrackGroup(it)].wrapWithBitmovinHolder(
                        periodDurationUs,
                        trackType,
                        enableEventMessageTrack,
                        closedCaptionFormats,
                        handler
                )
            }
        }
    }

    /**
     * Exposes both RepresentationHolder constructors to subclasses: one takes a prebuilt extractor
     * and segment index, the other builds them from the track type and caption settings.
     */
    protected abstract class BaseRepresentationHolder : RepresentationHolder {
        protected constructor(
                periodDurationUs: Long,
                representation: Representation,
                chunkExtractor: ChunkExtractor,
                segmentNumShift: Long,
                segmentIndex: DashSegmentIndex?
        ) : super(periodDurationUs, representation, chunkExtractor, segmentNumShift, segmentIndex) {}

        protected constructor(periodDurationUs: Long,
                              trackType: Int,
                              representation: Representation,
                              enableEventMessageTrack: Boolean,
                              closedCaptionFormats: List<Format>,
                              output: TrackOutput?
        ) : super(periodDurationUs, trackType, representation, enableEventMessageTrack, closedCaptionFormats, output) {}
    }

    /**
     * maxSegmentsPerLoad defaults to 1, so each chunk load holds one segment unless set otherwise.
     */
    class Factory(private val dataSourceFactory: DataSource.Factory,
                  private val maxSegmentsPerLoad: Int = 1,
                  private val enableEventMessageTrack: Boolean = true
    ) : DashChunkSource.Factory {
        override fun createDashChunkSource(manifestLoaderErrorThrower: LoaderErrorThrower,
                                           manifest: DashManifest,
                                           periodIndex: Int,
                                           adaptationSetIndices: IntArray,
                                           trackSelection: TrackSelection,
                                           trackType: Int,
                                           elapsedRealtimeOffsetMs: Long,
                                           enableEventMessageTrack: Boolean,
                                           closedCaptionFormats: List<Format>,
                                           handler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
                                           transferListener: TransferListener?
        ): DashChunkSource {
            // An HttpRequestDataSourceFactory receives the request type derived from the track
            // type; any other factory gets a plain data source.
            val dataSource = if (dataSourceFactory is HttpRequestDataSourceFactory) {
                dataSourceFactory.createDataSource(DataSourceUtil.toHttpRequestType(trackType))
            } else {
                dataSourceFactory.createDataSource()
            }
            // The listener is attached before the chunk source is built, so transfers from its
            // first load are reported.
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener)
            }
            // The factory's own enableEventMessageTrack is passed as bitmovinHolders, so the
            // factory flag decides whether holders are replaced; the per-call flag is passed as
            // enableEventMessageTrack.
            return BitmovinDashChunkSource(
                    manifestLoaderErrorThrower, manifest, periodIndex, adaptationSetIndices,
                    trackSelection, trackType, dataSource, elapsedRealtimeOffsetMs,
                    maxSegmentsPerLoad, enableEventMessageTrack, closedCaptionFormats, handler,
                    this.enableEventMessageTrack
            )
        }
    }


}
