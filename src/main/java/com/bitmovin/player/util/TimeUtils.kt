/*
 * Converts seconds to and from milliseconds and microseconds by plain multiplication and division.
 */
package com.bitmovin.player.util

/** Seconds to and from milliseconds and microseconds. */
object TimeUtils {
    /**
     * Truncates toward zero: 1.9999 s gives 1999.9 ms, then 1999.
     */
    @JvmStatic
    fun convert(seconds: Double): Long = toMillis(seconds).toLong()

    @JvmStatic
    fun toMillis(seconds: Double): Double = seconds * 1000

    @JvmStatic
    fun toSeconds(millis: Long): Double = millis / 1000.0

    @JvmStatic
    fun secondsToMicroseconds(seconds: Double): Long = (seconds * 1_000_000).toLong()

    @JvmStatic
    fun toMicroseconds(milliseconds: Long): Long = milliseconds * 1000

    fun millisecondsToSeconds(milliseconds: Long): Double = toSeconds(milliseconds)

    @JvmStatic
    fun millisToSeconds(milliseconds: Long): Double = millisecondsToSeconds(milliseconds)
}
