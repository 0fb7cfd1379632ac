/*
 * Builds one audio track per audio renderer group from that group's first format. Between start
 * and stop, an analytics listener maps each new audio input format back to its group, so the
 * current track follows what the engine plays. setAudio overrides the selection with the matching
 * group. Both routes go through change, which drops repeats by id.
 */
package com.bitmovin.player.service.audio

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.abr.idOr
import com.bitmovin.player.abr.indexOfId
import com.bitmovin.player.abr.overrideSelection
import com.bitmovin.player.abr.rendererGroups
import com.bitmovin.player.api.event.data.AudioChangedEvent
import com.bitmovin.player.api.event.listener.OnAudioChangedListener
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.quality.audio.AudioQualityService
import com.bitmovin.player.service.time.TimeService
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation

/**
 * The audio tracks of the source: one per audio track group (language or rendition set). The
 * current one is the one chosen last, else the group of the format the audio renderer took; each
 * change is told as an AudioChanged event.
 */
internal class PlaybackLoaderImpl(
    private val eventEmitter: EventEmitter,
    configProvider: ConfigProvider,
    timeService: TimeService,
    audioQualityService: AudioQualityService,
    private val exoPlayer: PlayerController,
    private val trackSelector: PlayerTrackSelector
) : ComponentBase(), AudioService {
    private var audio: AudioTrack? = null

    private val formatListener = object : AnalyticsListener {
        override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, evaluation: DecoderReuseEvaluation?) {
            // Without an audio renderer the format change is ignored, and a format found in no
            // group changes nothing.
            val (_, groups) = trackSelector.rendererGroups(C.TRACK_TYPE_AUDIO) ?: return
            (0 until groups.length).firstOrNull { groups.get(it).indexOfId(format) >= 0 }?.let { change(toTrack(groups.get(it).getFormat(0), it)) }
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

    override fun getAudio(): AudioTrack? = audio

    /** An id that no track has changes nothing. */
    override fun setAudio(trackId: String?) {
        val (_, groups) = trackSelector.rendererGroups(C.TRACK_TYPE_AUDIO) ?: return
        for (index in 0 until groups.length) {
            val group = groups.get(index)
            // Compares against the same idOr(index, 0) id that toTrack gives a track, so ids from
            // getAvailableAudio match here.
            if (group.getFormat(0).idOr(index, 0) == trackId) {
                // Passes every format index of the group; for a group of 3 that is 0, 1, 2.
                trackSelector.overrideSelection(C.TRACK_TYPE_AUDIO, index, *IntArray(group.length) { it })
                change(toTrack(group.getFormat(0), index))
            }
        }
    }

    private fun change(track: AudioTrack) {
        val old = audio
        // The same id sends no event, whether from choosing the current track again or from a
        // format switch within its group.
        if (old?.id == track.id) return
        audio = track
        eventEmitter.dispatchEvent(OnAudioChangedListener::class, AudioChangedEvent(old, track))
    }

    /**
     * The name falls back from label to language to the group index: group 2 with neither becomes
     * "audio 2". The default flag comes from the selection flags.
     */
    private fun toTrack(format: Format, groupIndex: Int) = AudioTrack(
        null,
        format.label ?: format.language ?: "audio $groupIndex",
        format.idOr(groupIndex, 0),
        format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
        format.language
    )
}
