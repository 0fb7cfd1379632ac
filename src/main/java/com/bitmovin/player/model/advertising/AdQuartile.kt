package com.bitmovin.player.model.advertising

/** The points of an ad's playback reported as quartiles, as a fraction of its duration. */
enum class AdQuartile(val percentage: Double) {
    /**
     * For example, a 40-second ad reaches FIRST_QUARTILE at 10 seconds and MIDPOINT at 20.
     */
    FIRST_QUARTILE(0.25),
    MIDPOINT(0.5),
    THIRD_QUARTILE(0.75),
}
