package com.bitmovin.player.model.buffer

import com.bitmovin.player.model.MediaType

/** A buffer's level and its target, in seconds. */
data class BufferLevel(val level: Double, val targetLevel: Double, val mediaType: MediaType, val bufferType: BufferType) {
    /**
     * The value is -1 rather than 0, so an unset level isn't mistaken for an empty buffer.
     */
    companion object {
        /** A level that isn't known: level and target -1. */
        fun createUnsetBufferLevel(mediaType: MediaType, bufferType: BufferType) = BufferLevel(-1.0, -1.0, mediaType, bufferType)
    }
}
