/*
 * Serves the current time in milliseconds as the synchronized time of the service that
 * ClockSynchronizationServiceHolder returns for the given collector. It falls back to a value
 * computed from the system clocks when no service or synchronized time is available.
 */
package com.bitmovin.player.dash

import android.os.SystemClock
import com.bitmovin.player.core.ClockSynchronizationServiceHolder
import com.bitmovin.player.core.time.AnalyticsCollector
import com.bitmovin.player.playback.cache.dash.source.DrmLicenseHandler

class SynchronizedClock(private val clockSynchronizationService: AnalyticsCollector) : DrmLicenseHandler {
    override fun currentTimeMillis(): Long {
        return ClockSynchronizationServiceHolder.get(clockSynchronizationService)?.synchronizedTime
                ?: (System.currentTimeMillis() - SystemClock.elapsedRealtime())
    }

    override fun isSynchronized(): Boolean {
        return false
    }
}
