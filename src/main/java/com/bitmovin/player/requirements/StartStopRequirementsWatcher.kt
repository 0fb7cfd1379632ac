package com.bitmovin.player.requirements

import android.content.Context
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/**
 * A [RequirementsWatcher] that ignores repeated [start] and [stop] calls (RequirementsWatcher is
 * final, so it is wrapped).
 */
class StartStopRequirementsWatcher(
    private val context: Context,
    listener: RequirementsWatcher.Listener,
    val requirements: Requirements
) {
    private val watcher = RequirementsWatcher(context, listener, requirements)

    /**
     * Tracks whether watcher.start has been called, so start and stop are each forwarded at most
     * once per cycle.
     */
    private var started: Boolean = false
    fun start(): Int {
        synchronized(this) {
            if (started) {
                // A repeated start does not reach watcher.start; it only reports the requirements
                // that are currently not met.
                return requirements.getNotMetRequirements(context)
            }
            started = true
        }
        // Called outside the lock, after started is set, so a second start during this call
        // returns early.
        return watcher.start()
    }

    fun stop() {
        synchronized(this) {
            if (!started) {
                return
            }
            started = false
        }
        watcher.stop()
    }
}
