package com.bitmovin.player.playback.media.hls

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource

/**
 * [HlsDataSourceFactory] that remaps the data type [C.DATA_TYPE_MEDIA] to
 * [mediaDataType] if [createDataSource] is called with [C.DATA_TYPE_MEDIA].
 */
internal class DataTypeRemappingFactory constructor(private val mediaDataType: Int, private val hlsDataSourceFactory: HlsDataSourceFactory)
    : HlsDataSourceFactory {
    /**
     * Non-media types such as playlist or DRM loads pass through unchanged.
     */
    override fun createDataSource(dataType: Int): DataSource {
        return hlsDataSourceFactory.createDataSource(if (dataType == C.DATA_TYPE_MEDIA) mediaDataType else dataType)
    }
}
