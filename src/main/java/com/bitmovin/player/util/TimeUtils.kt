package com.bitmovin.player.util

object TimeUtils {
    /** Seconds in milliseconds. */
    @JvmStatic
    fun convert(seconds: Double): Long = (seconds * 1000).toLong()
}
