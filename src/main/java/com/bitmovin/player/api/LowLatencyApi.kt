package com.bitmovin.player.api

import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration

/** The live latency: the current one, the target, and how the player catches up or falls back. */
interface LowLatencyApi {
    /**
     * The live latency the player aims for.
     */
    var targetLatency: Double
    var catchupConfiguration: LowLatencySynchronizationConfiguration?
    var fallbackConfiguration: LowLatencySynchronizationConfiguration?
    val latency: Double
}
