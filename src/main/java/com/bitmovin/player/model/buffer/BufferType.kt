package com.bitmovin.player.model.buffer

/** The buffer ahead of the playback position, or behind it. */
enum class BufferType { FORWARD_DURATION, BACKWARD_DURATION }
