package com.bitmovin.player.service.buffer

import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType

/** The buffer of the loaded source: its levels, their targets, and whether loading goes on. */
interface BufferService {
    val audioBufferLength: Double
    val videoBufferLength: Double

    /**
     * Levels are read per buffer type and media type, while the target is set per buffer type
     * only.
     */
    fun getLevel(type: BufferType, media: MediaType): BufferLevel

    fun setTargetLevel(type: BufferType, level: Double)

    /** Lets loading go on before playback starts. */
    fun preload()
}
