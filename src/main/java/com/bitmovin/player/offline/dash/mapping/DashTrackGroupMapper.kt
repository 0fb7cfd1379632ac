package com.bitmovin.player.offline.dash.mapping

import com.google.android.exoplayer2.source.dash.manifest.Period

internal open class DashTrackGroupMapper {

    open fun createMapping(period: Period): DashTrackGroupMapping {
        // Adaptation sets that name each other as switchable form one track group, as in the DASH
        // media period (whose own grouping is private in ExoPlayer); the groups keep the order of
        // their first adaptation set.
        val adaptationSets = period.adaptationSets
        val groupOf = IntArray(adaptationSets.size) { it }
        adaptationSets.forEachIndexed { i, adaptationSet ->
            adaptationSet.supplementalProperties.filter { it.schemeIdUri == SWITCHING_SCHEME }
                .flatMap { it.value.orEmpty().split(',') }
                .forEach { id ->
                    val j = adaptationSets.indexOfFirst { it.id.toString() == id.trim() }
                    if (j >= 0) {
                        val from = groupOf[j]
                        groupOf.indices.filter { groupOf[it] == from }.forEach { groupOf[it] = groupOf[i] }
                    }
                }
        }
        // Index i of the second list belongs to track group i; each array holds indices into
        // adaptationSets.
        val adaptationSetIndicesPerTrackGroup = groupOf.indices.groupBy { groupOf[it] }.values.map { it.toIntArray() }
        return DashTrackGroupMapping(period.adaptationSets, adaptationSetIndicesPerTrackGroup)
    }

    private companion object {
        const val SWITCHING_SCHEME = "urn:mpeg:dash:adaptation-set-switching:2016"
    }
}
