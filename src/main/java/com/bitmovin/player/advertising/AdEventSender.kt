/*
 * Tracks a single ad phase plus a count of ads opened through tryStartAd, and emits ad events
 * through the EventEmitter only when the phase allows it. The phase moves from NONE to AD_BREAK on
 * break start, skip or error, to AD when an ad starts, back to AD_BREAK when it finishes, and to
 * NONE when the break finishes. Starting an ad from NONE emits the break start first. Every public
 * method that reads or writes this state is synchronized on the instance, and each emit is dropped
 * when takeIfActive yields null.
 */
package com.bitmovin.player.advertising

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent
import com.bitmovin.player.api.event.data.AdBreakStartedEvent
import com.bitmovin.player.api.event.data.AdClickedEvent
import com.bitmovin.player.api.event.data.AdErrorEvent
import com.bitmovin.player.api.event.data.AdFinishedEvent
import com.bitmovin.player.api.event.data.AdQuartileEvent
import com.bitmovin.player.api.event.data.AdSkippedEvent
import com.bitmovin.player.api.event.data.AdStartedEvent
import com.bitmovin.player.api.event.listener.OnAdBreakFinishedListener
import com.bitmovin.player.api.event.listener.OnAdBreakStartedListener
import com.bitmovin.player.api.event.listener.OnAdClickedListener
import com.bitmovin.player.api.event.listener.OnAdErrorListener
import com.bitmovin.player.api.event.listener.OnAdFinishedListener
import com.bitmovin.player.api.event.listener.OnAdQuartileListener
import com.bitmovin.player.api.event.listener.OnAdSkippedListener
import com.bitmovin.player.api.event.listener.OnAdStartedListener
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.core.takeIfActive
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.model.advertising.AdBreak
import com.bitmovin.player.model.advertising.AdQuartile

/**
 * Emits ad events and tracks whether no ad, an ad break or an ad is currently active,
 * so that ads and ad breaks are always started and finished in order.
 */
