package com.bitmovin.player.service.thumbnail

import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.core.ComponentBase

/** Preview images: sources here carry no thumbnail track, so there are none. */
internal class NetworkMonitorImpl : ComponentBase(), ThumbnailService {
    override fun getThumbnail(time: Double): Thumbnail? = null
}
