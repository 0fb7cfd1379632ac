package com.bitmovin.player

import android.content.Context
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.api.RemoteControlAPI
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.di.createModuleWithoutImpressionSink
import com.bitmovin.player.di.createModules
import com.bitmovin.player.di.koinApplication
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.service.buffer.BufferService
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.time.TimeService
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * The player. Its parts are built by the player's Koin module, in a container of its own; calls go
 * to the local player, events to the listeners added here. Create it on the main thread.
 *
 * @param useCast whether the player may play on a cast device: it does once BitmovinCastManager is
 * initialized; while a cast session is connected, calls go to the receiver through CastPlayer
 */
open class BitmovinPlayer(
    context: Context,
    playerConfiguration: PlayerConfiguration,
    val useCast: Boolean
) : PlayerAPI by PlayerParts(context, playerConfiguration, useCast && BitmovinCastManager.isInitialized()).player, RemoteControlAPI {
    constructor(context: Context) : this(context, PlayerConfiguration(), true)

    constructor(context: Context, playerConfiguration: PlayerConfiguration) : this(context, playerConfiguration, true)

    /**
     * Reads the parts that the delegate expression just built on this thread. It must run before
     * the init block removes them, or `get()` returns null and `!!` throws.
     */
    private val koin: Koin = PlayerParts.last.get()!!.koin
    private val localPlayer: PlayerImpl = koin.get()
    private val eventEmitter: EventEmitter = koin.get()
    /** The engine's controller, whose text outputs a BitmovinSubtitleView joins. */
    internal val playerController: PlayerController = koin.get()
    /**
     * This is the same parts object as the one the delegate uses. Its `remote` is set in the init
     * block so that delegated calls can reach the cast player.
     */
    private val parts = PlayerParts.last.get()!!

    /** The player while casting; null when the player doesn't cast. */
    internal var remotePlayer: CastPlayer? = null
    private var castPlaybackController: CastPlaybackController? = null

    /**
     * Both delegates get the cast player, the destroyed state and the casting state as functions.
     * The cast player is created later, in the init block.
     */
    @Suppress("UNCHECKED_CAST")
    private val lowLatencyApi = LowLatencyApiDelegate(localPlayer, RemotePlayerProperty(this) as () -> CastPlayer?, DestroyedProperty(this) as () -> Boolean, ::isCasting)
    @Suppress("UNCHECKED_CAST")
    private val vrApi = VrApiDelegate(localPlayer, RemotePlayerPropertyCopy(this) as () -> CastPlayer?, IsDestroyedProperty(this) as () -> Boolean, ::isCasting)

    var isDestroyed: Boolean = false
        internal set

    /** Whether the app is in the background. */
    var isInBackground: Boolean = false

    /**
     * Property initializers above run before this block. Every read of `PlayerParts.last` has to
     * stay above it.
     */
    init {
        // Cleared so that the thread keeps no reference to these parts and a later player on it
        // can't pick them up.
        PlayerParts.last.remove()
        // This is true only when `useCast` was asked for and the cast manager was already
        // initialized at construction.
        if (parts.cast) {
            BitmovinCastManager.getInstance().updateContext(context)
            // The delegate sends calls here from now on, but only while a cast session is
            // connected.
            remotePlayer = koin.get<CastPlayer>().also { parts.remote = it }
            // Passed as a lambda, so the controller always reads the current `isInBackground`
            // rather than its value at construction.
            castPlaybackController = koin.get { parametersOf({ isInBackground }) }
        }
    }

    /** The local player loads the source (its configuration names it); while casting, the receiver does too. */
    override fun load(sourceItem: SourceItem) {
        // The local player always loads the source. The receiver loads it only while a session is
        // casting.
        localPlayer.load(sourceItem)
        remotePlayer?.takeIf { isCasting }?.load(sourceItem)
    }

    @Deprecated("Use load(SourceItem) instead")
    override fun load(sourceConfiguration: SourceConfiguration) {
        localPlayer.load(sourceConfiguration)
        remotePlayer?.takeIf { isCasting }?.load(sourceConfiguration)
    }

    override fun unload() {
        localPlayer.unload()
        remotePlayer?.takeIf { isCasting }?.unload()
    }

    /**
     * Without a cast player this does nothing. The same holds for `castStop`.
     */
    override fun castVideo() = remotePlayer?.castVideo() ?: Unit

    override fun castStop() = remotePlayer?.castStop() ?: Unit

    /**
     * This is false when the player was built without casting.
     */
    override fun isCastAvailable() = remotePlayer?.isCastAvailable ?: false

    override fun isCasting() = remotePlayer?.isCasting ?: false

    fun addEventListener(listener: EventListener<*>) = eventEmitter.addEventListener(listener)

    fun removeEventListener(listener: EventListener<*>) = eventEmitter.removeEventListener(listener)

    /**
     * A non-null configuration goes to the config provider before the local player is set up. A
     * null one leaves the provider's configuration as it was.
     */
    override fun setup(configuration: PlayerConfiguration?) {
        configuration?.let { koin.get<ConfigProvider>().playerConfiguration = it }
        localPlayer.setup(configuration)
    }

    /**
     * This is a new wrapper on each call, reading through this player.
     */
    override fun getBuffer(): BufferApi = PlayerBufferApi(this)

    override fun getLowLatency(): LowLatencyApi = lowLatencyApi

    override fun getVr(): VrApi = vrApi

    internal fun bufferApiGetLevel(type: BufferType, media: MediaType): BufferLevel =
        koin.get<BufferService>().getLevel(type, media)

    internal fun bufferApiSetTargetLevel(type: BufferType, level: Double) =
        koin.get<BufferService>().setTargetLevel(type, level)

    /** Releases the engine and stops every part; the player can't be used afterwards. */
    override fun destroy() {
        // A second call does nothing.
        if (isDestroyed) return
        // The cast controller is detached before the cast player is destroyed, and both go before
        // the local player.
        castPlaybackController?.detach()
        remotePlayer?.destroy()
        localPlayer.destroy()
        // Only a time service that is a `ComponentBase` is stopped.
        koin.get<TimeService>().let { (it as? com.bitmovin.player.core.ComponentBase)?.stop() }
        // The container is closed last, after every part taken from it has been used.
        koin.close()
        isDestroyed = true
    }

    /**
     * Builds the parts in a Koin container of their own, before the delegate is needed; with [cast],
     * the cast module of the receiver version too. The delegate calls the local player, or the remote
     * one while a cast session is connected.
     */
    private class PlayerParts(context: Context, configuration: PlayerConfiguration, val cast: Boolean) {
        /**
         * A container of its own for each player, so that no two players share its singletons.
         */
        val koin: Koin = koinApplication {
            modules(
                module {
                    single { context }
                    single { configuration }
                },
                createModuleWithoutImpressionSink()
            )
            // The cast module is added only when casting is enabled. It is built for the receiver
            // version the cast manager reports.
            if (cast) modules(createModules().castModule(BitmovinCastManager.getInstance().googleCastReceiverVersion))
        }.koin
        private val local: PlayerImpl = koin.get()
        var remote: PlayerAPI? = null
        /**
         * The target is chosen on each call, so a session that connects later takes calls without
         * rebuilding the proxy.
         */
        val player = Proxy.newProxyInstance(PlayerAPI::class.java.classLoader, arrayOf(PlayerAPI::class.java)) { _, method, args ->
            try {
                // A Java proxy gets null `args` for methods without parameters, hence `orEmpty`.
                method.invoke(remote?.takeIf { BitmovinCastManager.getInstance().isConnected } ?: local, *args.orEmpty())
            } catch (e: InvocationTargetException) {
                // Unwraps the reflection wrapper so that callers see the exception the player
                // threw.
                throw e.cause ?: e
            }
        } as PlayerAPI

        init {
            // Lets the `BitmovinPlayer` constructor find these parts; the delegate expression
            // can't hand them on any other way.
            last.set(this)
        }

        companion object {
            /**
             * Thread-local, so that players built at the same time on other threads don't read
             * each other's parts.
             */
            val last = ThreadLocal<PlayerParts>()
        }
    }
}
