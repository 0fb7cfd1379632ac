/*
 * Turns the HLS loader's data type into an HttpRequestType so that an HttpRequestDataSourceFactory
 * can create a data source for that kind of request; any other factory ignores the type and
 * creates a plain data source.
 */
package com.bitmovin.player.playback.media.hls

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.network.HttpRequestDataSourceFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource

class BitmovinHlsDataSourceFactory constructor(private val dataSourceFactory: DataSource.Factory
) : HlsDataSourceFactory {
    override fun createDataSource(dataType: Int): DataSource {
        return if (dataSourceFactory is HttpRequestDataSourceFactory) {
            dataSourceFactory.createDataSourceForType(
                    when (dataType) {
                        C.DATA_TYPE_UNKNOWN -> HttpRequestType.UNKNOWN
                        C.DATA_TYPE_MEDIA -> HttpRequestType.UNKNOWN
                        C.DATA_TYPE_DRM -> HttpRequestType.KEY_HLS_AES
                        10001 -> HttpRequestType.MEDIA_VIDEO
                        10002 -> HttpRequestType.MEDIA_AUDIO
                        10003 -> HttpRequestType.MEDIA_SUBTITLES
                        else -> HttpRequestType.UNKNOWN
                    }
            )
        } else {
            dataSourceFactory.createDataSource()
        }
    }
}
