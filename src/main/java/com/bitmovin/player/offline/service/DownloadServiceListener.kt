package com.bitmovin.player.offline.service

import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/** The download service, told when the download requirements become met or unmet. */
internal interface DownloadServiceListener {
    /**
     * notMetRequirements is 0 once all requirements are met.
     */
    fun onRequirementsStateChanged(requirementsWatcher: RequirementsWatcher, notMetRequirements: Int)
}
