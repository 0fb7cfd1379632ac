/*
 * Creates the DASH chunk source for one track by building a stock DefaultDashChunkSource and
 * wrapping it, so every DashChunkSource call is delegated unchanged. The Factory sits between the
 * period code and the stock factory. On each createDashChunkSource call it builds a data source
 * factory that tags requests with a type derived from the track type. It passes that factory and
 * maxSegmentsPerLoad to a fresh DefaultDashChunkSource.Factory, then wraps the result.
 */
package com.bitmovin.player.dash

import com.bitmovin.player.cache.DataSourceUtil
import com.bitmovin.player.network.HttpRequestDataSourceFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The DASH chunk source of one track. Stock DefaultDashChunkSource is final and keeps its
 * representation holders private, so the chunk source is a stock one that this class wraps; the
 * holders that low-latency playback would swap in can't be reached on a stock engine.
 */
class BitmovinDashChunkSource internal constructor(private val delegate: DashChunkSource) : DashChunkSource by delegate {

    /**
     * maxSegmentsPerLoad defaults to 1 and goes to the stock factory, which may merge up to that
     * many consecutive segments into a single request.
     */
    class Factory(private val dataSourceFactory: DataSource.Factory,
                  private val maxSegmentsPerLoad: Int = 1,
                  private val enableEventMessageTrack: Boolean = true
    ) : DashChunkSource.Factory {
        override fun createDashChunkSource(manifestLoaderErrorThrower: LoaderErrorThrower,
                                           manifest: DashManifest,
                                           periodIndex: Int,
                                           adaptationSetIndices: IntArray,
                                           trackSelection: ExoTrackSelection,
                                           trackType: Int,
                                           elapsedRealtimeOffsetMs: Long,
                                           enableEventMessageTrack: Boolean,
                                           closedCaptionFormats: List<Format>,
                                           handler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
                                           transferListener: TransferListener?
        ): DashChunkSource {
            // A typed factory receives the request type derived from the track type.
            val typedDataSourceFactory = DataSource.Factory {
                // The type check runs each time a data source is created, so a plain
                // DataSource.Factory still works.
                if (dataSourceFactory is HttpRequestDataSourceFactory) {
                    // The request type depends only on the trackType this chunk source was created
                    // for, so every segment of the track gets the same type.
                    dataSourceFactory.createDataSourceForType(DataSourceUtil.toHttpRequestType(trackType))
                } else {
                    // Factories that are not HttpRequestDataSourceFactory create plain data
                    // sources, and their requests carry no request type.
                    dataSourceFactory.createDataSource()
                }
            }
            // The wrapper only delegates, so the returned source loads and selects chunks just as
            // the DefaultDashChunkSource built here would.
            return BitmovinDashChunkSource(
                DefaultDashChunkSource.Factory(typedDataSourceFactory, maxSegmentsPerLoad).createDashChunkSource(
                    manifestLoaderErrorThrower, manifest, periodIndex, adaptationSetIndices,
                    trackSelection, trackType, elapsedRealtimeOffsetMs,
                    enableEventMessageTrack, closedCaptionFormats, handler, transferListener
                )
            )
        }
    }
}
