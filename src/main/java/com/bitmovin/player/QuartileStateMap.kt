/*
 * Holds a reported flag for each of the three quartiles; all start false, so each is reported the
 * first time it is reached.
 */
package com.bitmovin.player

import com.bitmovin.player.model.advertising.AdQuartile

import java.util.EnumMap

internal class QuartileStateMap : EnumMap<AdQuartile, Boolean>(AdQuartile::class.java) {
    init {
        put(AdQuartile.FIRST_QUARTILE, false)
        put(AdQuartile.MIDPOINT, false)
        put(AdQuartile.THIRD_QUARTILE, false)
    }
}
