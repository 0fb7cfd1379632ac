/*
 * Bound property reference to BitmovinPlayer.isDestroyed: get and set act on the player passed in
 * as receiver.
 */
package com.bitmovin.player

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DestroyedProperty(player: BitmovinPlayer) : MutablePropertyReference0Impl(
    player,
    BitmovinPlayer::class.java,
    "isDestroyed",
    "isDestroyed()Z",
    0,
) {
    override fun get(): Any? {
        return (receiver as BitmovinPlayer).isDestroyed
    }

    /**
     * A null or non-Boolean value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as BitmovinPlayer).isDestroyed = value as Boolean
    }
}
