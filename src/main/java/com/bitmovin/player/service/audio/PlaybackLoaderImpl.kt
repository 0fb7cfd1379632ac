package com.bitmovin.player.service.audio

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.abr.idOr
import com.bitmovin.player.abr.overrideSelection
import com.bitmovin.player.abr.rendererGroups
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.playback.PlayerController
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation

/**
 * The audio tracks of the source: one per audio track group (language or rendition set). The
 * playing one is the group of the format the audio renderer last took.
 */
internal class PlaybackLoaderImpl(
    private val exoPlayer: PlayerController,
    private val trackSelector: PlayerTrackSelector
) : ComponentBase(), AudioService {
    private var playingFormat: Format? = null

    private val formatListener = object : AnalyticsListener {
        override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, evaluation: DecoderReuseEvaluation?) {
            playingFormat = format
        }
    }

    override fun start() {
        super.start()
        exoPlayer.addAnalyticsListener(formatListener)
    }

    override fun stop() {
        exoPlayer.removeAnalyticsListener(formatListener)
        super.stop()
    }

    override fun getAvailableAudio(): Array<AudioTrack> {
        val (_, groups) = trackSelector.rendererGroups(C.TRACK_TYPE_AUDIO) ?: return arrayOf()
        return Array(groups.length) { index -> toTrack(groups.get(index).getFormat(0), index) }
    }

    override fun getAudio(): AudioTrack? {
        val format = playingFormat ?: return null
        val (_, groups) = trackSelector.rendererGroups(C.TRACK_TYPE_AUDIO) ?: return null
        for (index in 0 until groups.length) {
            if (groups.get(index).indexOf(format) >= 0) return toTrack(groups.get(index).getFormat(0), index)
        }
        return null
    }

    override fun setAudio(trackId: String?) {
        val (_, groups) = trackSelector.rendererGroups(C.TRACK_TYPE_AUDIO) ?: return
        for (index in 0 until groups.length) {
            val group = groups.get(index)
            if (group.getFormat(0).idOr(index, 0) == trackId) {
                trackSelector.overrideSelection(C.TRACK_TYPE_AUDIO, index, *IntArray(group.length) { it })
            }
        }
    }

    private fun toTrack(format: Format, groupIndex: Int) = AudioTrack(
        null,
        format.label ?: format.language ?: "audio $groupIndex",
        format.idOr(groupIndex, 0),
        format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
        format.language
    )
}
