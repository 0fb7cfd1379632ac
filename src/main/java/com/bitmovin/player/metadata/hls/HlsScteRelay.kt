/*
 * Turns SCTE tags from HLS media playlists into player metadata events and keeps their timed
 * delivery in step with playback. start must run before anything is relayed: it hooks the metadata
 * relay and timeline listener into the player, registers the event listeners and makes this object
 * the schedule's listener, and stop undoes all of it. Each new playlist seen on a timeline change
 * announces unseen tags as parsed metadata and rebuilds the schedule at window start plus each
 * tag's offset. Time changes, seeks, time shifts and playback end then drive the schedule, which
 * calls onScteTagReceived when a tag is due.
 */
package com.bitmovin.player.metadata.hls

import android.os.Handler
import com.bitmovin.player.api.event.data.MetadataEvent
import com.bitmovin.player.api.event.data.MetadataParsedEvent
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent
import com.bitmovin.player.api.event.data.SeekEvent
import com.bitmovin.player.api.event.data.SeekedEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.data.TimeShiftEvent
import com.bitmovin.player.api.event.data.TimeShiftedEvent
import com.bitmovin.player.api.event.listener.OnMetadataListener
import com.bitmovin.player.api.event.listener.OnMetadataParsedListener
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener
import com.bitmovin.player.api.event.listener.OnSeekListener
import com.bitmovin.player.api.event.listener.OnSeekedListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.api.event.listener.OnTimeChangedListener
import com.bitmovin.player.api.event.listener.OnTimeShiftListener
import com.bitmovin.player.api.event.listener.OnTimeShiftedListener
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.playback.TimelineListener
import com.bitmovin.player.util.Schedule
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.scte.ScteTagConverter
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.ScteTag
import com.google.android.exoplayer2.source.hls.playlist.scteTags

