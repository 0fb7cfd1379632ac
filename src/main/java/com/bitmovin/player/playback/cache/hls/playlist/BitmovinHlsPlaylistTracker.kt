package com.bitmovin.player.playback.cache.hls.playlist

import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistTracker
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Tracks HLS playlists, loading the master playlist through the main factory and the variant
 * playlists through the variant factory.
 */
class BitmovinHlsPlaylistTracker(
    mainDataSourceFactory: HlsDataSourceFactory,
    variantDataSourceFactory: HlsDataSourceFactory,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    playlistParserFactory: HlsPlaylistParserFactory
) : HlsPlaylistTracker by DefaultHlsPlaylistTracker(
    PlaylistDataSources(mainDataSourceFactory, variantDataSourceFactory),
    loadErrorHandlingPolicy,
    playlistParserFactory
) {
    /** The stock tracker loads the master playlist first, then only variant playlists. */
    private class PlaylistDataSources(
        private val main: HlsDataSourceFactory,
        private val variant: HlsDataSourceFactory
    ) : HlsDataSourceFactory {
        /**
         * Never reset, so only the very first data source comes from the main factory, whatever
         * its type.
         */
        private var masterLoaded = false

        /**
         * The choice goes by call order alone, not by dataType: every call after the first uses
         * the variant factory.
         */
        override fun createDataSource(dataType: Int) =
            if (masterLoaded) variant.createDataSource(dataType) else main.createDataSource(dataType).also { masterLoaded = true }
    }
}
