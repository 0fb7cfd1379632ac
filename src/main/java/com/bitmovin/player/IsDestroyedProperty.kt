/*
 * Gives read and write access to a player's isDestroyed flag as a Kotlin property reference bound
 * to that player.
 */
package com.bitmovin.player

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IsDestroyedProperty(player: BitmovinPlayer) : MutablePropertyReference0Impl(
    player,
    BitmovinPlayer::class.java,
    "isDestroyed",
    "isDestroyed()Z",
    0
) {
    override fun get(): Any {
        return (receiver as BitmovinPlayer).isDestroyed
    }

    /**
     * The cast throws if value is null or not a Boolean.
     */
    override fun set(value: Any?) {
        (receiver as BitmovinPlayer).isDestroyed = value as Boolean
    }
}
