/*
 * Converts microseconds to seconds: 1,500,000 gives 1.5.
 */
package com.bitmovin.player.util.time

object CastSessionValidator {
    @JvmStatic
    fun microsecondsToSeconds(microseconds: Long): Double = microseconds / 1_000_000.0
}
