/*
 * Both buffer calls hand their arguments unchanged to the injected BufferService and return
 * whatever it gives back, so this adapter holds no state and does no caching.
 */
package com.bitmovin.player

import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.service.buffer.BufferService

/**
 * Implementation of the public buffer API that wraps around the actual {@link BufferService}.
 */
class BufferApiAdapter(
    private val bufferService: BufferService,
) : BufferApi {
    override fun getLevel(type: BufferType, media: MediaType): BufferLevel {
        return bufferService.getLevel(type, media)
    }

    /**
     * No range check on targetLevel happens here.
     */
    override fun setTargetLevel(type: BufferType, targetLevel: Double) {
        bufferService.setTargetLevel(type, targetLevel)
    }
}
