/*
 * Implements LowLatencyApi by routing each call to either the local player or the cast player.
 * Reads go to the active player: none once destroyed, the remote while casting, and the local
 * player otherwise. With no active player, latency reads return negative infinity and
 * configuration reads return null. Writes are ignored after destruction and always reach the local
 * player. Target latency reaches the remote only while casting, but catch-up and fallback
 * configurations reach any remote player that exists.
 */
package com.bitmovin.player

import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration

internal class LowLatencyApiDelegate(
    private val localPlayer: PlayerImpl,
    private val getRemotePlayer: () -> CastPlayer?,
    private val isDestroyed: () -> Boolean,
    private val isCasting: () -> Boolean,
) : LowLatencyApi {

    private fun getActivePlayer(): PlayerAPI? = when {
        isDestroyed() -> null
        // While casting, the remote supplier can still return null, and reads then fall back to
        // their defaults.
        isCasting() -> getRemotePlayer()
        else -> localPlayer
    }

    override val latency: Double
        get() = getActivePlayer()?.lowLatency?.latency ?: Double.NEGATIVE_INFINITY

    override var targetLatency: Double
        get() = getActivePlayer()?.lowLatency?.targetLatency ?: Double.NEGATIVE_INFINITY
        set(value) {
            if (isDestroyed()) return
            // The local player is updated even while casting, so it keeps the value after casting
            // ends.
            if (isCasting()) getRemotePlayer()?.lowLatency?.targetLatency = value
            localPlayer.lowLatency.targetLatency = value
        }

    override var catchupConfiguration: LowLatencySynchronizationConfiguration?
        get() = getActivePlayer()?.lowLatency?.catchupConfiguration
        set(value) {
            if (isDestroyed()) return
            getRemotePlayer()?.lowLatency?.catchupConfiguration = value
            localPlayer.lowLatency.catchupConfiguration = value
        }

    override var fallbackConfiguration: LowLatencySynchronizationConfiguration?
        get() = getActivePlayer()?.lowLatency?.fallbackConfiguration
        set(value) {
            if (isDestroyed()) return
            getRemotePlayer()?.lowLatency?.fallbackConfiguration = value
            localPlayer.lowLatency.fallbackConfiguration = value
        }
}
