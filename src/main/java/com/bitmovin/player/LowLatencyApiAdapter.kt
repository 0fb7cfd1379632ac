/*
 * Forwards every low-latency read and write to the injected TimeService and keeps no copy, so a
 * value set here is whatever TimeService reports on the next read.
 */
package com.bitmovin.player

import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.service.time.TimeService

class LowLatencyApiAdapter(
    private val timeService: TimeService,
) : LowLatencyApi {
    override var targetLatency: Double
        get() = timeService.targetLatency
        set(value) {
            timeService.targetLatency = value
        }

    /**
     * Null catchup or fallback configurations pass through as they are.
     */
    override var catchupConfiguration: LowLatencySynchronizationConfiguration?
        get() = timeService.catchupConfiguration
        set(value) {
            timeService.catchupConfiguration = value
        }

    override var fallbackConfiguration: LowLatencySynchronizationConfiguration?
        get() = timeService.fallbackConfiguration
        set(value) {
            timeService.fallbackConfiguration = value
        }

    /**
     * Read-only, and fetched from TimeService on each access.
     */
    override val latency: Double
        get() = timeService.latency
}
