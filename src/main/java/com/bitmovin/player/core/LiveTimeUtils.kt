package com.bitmovin.player.core

/**
 * For example, a time 30 seconds before now gives an offset of -30.
 */
object LiveTimeUtils {
    /** A wall-clock time (Unix seconds) as an offset from now, the live edge (negative when past). */
    @JvmStatic
    fun toLiveOffset(unixSeconds: Double): Double = unixSeconds - System.currentTimeMillis() / 1000.0
}
