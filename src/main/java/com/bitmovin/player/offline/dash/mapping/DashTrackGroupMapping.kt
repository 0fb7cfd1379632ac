/*
 * Pairs a period's adaptation sets with index lists, one IntArray per track group.
 */
package com.bitmovin.player.offline.dash.mapping

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet

internal data class DashTrackGroupMapping (
    val adaptationSets: List<AdaptationSet>,
    val adaptionSetIndicesPerTrackGroup: List<IntArray>
)
