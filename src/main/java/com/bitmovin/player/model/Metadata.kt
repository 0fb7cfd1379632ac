package com.bitmovin.player.model

/**
 * Timed metadata as the player reports it: its entries (ID3 frames, event messages or SCTE-35
 * tags) and the media time they start at, in seconds.
 */
data class Metadata(val entries: List<Any>, val startTime: Double)
