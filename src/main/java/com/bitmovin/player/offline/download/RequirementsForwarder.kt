/*
 * Relays each requirements state change from the shared watcher to every requirements listener
 * registered with DownloadRegistry, then to the download service when one is set.
 */
package com.bitmovin.player.offline.download

import com.google.android.exoplayer2.scheduler.RequirementsWatcher

internal object RequirementsForwarder : RequirementsWatcher.Listener {
    override fun onRequirementsStateChanged(requirementsWatcher: RequirementsWatcher, requirementsState: Int) {
        DownloadRegistry.getRequirementsListeners().forEach {
            it.onRequirementsStateChanged(requirementsWatcher, requirementsState)
        }
        DownloadRegistry.getDownloadService()?.onRequirementsStateChanged(requirementsWatcher, requirementsState)
    }
}
