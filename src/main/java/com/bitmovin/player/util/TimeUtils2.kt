package com.bitmovin.player.util

object TimeUtils2 {
    @JvmStatic
    fun secondsToMicroseconds(seconds: Double): Long = (seconds * 1_000_000).toLong()

    @JvmStatic
    fun toMicroseconds(milliseconds: Long): Long = milliseconds * 1000

    fun millisecondsToSeconds(milliseconds: Long): Double = milliseconds / 1000.0

    @JvmStatic
    fun millisToSeconds(milliseconds: Long): Double = millisecondsToSeconds(milliseconds)
}
