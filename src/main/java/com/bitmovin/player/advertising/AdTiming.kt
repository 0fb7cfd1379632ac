package com.bitmovin.player.advertising

/** When a scheduled ad is loaded and when it plays, from the content's time and duration. */
internal object AdTiming {
    /** How long before its start an ad is loaded, in seconds. */
    private const val LOAD_AHEAD = 5.0

    /**
     * An ad at "50%" of 120 s content starts at 60 s and is loaded from 55 s. A "pre" ad is due
     * for loading at once, since 0 − 5 is −5.
     */
    fun isDueForLoad(scheduledAdItem: ScheduledAdItem, currentTime: Double, duration: Double) =
        currentTime >= scheduledAdItem.resolveStartTime(duration) - LOAD_AHEAD

    /**
     * A "post" ad triggers only once the current time reaches the duration.
     */
    fun isDueForTrigger(scheduledAdItem: ScheduledAdItem, currentTime: Double, duration: Double) =
        currentTime >= scheduledAdItem.resolveStartTime(duration)
}

/** Orders scheduled ads by their start time in content of the given duration. */
internal class AdTimeSorter(var duration: Double) : Comparator<ScheduledAdItem> {
    override fun compare(a: ScheduledAdItem, b: ScheduledAdItem) =
        a.resolveStartTime(duration).compareTo(b.resolveStartTime(duration))
}
