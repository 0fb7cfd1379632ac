/*
 * Tracks the qualities of one track type, audio or video, for the services built on it. Format
 * changes reported by the engine's analytics update the playing format. The offered, chosen and
 * playing qualities are all built from the renderer's track group that holds that format.
 * Subclasses turn a format and id into a quality and receive the change callbacks. start must have
 * run for any playing quality to be known.
 */
package com.bitmovin.player.service.quality

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.abr.clearSelection
import com.bitmovin.player.abr.idOr
import com.bitmovin.player.abr.indexOfId
import com.bitmovin.player.abr.overrideSelection
import com.bitmovin.player.abr.rendererGroups
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.playback.PlayerController
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation

/**
 * The qualities of one track type: the formats of the group that plays. A chosen quality is fixed
 * by a selection override; "auto" (or null) lets adaptation choose again, an unknown id changes
 * nothing. A change of the chosen or of the playing quality is told to [onChosen] or [onPlaying].
 */
internal abstract class QualityTracks<Q>(
    private val exoPlayer: PlayerController,
    private val trackSelector: PlayerTrackSelector,
    private val trackType: Int
) : ComponentBase() {
    private var playingFormat: Format? = null
    private var chosen: Q? = null

    private val formatListener = object : AnalyticsListener {
        override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, evaluation: DecoderReuseEvaluation?) {
            // Each callback is filtered by trackType, so an audio instance ignores video formats
            // and a video instance ignores audio formats.
            if (trackType == C.TRACK_TYPE_AUDIO) play(format)
        }

        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, evaluation: DecoderReuseEvaluation?) {
            if (trackType == C.TRACK_TYPE_VIDEO) play(format)
        }
    }

    protected abstract fun toQuality(format: Format, id: String): Q

    protected abstract fun idOf(quality: Q): String

    protected abstract fun onChosen(old: Q?, new: Q?)

    protected abstract fun onPlaying(old: Q?, new: Q?)

    override fun start() {
        super.start()
        exoPlayer.addAnalyticsListener(formatListener)
    }

    override fun stop() {
        exoPlayer.removeAnalyticsListener(formatListener)
        super.stop()
    }

    private fun play(format: Format) {
        val old = playing()
        playingFormat = format
        val new = playing()
        // Ids are compared, so a new format object with the same id sends no callback.
        if (old?.let(::idOf) != new?.let(::idOf)) onPlaying(old, new)
    }

    private fun playingGroup(): Int {
        val (_, groups) = trackSelector.rendererGroups(trackType) ?: return -1
        val format = playingFormat
        // Falls back to group 0 before any format has played, or when no group holds the playing
        // format.
        return (0 until groups.length).firstOrNull { format != null && groups.get(it).indexOfId(format) >= 0 } ?: 0
    }

    protected fun available(): List<Q> {
        val (_, groups) = trackSelector.rendererGroups(trackType) ?: return listOf()
        val groupIndex = playingGroup()
        val group = groups.get(groupIndex)
        // Each id comes from its format through idOr, given the group and track index.
        return (0 until group.length).map { toQuality(group.getFormat(it), group.getFormat(it).idOr(groupIndex, it)) }
    }

    protected fun chosen(): Q? = chosen

    protected fun choose(id: String?) {
        val (_, groups) = trackSelector.rendererGroups(trackType) ?: return
        val groupIndex = playingGroup()
        val group = groups.get(groupIndex)
        // Only the playing group is searched, so an id from another group counts as unknown.
        val track = (0 until group.length).firstOrNull { group.getFormat(it).idOr(groupIndex, it) == id }
        val old = chosen
        // For an unknown id neither branch runs: chosen and the selector stay as they are, and no
        // callback is sent.
        if (id == null || id == AUTO) {
            chosen = null
            trackSelector.clearSelection(trackType)
        } else if (track != null) {
            chosen = toQuality(group.getFormat(track), id)
            trackSelector.overrideSelection(trackType, groupIndex, track)
        }
        // Choosing auto while already automatic, or choosing the current id again, sends no
        // callback.
        if (old?.let(::idOf) != chosen?.let(::idOf)) onChosen(old, chosen)
    }

    protected fun playing(): Q? {
        // The result stays null until the first format change for this track type arrives.
        val format = playingFormat ?: return null
        val (_, groups) = trackSelector.rendererGroups(trackType) ?: return null
        val groupIndex = playingGroup()
        val track = groups.get(groupIndex).indexOfId(format)
        return toQuality(format, format.idOr(groupIndex, track))
    }

    private companion object {
        const val AUTO = "auto"
    }
}
