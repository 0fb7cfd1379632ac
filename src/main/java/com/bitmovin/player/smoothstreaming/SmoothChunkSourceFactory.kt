/*
 * Supplies SmoothStreaming chunk sources, each loading through its own DataSource created from the
 * injected factory at the moment the chunk source is built, with any given transfer listener
 * attached to it.
 */
package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.network.HttpRequestDataSourceFactory
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

class SmoothChunkSourceFactory(
    /**
     * @param dataSourceFactory A factory that creates [DataSource] instances.
     */
    private val dataSourceFactory: DataSource.Factory
) : SsChunkSource.Factory {

    override fun createChunkSource(
        manifestLoaderErrorThrower: LoaderErrorThrower,
        manifest: SsManifest,
        elementIndex: Int,
        trackSelection: TrackSelection,
        transferListener: TransferListener?
    ): SsChunkSource {
        // An HttpRequestDataSourceFactory is given a spec built from the manifest and this element
        // index, while any other factory gets the no-argument call.
        val dataSource: DataSource = when (dataSourceFactory) {
            is HttpRequestDataSourceFactory -> dataSourceFactory.createDataSource(
                SmoothDataSpecs.create(manifest, elementIndex)
            )
            else -> dataSourceFactory.createDataSource()
        }
        // The listener is attached before the chunk source is built, so it sees every transfer
        // made through this data source; a null listener is skipped.
        transferListener?.let { dataSource.addTransferListener(it) }
        return DefaultSsChunkSource(
            manifestLoaderErrorThrower,
            manifest,
            elementIndex,
            trackSelection,
            dataSource
        )
    }
}
