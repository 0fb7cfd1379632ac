/*
 * Bound property reference to BitmovinPlayer.remotePlayer: get and set act on the player passed in
 * as receiver.
 */
package com.bitmovin.player

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RemotePlayerProperty(player: BitmovinPlayer) : MutablePropertyReference0Impl(
    player,
    BitmovinPlayer::class.java,
    "remotePlayer",
    "getRemotePlayer()Lcom/bitmovin/player/CastPlayer;",
    0,
) {
    override fun get(): Any? {
        return (receiver as BitmovinPlayer).remotePlayer
    }

    /**
     * Null clears the field; other non-CastPlayer values throw.
     */
    override fun set(value: Any?) {
        (receiver as BitmovinPlayer).remotePlayer = value as CastPlayer?
    }
}
