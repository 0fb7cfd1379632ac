package com.bitmovin.player.requirements

import android.content.Context
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/**
 * A [RequirementsWatcher] that ignores repeated [start] and [stop] calls.
 */
class StartStopRequirementsWatcher(
    context: Context,
    listener: RequirementsWatcher.Listener,
    requirements: Requirements
) : RequirementsWatcher(context, listener, requirements) {
    /**
     * Tracks whether super.start has been called, so start and stop are each forwarded at most
     * once per cycle.
     */
    private var started: Boolean = false
    override fun start(): Int {
        synchronized(started) {
            if (started) {
                // A repeated start does not reach super.start; it only reports the requirements
                // that are currently not met.
                return requirements.getNotMetRequirements(context)
            }
            started = true
        }
        // Called outside the lock, after started is set, so a second start during this call
        // returns early.
        return super.start()
    }

    override fun stop() {
        synchronized(started) {
            if (!started) {
                return
            }
            started = false
        }
        super.stop()
    }
}
