/*
 * Emits the ad break and ad events for a progressive ad around a single adActive flag. startAd
 * emits break start then ad start and sets the flag, quartiles are forwarded only while it is set,
 * and finishAd emits ad finish then break finish and clears it. All three methods synchronize on
 * the instance, so the flag and the event order stay consistent across threads.
 */
package com.bitmovin.player.advertising

import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.data.AdBreakFinishedEvent
import com.bitmovin.player.api.event.data.AdBreakStartedEvent
import com.bitmovin.player.api.event.data.AdFinishedEvent
import com.bitmovin.player.api.event.data.AdQuartileEvent
import com.bitmovin.player.api.event.data.AdStartedEvent
import com.bitmovin.player.api.event.listener.OnAdBreakFinishedListener
import com.bitmovin.player.api.event.listener.OnAdBreakStartedListener
import com.bitmovin.player.api.event.listener.OnAdFinishedListener
import com.bitmovin.player.api.event.listener.OnAdQuartileListener
import com.bitmovin.player.api.event.listener.OnAdStartedListener
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.model.advertising.AdQuartile

/**
 * Handles the lifecycle of progressive ad playback, emitting the necessary events as the ad starts, progresses, and
 * completes.
 */
internal class ProgressiveAdHandler(
    private val adPlayer: BitmovinPlayer,
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService,
) : AdPlayerBase() {

    private var adActive = false

    @Synchronized
    override fun onAdQuartile(quartile: AdQuartile) {
        // The base class handling runs first, even when no ad is active.
        super.onAdQuartile(quartile)

        if (!adActive) {
            return
        }

        eventEmitter.emit(
            OnAdQuartileListener::class,
            AdQuartileEvent(quartile),
        )
    }

    @Synchronized
    fun finishAd(scheduledAdItem: ScheduledAdItem) {
        // A finish without an active ad, or a second finish, emits nothing.
        if (!adActive) {
            return
        }

        eventEmitter.emit(
            OnAdFinishedListener::class,
            AdFinishedEvent(scheduledAdItem.ad),
        )
        eventEmitter.emit(
            OnAdBreakFinishedListener::class,
            AdBreakFinishedEvent(scheduledAdItem.adBreak),
        )

        adActive = false
    }

    @Synchronized
    fun startAd(scheduledAdItem: ScheduledAdItem) {
        // Content duration, used to resolve the ad's start time; the ad's own duration is read
        // from the ad player below.
        val duration = timeService.duration
        val adPosition = scheduledAdItem.adItem.position

        eventEmitter.emit(
            OnAdBreakStartedListener::class,
            AdBreakStartedEvent(scheduledAdItem.adBreak),
        )
        eventEmitter.emit(
            OnAdStartedListener::class,
            AdStartedEvent(
                AdSourceType.PROGRESSIVE,
                scheduledAdItem.ad?.clickThroughUrl,
                0,
                adPlayer.duration,
                scheduledAdItem.resolveStartTime(duration),
                adPosition,
                0.0,
                scheduledAdItem.ad,
            ),
        )

        // startAd does not check the flag, so each call emits both start events and leaves the
        // flag set.
        adActive = true
    }
}
