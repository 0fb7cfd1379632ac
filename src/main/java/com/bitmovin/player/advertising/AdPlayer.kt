package com.bitmovin.player.advertising

/** Plays the scheduled ads that are due. */
internal interface AdPlayer {
    /**
     * Plays the given scheduled ad.
     */
    fun playAd(scheduledAdItem: ScheduledAdItem)
}

/** Takes ads into a schedule. */
internal interface AdSchedulable {
    fun scheduleAd(scheduledAdItem: ScheduledAdItem)

    fun release()
}

/** Is told which scheduled ad the ad player plays. */
internal interface AdPlayerListener {
    /**
     * Null tells the listener that no scheduled ad plays.
     */
    fun setScheduledAdItem(scheduledAdItem: ScheduledAdItem?)
}
