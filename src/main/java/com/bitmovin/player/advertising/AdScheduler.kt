/*
 * Keeps scheduled ad items in a synchronized list sorted by AdTimeSorter. On play, time change,
 * first rendered frame and playback finish, it first loads the not-yet-loaded items that AdTiming
 * reports due for loading, then hands items due for triggering to AdPlayer and removes them. The
 * four listeners are registered in init and removed in release, which also empties the list. Items
 * also leave the list when their load state turns to ERROR. Every event path except playback
 * finish skips all work while the content duration is 0.0.
 */
package com.bitmovin.player.advertising

import com.bitmovin.player.api.event.data.AdScheduledEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent
import com.bitmovin.player.api.event.data.RenderFirstFrameEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.OnAdScheduledListener
import com.bitmovin.player.api.event.listener.OnPlayListener
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener
import com.bitmovin.player.api.event.listener.OnRenderFirstFrameListener
import com.bitmovin.player.api.event.listener.OnTimeChangedListener
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.playback.PlaybackService
import com.bitmovin.player.service.time.TimeService
import java.util.Collections

/**
 * Maintains a list of scheduled ads, loads them and triggers them when they are due based
 * on the current playback time and the content duration.
 */
internal class AdScheduler(
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService,
    private val playbackService: PlaybackService,
    private val adLoader: AdLoader,
    private val adPlayer: AdPlayer,
) : AdSchedulable {

    /**
     * Counts every scheduleAd call since construction; removals and clears do not lower it, so
     * AdScheduledEvent carries the running total.
     */
    private var scheduledAdCount = 0
    private val scheduledAds = Collections.synchronizedList(mutableListOf<ScheduledAdItem>())
    /**
     * Starts with the duration known at construction; if that was 0.0, the first event reporting
     * 120.0 makes updateDuration re-sort the list with the new value.
     */
    private val adSorter = AdTimeSorter(timeService.duration)

    private val adStateListener = object : ScheduledAdItemListener {
        override fun onStateChanged(scheduledAdItem: ScheduledAdItem, newState: AdLoadState) {
            // Failed loads are dropped from the schedule so the trigger pass no longer sees them;
            // other state changes are ignored.
            if (newState == AdLoadState.ERROR) {
                removeAd(scheduledAdItem)
            }
        }
    }

    private val timeChangedListener = object : OnTimeChangedListener {
        override fun onTimeChanged(event: TimeChangedEvent) {
            val time = event.time
            val duration = timeService.duration
            if (duration == 0.0) {
                // If the duration is zero we don't want to trigger any ads
                return
            }
            // Re-sorting before the load and trigger passes lets both walk the list in the order
            // for the current duration.
            updateDuration(duration)
            loadDueAds(time, duration)
            triggerDueAds(time, duration)
        }
    }

    private val playbackFinishedListener = object : OnPlaybackFinishedListener {
        override fun onPlaybackFinished(event: PlaybackFinishedEvent) {
            // Passes the duration as the current time, so both due checks run as if playback sat
            // at the end of the content; this path has no zero-duration guard.
            val duration = timeService.duration
            loadDueAds(duration, duration)
            triggerDueAds(duration, duration)
        }
    }

    private val playListener = object : OnPlayListener {
        override fun onPlay(event: PlayEvent) {
            val time = event.time
            val duration = timeService.duration
            if (duration == 0.0) {
                // If the duration is zero we don't want to trigger any ads
                return
            }
            updateDuration(duration)
            loadDueAds(time, duration)
            triggerDueAds(time, duration)
        }
    }

    private val renderFirstFrameListener = object : OnRenderFirstFrameListener {
        override fun onRenderFirstFrame(event: RenderFirstFrameEvent) {
            // Takes the position from the time service rather than from the event.
            val time = timeService.currentTime
            val duration = timeService.duration
            if (duration == 0.0) {
                // If the duration is zero we don't want to trigger any ads
                return
            }
            updateDuration(duration)
            loadDueAds(time, duration)

            // Trigger due Ads only if video content is playing.
            if (playbackService.isPlaying) {
                triggerDueAds(time, duration)
            }
        }
    }

    /**
     * Listeners are registered during construction, so scheduling reacts to player events as soon
     * as the instance exists, until release unregisters them.
     */
    init {
        eventEmitter.addEventListener(timeChangedListener)
        eventEmitter.addEventListener(playbackFinishedListener)
        eventEmitter.addEventListener(playListener)
        eventEmitter.addEventListener(renderFirstFrameListener)
    }

    override fun release() {
        eventEmitter.removeEventListener(timeChangedListener)
        eventEmitter.removeEventListener(playbackFinishedListener)
        eventEmitter.removeEventListener(playListener)
        eventEmitter.removeEventListener(renderFirstFrameListener)
        clearScheduledAds()
    }

    /**
     * Resorts the schedule if [duration] differs from the current duration.
     */
    private fun updateDuration(duration: Double) {
        if (duration != adSorter.duration) {
            sortAds(duration)
        }
    }

    private fun removeAd(scheduledAdItem: ScheduledAdItem) {
        // Unsubscribing first stops a removed item from calling back into this scheduler on later
        // state changes.
        scheduledAdItem.removeListener(adStateListener)
        scheduledAds.remove(scheduledAdItem)
    }

    private fun sortAds(duration: Double) {
        adSorter.duration = duration
        scheduledAds.sortWith(adSorter)
    }

    fun clearScheduledAds() {
        // Only empties the list; the items keep adStateListener attached.
        scheduledAds.clear()
    }

    override fun scheduleAd(scheduledAdItem: ScheduledAdItem) {
        addAd(scheduledAdItem)
    }

    private fun addAd(scheduledAdItem: ScheduledAdItem) {
        scheduledAdItem.addListener(adStateListener)

        scheduledAds.add(scheduledAdItem)
        // The whole list is re-sorted after each add, so the order in which ads are scheduled does
        // not matter.
        scheduledAds.sortWith(adSorter)

        scheduledAdCount += 1
        eventEmitter.emit(
            OnAdScheduledListener::class.java,
            AdScheduledEvent(scheduledAdCount),
        )
    }

    private fun triggerDueAds(currentTime: Double, duration: Double) {
        // Removing through the iterator avoids a concurrent modification error while triggering
        // ads in the same pass; the list's lock keeps other threads out while it is walked.
        synchronized(scheduledAds) {
            val iterator = scheduledAds.iterator()
            while (iterator.hasNext()) {
                val scheduledAdItem = iterator.next()
                // A due item is unsubscribed and removed before playAd runs, so neither this pass
                // nor later passes see it again; playAd runs while the list lock is still held.
                if (scheduledAdItem != null && AdTiming.isDueForTrigger(scheduledAdItem, currentTime, duration)) {
                    scheduledAdItem.removeListener(adStateListener)

                    iterator.remove()
                    adPlayer.playAd(scheduledAdItem)
                }
            }
        }
    }

    private fun loadDueAds(currentTime: Double, duration: Double) {
        synchronized(scheduledAds) {
            scheduledAds.forEach {
                // Only NOT_LOADED items are loaded, so an item that is already loading or loaded
                // is not loaded again on each time change.
                if (it.state == AdLoadState.NOT_LOADED && AdTiming.isDueForLoad(it, currentTime, duration)) {
                    adLoader.loadAd(it)
                }
            }
        }
    }
}
