/*
 * Exposes the buffer API by passing each call, with its arguments unchanged, to the matching
 * bufferApi method of the wrapped player.
 */
package com.bitmovin.player

import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType

/**
 * A buffer API implementation that delegates to an internal [BitmovinPlayer] instance.
 */
class PlayerBufferApi(
    private val bitmovinPlayer: BitmovinPlayer,
) : BufferApi {
    override fun getLevel(type: BufferType, media: MediaType): BufferLevel {
        return bitmovinPlayer.bufferApiGetLevel(type, media)
    }

    override fun setTargetLevel(type: BufferType, targetLevel: Double) {
        bitmovinPlayer.bufferApiSetTargetLevel(type, targetLevel)
    }
}