internal class HlsScteRelay(
    private val handler: Handler,
    private val eventEmitter: EventEmitter,
    private val exoPlayer: PlayerController,
    private val schedule: Schedule<ScteTag>,
    timeService: TimeService
) : ComponentBase(), HlsMetadataService, Schedule.ScheduleListener<ScteTag> {
    /**
     * Relays ExoPlayer metadata only while this component is active; its recorded times are
     * cleared on every source load and unload.
     */
    private val metadataRelay = MetadataRelay({ isActive }, eventEmitter, timeService)
    /**
     * Set by a seek or time shift and consumed by the following seeked or time-shifted event.
     */
    private var pendingSeekTarget: Double? = null
    /**
     * Last processed playlist, compared on each timeline change so an unchanged playlist is not
     * processed twice.
     */
    private var playlist: HlsMediaPlaylist? = null

    /**
     * Shared across playlists and never emptied here, so a tag equal to one already announced is
     * not announced again after a playlist refresh.
     */
    private val emittedScteTags = HashSet<ScteTag>()

    override fun stop() {
        super.stop()

        // With no listener set, the schedule no longer reaches onScteTagReceived.
        schedule.setListener(null)

        eventEmitter.removeEventListener(sourceLoadedListener)
        eventEmitter.removeEventListener(sourceUnloadedListener)

        eventEmitter.removeEventListener(seekListener)
        eventEmitter.removeEventListener(seekedListener)
        eventEmitter.removeEventListener(timeShiftListener)
        eventEmitter.removeEventListener(timeShiftedListener)

        // Removed here as well because sourceLoadedListener may have added it for an HLS source.
        eventEmitter.removeEventListener(timeChangedListener)
        eventEmitter.removeEventListener(playbackFinishedListener)

        exoPlayer.removeTimelineListener(timelineListener)
        exoPlayer.removeMetadataOutput(metadataRelay)
    }

    override fun start() {
        super.start()
        exoPlayer.addMetadataOutput(metadataRelay)
        exoPlayer.addTimelineListener(timelineListener)
        eventEmitter.addEventListener(timeShiftedListener)
        eventEmitter.addEventListener(timeShiftListener)
        eventEmitter.addEventListener(seekedListener)
        eventEmitter.addEventListener(seekListener)
        eventEmitter.addEventListener(sourceLoadedListener)
        eventEmitter.addEventListener(sourceUnloadedListener)
        eventEmitter.addEventListener(playbackFinishedListener)
        schedule.setListener(this)
    }

    private fun processPlaylist(
        playlist: HlsMediaPlaylist,
        timeline: Timeline,
    ) {
        // Parsed-metadata events for unseen tags are dispatched before the schedule is rebuilt.
        val scteTagList = playlist.scteTags.toList()
        for (metadata in ScteMetadataUtils.collectNewMetadata(scteTagList, emittedScteTags)) {
            eventEmitter.dispatchEvent(
                OnMetadataParsedListener::class,
                MetadataParsedEvent(metadata, "SCTE")
            )
        }
        scheduleScteTags(timeline.getWindowStart(), playlist)
    }

    private val seekListener = object : OnSeekListener {
        override fun onSeek(event: SeekEvent?) {
            if (!isActive) return

            // A null event leaves no target, which seekTo later treats as a reset.
            pendingSeekTarget = event?.seekTarget
            // Refreshed without a time when the seek starts; the target is applied only once the
            // seek completes.
            schedule.refresh()
        }
    }

    private val timeShiftListener = object : OnTimeShiftListener {
        override fun onTimeShift(event: TimeShiftEvent?) {
            if (!isActive) return

            pendingSeekTarget = event?.target
            schedule.refresh()
        }
    }

    private val seekedListener = object : OnSeekedListener {
        override fun onSeeked(event: SeekedEvent?) {
            if (!isActive) return
            seekTo(pendingSeekTarget)
        }
    }

    private val timeShiftedListener = object : OnTimeShiftedListener {
        override fun onTimeShifted(event: TimeShiftedEvent?) {
            if (!isActive) return
            seekTo(pendingSeekTarget)
        }
    }

    private val timelineListener = object : TimelineListener {
        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
            if (!isActive) return

            // Non-HLS manifests are ignored, so only HLS timelines reach processPlaylist.
            val hlsManifest = manifest as? HlsManifest ?: return
            val hlsMediaPlaylist = hlsManifest.mediaPlaylist

            if (playlist != hlsMediaPlaylist) {
                playlist = hlsMediaPlaylist
                processPlaylist(hlsMediaPlaylist, timeline)
            }
        }
    }

    private val sourceLoadedListener = object : OnSourceLoadedListener {
        override fun onSourceLoaded(event: SourceLoadedEvent?) {
            if (!isActive) return
            metadataRelay.clearMetadataTimes()

            val sourceItem = event?.sourceItem
            // Only HLS sources get time-driven refreshes; any other type, or a null event, removes
            // the time listener.
            val isLoadingHlsSource = sourceItem?.type == MediaSourceType.HLS
            if (isLoadingHlsSource) {
                eventEmitter.addEventListener(timeChangedListener)
            } else {
                eventEmitter.removeEventListener(timeChangedListener)
            }
        }
    }

    private val sourceUnloadedListener = object : OnSourceUnloadedListener {
        override fun onSourceUnloaded(event: SourceUnloadedEvent?) {
            if (!isActive) return
            metadataRelay.clearMetadataTimes()
        }
    }

    private val playbackFinishedListener = object : OnPlaybackFinishedListener {
        override fun onPlaybackFinished(event: PlaybackFinishedEvent?) {
            if (!isActive) return
            // Hands playback end to the schedule.
            schedule.end()
        }
    }

    private val timeChangedListener = object : OnTimeChangedListener {
        override fun onTimeChanged(event: TimeChangedEvent?) {
            if (!isActive) return
            // The player reads and the refresh run later on the handler, not inside the event
            // callback.
            handler.post {
                ScteMetadataUtils.getCurrentWindow(exoPlayer)?.let {
                    // Absolute position is window start plus the playback position in
                    // milliseconds, passed to the schedule in microseconds; skipped when the
                    // current window index lies outside the timeline.
                    schedule.refresh(TimeUtils.toMicroseconds(it.windowStartTimeMs + exoPlayer.currentPosition))
                }
            }
        }
    }

    private fun Timeline.getWindowStart(): Long {
        // Unlike getCurrentWindow there is no range check, so currentWindowIndex must be valid for
        // this timeline.
        return TimeUtils.toMicroseconds(ScteMetadataUtils.getWindowAt(this, exoPlayer.currentWindowIndex).windowStartTimeMs)
    }

    private fun scheduleScteTags(windowStartUs: Long, hlsMediaPlaylist: HlsMediaPlaylist) {
        // Clearing first means each playlist replaces, rather than extends, the scheduled tags.
        schedule.clear()
        hlsMediaPlaylist.scteTags.forEach {
            // For example, a window start of 5 000 000 µs and a tag offset of 2 000 000 µs
            // schedule the tag at 7 000 000 µs.
            val targetTimeUs = windowStartUs + it.startOffsetUs
            schedule.add(targetTimeUs, it)
        }
    }

    /**
     * Called by the schedule once a tag's target time is reached; dropped when the component is
     * not active.
     */
    override fun onScteTagReceived(targetTimeUs: Long, data: ScteTag) {
        if (!isActive) return
        eventEmitter.dispatchEvent(OnMetadataListener::class, MetadataEvent(ScteTagConverter.convert(data), "SCTE"))
    }

    private fun seekTo(seekTarget: Double?) {
        if (seekTarget == null) {
            // Without a stored target the schedule is reset instead of positioned.
            schedule.reset()
        } else {
            // Cleared so that a later seeked event with no new seek resets the schedule rather
            // than reusing this target.
            pendingSeekTarget = null
            schedule.seek(TimeUtils.secondsToMicroseconds(seekTarget))
        }
    }
}
