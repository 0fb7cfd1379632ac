package com.bitmovin.player

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Same binding as RemotePlayerProperty, targeting remotePlayer on the given player.
 */
internal class RemotePlayerPropertyCopy(player: BitmovinPlayer) : MutablePropertyReference0Impl(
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
     * Null clears the remote player; any non-CastPlayer value throws on the cast.
     */
    override fun set(value: Any?) {
        (receiver as BitmovinPlayer).remotePlayer = value as CastPlayer?
    }
}
