package com.bitmovin.player.core.time

/**
 * The clock shared with the stream's server: the server's time minus the device's uptime, once a
 * timing source has set it; null until then.
 */
class AnalyticsCollector {
    /**
     * This is volatile so a value set on one thread is seen by readers on others.
     */
    @Volatile
    var synchronizedTime: Long? = null
}
