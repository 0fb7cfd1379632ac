package com.bitmovin.player.api

import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType

/** Reads the buffer levels and sets the target buffer level. */
interface BufferApi {
    /**
     * Reads the current level of one buffer type for one media type.
     */
    fun getLevel(type: BufferType, media: MediaType): BufferLevel

    /**
     * Sets the level the player buffers up to for that buffer type.
     */
    fun setTargetLevel(type: BufferType, value: Double)
}
