/*
 * Gives read and write access to a player's isInBackground flag as a Kotlin property reference
 * bound to that player.
 */
package com.bitmovin.player

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IsInBackgroundProperty(player: BitmovinPlayer) : MutablePropertyReference0Impl(
    player,
    BitmovinPlayer::class.java,
    "isInBackground",
    "isInBackground()Z",
    0
) {
    override fun get(): Any {
        return (receiver as BitmovinPlayer).isInBackground
    }

    /**
     * The cast throws if value is null or not a Boolean.
     */
    override fun set(value: Any?) {
        (receiver as BitmovinPlayer).isInBackground = value as Boolean
    }
}
