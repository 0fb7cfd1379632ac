package com.bitmovin.player.util

/** Seconds to and from milliseconds. */
object TimeUtils {
    @JvmStatic
    fun convert(seconds: Double): Long = toMillis(seconds).toLong()

    @JvmStatic
    fun toMillis(seconds: Double): Double = seconds * 1000

    @JvmStatic
    fun toSeconds(millis: Long): Double = millis / 1000.0
}