internal open class AdEventSender(
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService,
) {
    /**
     * NONE means no break is open, AD_BREAK means a break is open with no ad playing, and AD means
     * an ad is playing; emitAdFinished, emitAdQuartile and emitAdBreakFinished check it to drop
     * out-of-order calls.
     */
    private enum class AdPhase { NONE, AD_BREAK, AD }

    /**
     * Raised by tryStartAd and lowered by finishNestedAd; tryEmitAdFinished and tryEmitAdQuartile
     * act only while it is above zero, and finishNestedAd at zero starts an ad instead of lowering
     * it.
     */
    private var nestingDepth = 0
    private var phase = AdPhase.NONE

    fun emitAdClicked(clickThroughUrl: String?) {
        eventEmitter.takeIfActive()
            ?.emit(OnAdClickedListener::class.java, AdClickedEvent(clickThroughUrl))
    }

    @Synchronized
    fun emitAdSkipped(adBreakItem: ScheduledAdItem?) {
        // A skipped ad leaves the AD phase without an AdFinished event, so a later emitAdFinished
        // is ignored while emitAdBreakFinished still goes through.
        phase = AdPhase.AD_BREAK
        eventEmitter.takeIfActive()
            ?.emit(OnAdSkippedListener::class.java, AdSkippedEvent(adBreakItem?.ad))
    }

    @Synchronized
    fun tryStartAd(adDuration: Double, replaceContentDuration: Double, adBreakItem: ScheduledAdItem?): Boolean {
        // An ad starts only when nothing is open; during a break or an ad this returns false and
        // emits nothing, so the caller skips its own start notification.
        if (phase != AdPhase.NONE) {
            return false
        }

        // Example: from NONE with depth 0, depth becomes 1 and emitAdStarted emits AdBreakStarted
        // then AdStarted, leaving the phase at AD.
        nestingDepth++
        emitAdStarted(adDuration, replaceContentDuration, adBreakItem)
        return true
    }

    @Synchronized
    fun emitAdError(errorEvent: AdErrorEvent) {
        // An error closes the current ad the same way a skip does: a pending emitAdFinished is
        // then ignored, and the break can still be finished.
        phase = AdPhase.AD_BREAK
        eventEmitter.takeIfActive()
            ?.emit(OnAdErrorListener::class.java, errorEvent)
    }

    @Synchronized
    fun emitAdBreakStarted(adBreak: AdBreak?) {
        phase = AdPhase.AD_BREAK
        eventEmitter.takeIfActive()
            ?.emit(OnAdBreakStartedListener::class.java, AdBreakStartedEvent(adBreak))
    }

    @Synchronized
    fun emitAdBreakFinished(adBreak: AdBreak?) {
        // AdBreakFinished fires at most once per opened break; repeated calls after the first
        // return here.
        if (phase == AdPhase.NONE) {
            return
        }

        phase = AdPhase.NONE
        eventEmitter.takeIfActive()
            ?.emit(OnAdBreakFinishedListener::class.java, AdBreakFinishedEvent(adBreak))
    }

    @Synchronized
    fun finishNestedAd(adDuration: Double, replaceContentDuration: Double, adBreakItem: ScheduledAdItem?) {
        // Each call here balances one successful tryStartAd; with depth 1 it drops to 0 and emits
        // nothing.
        if (nestingDepth > 0) {
            nestingDepth--
            return
        }

        // No ad started through tryStartAd is pending, so this ad is started here.
        emitAdStarted(adDuration, replaceContentDuration, adBreakItem)
    }

    @Synchronized
    fun tryEmitAdFinished(adBreakItem: ScheduledAdItem?): Boolean {
        // Returns true whenever depth is above zero, even when emitAdFinished then drops the event
        // because the phase is not AD; the depth is not lowered here.
        if (nestingDepth == 0) {
            return false
        }

        emitAdFinished(adBreakItem)
        return true
    }

    @Synchronized
    fun emitAdFinished(adBreakItem: ScheduledAdItem?) {
        if (phase != AdPhase.AD) {
            return
        }

        // Going back to AD_BREAK makes a second call for the same ad a no-op until another ad
        // starts.
        phase = AdPhase.AD_BREAK
        eventEmitter.takeIfActive()
            ?.emit(OnAdFinishedListener::class.java, AdFinishedEvent(adBreakItem?.ad))
    }

    @Synchronized
    fun tryEmitAdQuartile(quartile: AdQuartile): Boolean {
        if (nestingDepth == 0) {
            return false
        }

        emitAdQuartile(quartile)
        return true
    }

    @Synchronized
    fun emitAdQuartile(quartile: AdQuartile) {
        // Quartiles outside a playing ad, for example after a skip or an error, are dropped.
        if (phase != AdPhase.AD) {
            return
        }

        eventEmitter.takeIfActive()
            ?.emit(OnAdQuartileListener::class.java, AdQuartileEvent(quartile))
    }

    /**
     * Called only from the synchronized tryStartAd and finishNestedAd; the nested
     * emitAdBreakStarted call re-enters the same monitor, which the JVM allows.
     */
    private fun emitAdStarted(adDuration: Double, replaceContentDuration: Double, adBreakItem: ScheduledAdItem?) {
        if (phase == AdPhase.NONE) {
            emitAdBreakStarted(adBreakItem?.adBreak)
        }
        phase = AdPhase.AD

        // With a null item the phase still becomes AD, but no AdStarted event is emitted.
        if (adBreakItem != null) {
            // Falls back to 0.0 when the time service is not active, and resolveStartTime receives
            // that value.
            val contentDuration = timeService.takeIfActive()?.duration ?: 0.0
            val adStartTime = adBreakItem.resolveStartTime(contentDuration)
            val adPosition = adBreakItem.adItem.position
            eventEmitter.takeIfActive()?.emit(
                OnAdStartedListener::class.java,
                AdStartedEvent(
                    AdSourceType.IMA,
                    null,
                    0,
                    adDuration,
                    adStartTime,
                    adPosition,
                    replaceContentDuration,
                    adBreakItem.ad,
                ),
            )
        }
    }
}
