package com.bitmovin.player.util.time

object TimeUtil {
    @JvmStatic
    fun millisecondsToSeconds(milliseconds: Long): Double = milliseconds / 1000.0
}
