package com.bitmovin.player.offline.state

import android.content.Context
import com.bitmovin.player.requirements.StartStopRequirementsWatcher
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/** The requirements all download managers share, and the one watcher that checks them. */
internal interface DownloadManagerCallbacks {
    fun getRequirements(): Requirements

    /**
     * The listener is told whenever the state of the watched requirements changes.
     */
    fun getRequirementsWatcher(context: Context, requirementsWatcherListener: RequirementsWatcher.Listener): StartStopRequirementsWatcher

    fun setRequirements(requirements: Requirements, context: Context)
}
