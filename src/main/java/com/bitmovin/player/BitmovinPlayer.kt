package com.bitmovin.player

import android.content.Context
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.di.createModuleWithoutImpressionSink
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.service.buffer.BufferService
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.time.TimeService
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The player. Its parts are built by the player's Koin module, in a container of its own; calls go
 * to the local player, events to the listeners added here. Create it on the main thread.
 *
 * useCast: whether the player may play on a cast device (casting is not built in yet).
 */
open class BitmovinPlayer private constructor(parts: PlayerParts, val useCast: Boolean) : PlayerAPI by parts.player {
    constructor(context: Context, playerConfiguration: PlayerConfiguration, useCast: Boolean) :
        this(PlayerParts(context, playerConfiguration), useCast)

    constructor(context: Context) : this(context, PlayerConfiguration(), true)

    constructor(context: Context, playerConfiguration: PlayerConfiguration) : this(context, playerConfiguration, true)

    private val koin: Koin = parts.koin
    private val localPlayer: PlayerImpl = parts.player
    private val eventEmitter: EventEmitter = koin.get()

    var isDestroyed: Boolean = false
        internal set

    /** Whether the app is in the background. */
    var isInBackground: Boolean = false

    fun addEventListener(listener: EventListener<*>) = eventEmitter.addEventListener(listener)

    fun removeEventListener(listener: EventListener<*>) = eventEmitter.removeEventListener(listener)

    override fun setup(configuration: PlayerConfiguration?) {
        configuration?.let { koin.get<ConfigProvider>().playerConfiguration = it }
        localPlayer.setup(configuration)
    }

    override fun getBuffer(): BufferApi = PlayerBufferApi(this)

    internal fun bufferApiGetLevel(type: BufferType, media: MediaType): BufferLevel =
        koin.get<BufferService>().getLevel(type, media)

    internal fun bufferApiSetTargetLevel(type: BufferType, level: Double) =
        koin.get<BufferService>().setTargetLevel(type, level)

    /** Releases the engine and stops every part; the player can't be used afterwards. */
    override fun destroy() {
        if (isDestroyed) return
        localPlayer.destroy()
        koin.get<TimeService>().let { (it as? com.bitmovin.player.core.ComponentBase)?.stop() }
        koin.close()
        isDestroyed = true
    }

    /** The parts, built in a Koin container of their own. */
    private class PlayerParts(context: Context, configuration: PlayerConfiguration) {
        val koin: Koin = koinApplication {
            modules(
                module {
                    single { context }
                    single { configuration }
                },
                createModuleWithoutImpressionSink()
            )
        }.koin
        val player: PlayerImpl = koin.get()
    }
}
