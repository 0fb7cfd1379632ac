package com.bitmovin.player.abr

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection

/**
 * The player's track selector: applies the configured preferences and constraints (adaptive
 * selections come from the given factory), and reports
 * each video format that the device can't play and so is left out of adaptive selection.
 */
class PlayerTrackSelector(context: Context, trackSelectionFactory: ExoTrackSelection.Factory) :
    DefaultTrackSelector(context, trackSelectionFactory) {
    /** Told of each video format left out of adaptive selection. */
    interface OnTrackExcludedListener {
        fun onTrackExcluded(format: Format)
    }

    /** Preferred languages of audio and text tracks (null: no preference). */
    data class TrackSelectionPreferences(val preferredAudioLanguage: String?, val preferredTextLanguage: String?)

    /** The largest video size that may be selected. */
    data class TrackSelectionConstraints(val maxVideoWidth: Int, val maxVideoHeight: Int)

    private var onTrackExcludedListener: OnTrackExcludedListener? = null

    fun setOnTrackExcludedListener(listener: OnTrackExcludedListener?) {
        onTrackExcludedListener = listener
    }

    fun setTrackSelectionPreferences(preferences: TrackSelectionPreferences) {
        // Builds on the current parameters, so other settings are kept. A null language clears
        // that preference.
        setParameters(
            buildUponParameters()
                .setPreferredAudioLanguage(preferences.preferredAudioLanguage)
                .setPreferredTextLanguage(preferences.preferredTextLanguage)
        )
    }

    fun setTrackSelectionConstraints(constraints: TrackSelectionConstraints) {
        setParameters(buildUponParameters().setMaxVideoSize(constraints.maxVideoWidth, constraints.maxVideoHeight))
    }

    override fun selectVideoTrack(
        groups: TrackGroupArray,
        formatSupport: Array<IntArray>,
        mixedMimeTypeAdaptationSupports: Int,
        params: Parameters,
        enableAdaptiveTrackSelection: Boolean
    ): ExoTrackSelection.Definition? {
        for (groupIndex in 0 until groups.length) {
            val group = groups.get(groupIndex)
            for (trackIndex in 0 until group.length) {
                // Reports formats the renderer handles but can't play, such as those beyond its
                // capabilities. A type the renderer doesn't handle at all is not reported.
                if (!isSupported(formatSupport[groupIndex][trackIndex], false) &&
                    RendererCapabilities.getFormatSupport(formatSupport[groupIndex][trackIndex]) != RendererCapabilities.FORMAT_UNSUPPORTED_TYPE
                ) {
                    // Reported on every selection pass, so the same format may be reported more
                    // than once.
                    onTrackExcludedListener?.onTrackExcluded(group.getFormat(trackIndex))
                }
            }
        }
        // The selection itself is left to the default selector.
        return super.selectVideoTrack(groups, formatSupport, mixedMimeTypeAdaptationSupports, params, enableAdaptiveTrackSelection)
    }
}

/** The renderer of the given track type (C.TRACK_TYPE_*) and its track groups, once tracks are known. */
internal fun PlayerTrackSelector.rendererGroups(trackType: Int): Pair<Int, TrackGroupArray>? {
    // Null until tracks are mapped.
    val info = currentMappedTrackInfo ?: return null
    for (renderer in 0 until info.rendererCount) {
        // The first renderer of that type that has at least one group. Renderers with no groups
        // are skipped.
        if (info.getRendererType(renderer) == trackType && info.getTrackGroups(renderer).length > 0) {
            return renderer to info.getTrackGroups(renderer)
        }
    }
    return null
}

/** Plays only the given tracks of a group on the renderer of that track type. */
internal fun PlayerTrackSelector.overrideSelection(trackType: Int, groupIndex: Int, vararg tracks: Int) {
    // Does nothing when no renderer of that type has groups.
    val (renderer, groups) = rendererGroups(trackType) ?: return
    // The override holds only for these exact groups. New groups from another source aren't
    // covered.
    setParameters(buildUponParameters().setSelectionOverride(renderer, groups, DefaultTrackSelector.SelectionOverride(groupIndex, *tracks)))
}

/** Lets the selector choose the tracks of that type again. */
internal fun PlayerTrackSelector.clearSelection(trackType: Int) {
    // Removes every override of that renderer, not just one group's.
    val (renderer, _) = rendererGroups(trackType) ?: return
    setParameters(buildUponParameters().clearSelectionOverrides(renderer))
}

/**
 * The index of a format in the group: the renderer is handed a copy of the manifest's format that
 * the media completes, so it is found by its id.
 */
internal fun com.google.android.exoplayer2.source.TrackGroup.indexOfId(format: com.google.android.exoplayer2.Format): Int =
    (0 until length).firstOrNull { getFormat(it) == format || format.id != null && getFormat(it).id == format.id } ?: C.INDEX_UNSET

/** A format's id, or its group and track index when the manifest gives none. */
internal fun com.google.android.exoplayer2.Format.idOr(groupIndex: Int, trackIndex: Int): String = id ?: "$groupIndex:$trackIndex"
