package com.bitmovin.player.util.extensions

/** Microseconds to seconds. */
fun Long.toSeconds(): Double = this / 1_000_000.0
