package com.bitmovin.player.offline.dash.mapping

import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.dash.DashMediaPeriod
import com.google.android.exoplayer2.source.dash.manifest.Period

internal open class DashTrackGroupMapper {

    open fun createMapping(period: Period): DashTrackGroupMapping {
        // A no-op DRM session manager is passed because only the adaptation-set indices of each
        // track group are read here, not the groups themselves.
        val adaptationSetIndicesPerTrackGroup = DashMediaPeriod.buildTrackGroups(DrmSessionManager.getDummyDrmSessionManager(), period.adaptationSets, period.eventStreams)
            .second.map { trackGroupInfo -> (trackGroupInfo as DashMediaPeriod.TrackGroupInfo).adaptationSetIndices }
        // Index i of the second list belongs to track group i; each array holds indices into
        // adaptationSets.
        return DashTrackGroupMapping(period.adaptationSets, adaptationSetIndicesPerTrackGroup)
    }
}
