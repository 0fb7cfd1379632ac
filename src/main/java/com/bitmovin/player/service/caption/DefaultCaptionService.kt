/*
 * Keeps a list of subtitle tracks, filled from each loaded source and from addSubtitle, plus the
 * chosen track among them. Listeners added in start and removed in stop tie the list to source
 * load and unload and to the engine's track changes. setSubtitle and track changes both end in
 * select, which rebuilds the track selector's parameters from the current choice.
 */
package com.bitmovin.player.service.caption

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.abr.rendererGroups
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SubtitleChangedEvent
import com.bitmovin.player.api.event.listener.OnSubtitleChangedListener
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.playback.PlayerController
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * The subtitles of the loaded source (its own and the added ones). The chosen one is shown by
 * selecting the text track of that id; none chosen (null) turns the text renderer off, an unknown id
 * changes nothing. Each change is told as a SubtitleChanged event. When the engine's tracks change
 * (a source prepared again with an added track), the chosen one is selected among them again.
 */
internal class DefaultCaptionService(
    private val eventEmitter: EventEmitter,
    private val trackSelector: PlayerTrackSelector,
    private val exoPlayer: PlayerController
) : ComponentBase(), CaptionService {
    private val subtitles = mutableListOf<SubtitleTrack>()
    private var subtitle: SubtitleTrack? = null

    private val sourceLoadedListener = object : OnSourceLoadedListener {
        override fun onSourceLoaded(event: SourceLoadedEvent) {
            // Tracks are appended, not replaced; the unload listener empties the list between
            // sources.
            subtitles.addAll(event.sourceItem.subtitleTracks)
            // Picks the first track flagged default; with none, null is chosen, which disables the
            // text renderer.
            setSubtitle(subtitles.firstOrNull { it.isDefault }?.id)
        }
    }

    private val sourceUnloadedListener = object : OnSourceUnloadedListener {
        override fun onSourceUnloaded(event: SourceUnloadedEvent) {
            subtitles.clear()
            // Clears the choice without an event and without touching the track selector.
            subtitle = null
        }
    }

    private val tracksListener = object : AnalyticsListener {
        // Runs on every track change, so a choice made before its text track existed is selected
        // once the track appears.
        override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) =
            select()
    }

    override fun start() {
        super.start()
        eventEmitter.addEventListener(sourceLoadedListener)
        eventEmitter.addEventListener(sourceUnloadedListener)
        exoPlayer.addAnalyticsListener(tracksListener)
    }

    override fun stop() {
        exoPlayer.removeAnalyticsListener(tracksListener)
        eventEmitter.removeEventListener(sourceLoadedListener)
        eventEmitter.removeEventListener(sourceUnloadedListener)
        super.stop()
    }

    override fun addSubtitle(track: SubtitleTrack) {
        // A duplicate id is added again; removeSubtitle later removes every track with that id.
        subtitles.add(track)
    }

    override fun removeSubtitle(trackId: String?) {
        // Unchoosing first means the SubtitleChanged event carries the removed track as the old
        // one.
        if (subtitle?.id == trackId) setSubtitle(null)
        subtitles.removeAll { it.id == trackId }
    }

    override fun getAvailableSubtitles(): Array<SubtitleTrack> = subtitles.toTypedArray()

    override fun getSubtitle(): SubtitleTrack? = subtitle

    override fun setSubtitle(trackId: String?) {
        val old = subtitle
        // A known id picks its track and null picks none; an unknown id returns before any event
        // or selection.
        subtitle = subtitles.firstOrNull { it.id == trackId } ?: if (trackId == null) null else return
        // Compares tracks by equality, so choosing the current track again sends no event but
        // still reselects.
        if (old != subtitle) eventEmitter.dispatchEvent(OnSubtitleChangedListener::class, SubtitleChangedEvent(old, subtitle))
        select()
    }

    /** Plays the chosen subtitle's text track, or none. */
    private fun select() {
        val (renderer, groups) = trackSelector.rendererGroups(C.TRACK_TYPE_TEXT) ?: return
        val parameters = trackSelector.buildUponParameters().setRendererDisabled(renderer, subtitle == null)
        (0 until groups.length).firstOrNull { groups.get(it).getFormat(0).id == subtitle?.id }?.let {
            // If no group's first format has the chosen id, only the renderer's enabled flag
            // changes.
            parameters.setSelectionOverride(renderer, groups, DefaultTrackSelector.SelectionOverride(it, 0))
        }
        trackSelector.setParameters(parameters)
    }
}
