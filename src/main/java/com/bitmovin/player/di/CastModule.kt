/*
 * Defines the Koin singletons that wire up cast playback: a cast context, the CastPlayer and its
 * helpers, and remote-qualified implementations of the playback, time, caption, audio, quality and
 * buffer services. Most service definitions call initialize() on the new instance before Koin
 * hands it out, so every consumer gets a ready object. CastPlayer pulls these services in by type
 * and qualifier. createCastEventModule builds on the same definitions, swaps the unqualified
 * messaging service, and adds an event dispatcher.
 */
package com.bitmovin.player.di

import android.os.Handler
import com.bitmovin.player.BufferApiAdapter
import com.bitmovin.player.CastMediaLoader
import com.bitmovin.player.CastPlaybackController
import com.bitmovin.player.CastPlayer
import com.bitmovin.player.CastSessionListener
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.service.audio.AudioService
import com.bitmovin.player.service.audio.CastAdapterImpl
import com.bitmovin.player.service.buffer.BufferService
import com.bitmovin.player.service.buffer.CastBufferController
import com.bitmovin.player.service.caption.CaptionService
import com.bitmovin.player.service.caption.CastQueueManagerImpl
import com.bitmovin.player.service.cast.CastEventDispatcher
import com.bitmovin.player.service.cast.CastEventRelay
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.cast.CastSessionHub
import com.bitmovin.player.events.dispatch.EventDispatcher
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.playback.CastRemoteControllerImpl
import com.bitmovin.player.service.playback.PlaybackService
import com.bitmovin.player.service.quality.audio.AudioQualityService
import com.bitmovin.player.service.quality.audio.CastLoaderImpl
import com.bitmovin.player.service.quality.video.CastStateMachineImpl
import com.bitmovin.player.service.quality.video.VideoQualityService
import com.bitmovin.player.service.time.PlaybackControllerImpl
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.util.CastContextHolder
import com.bitmovin.player.vr.VrApiImpl
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal fun createCastModule(): Module {
    return module {
        // The holder's shared instance produces the context, and this single caches the result for
        // the container.
        single { CastContextHolder.getInstance().getCastContext(get()) }

        single {
            // Each of the 18 get() calls resolves by the constructor parameter type at that
            // position, so reordering CastPlayer's parameters means moving the REMOTE qualifiers
            // to match.
            CastPlayer(get(), get(), get(), get(), get(), get(qualifier = REMOTE), get(qualifier = REMOTE), get(qualifier = REMOTE),
                get(qualifier = REMOTE), get(), get(qualifier = REMOTE), get(qualifier = REMOTE),
                get(qualifier = REMOTE), get(qualifier = REMOTE), get(), get(qualifier = REMOTE), get(), get()
            )
        }

        single {
            CastMediaLoader(get(), get())
        }

        single {
            CastSessionListener(get(), get())
        }

        // Koin passes the background check as a definition parameter; because this is a single,
        // only the lambda given on first resolution is kept.
        single { (isLocalPlayerInBackground: () -> Boolean) -> CastPlaybackController(get(), get(), get(), get(), get(), get(), isLocalPlayerInBackground) }

        single<BufferApi>(qualifier = REMOTE) {
            // Wraps the REMOTE-qualified dependency rather than an unqualified one.
            BufferApiAdapter(get(qualifier = REMOTE))
        }

        single<VrApi>(qualifier = REMOTE) {
            VrApiImpl(get())
        }

        // The named emitter is shared by CastEventRelay and CastEventDispatcher, so both use one
        // dispatcher on the injected Handler.
        single<EventEmitter>(qualifier = named("CastEventEmitter")) {
            EventDispatcher(get<Handler>()).apply { initialize() }
        }

        single<CastMessagingService> {
            CastEventRelay(get(), get(qualifier = named("CastEventEmitter"))).apply { initialize() }
        }

        single<PlaybackService>(qualifier = REMOTE) {
            CastRemoteControllerImpl(get(), get(), get())
                .also {
                    // Resolving the remote TimeService here creates and initializes
                    // PlaybackControllerImpl first, then registers this controller before the
                    // controller's own initialize() runs.
                    get<TimeService>(qualifier = REMOTE).registerRemoteController(it)
                    it.initialize()
                }
        }

        single<TimeService>(qualifier = REMOTE) {
            PlaybackControllerImpl(get(), get()).apply { initialize() }
        }

        single<CaptionService>(qualifier = REMOTE) {
            CastQueueManagerImpl(get()).apply { initialize() }
        }

        single<AudioService>(qualifier = REMOTE) {
            CastAdapterImpl(get()).apply { initialize() }
        }

        single<VideoQualityService>(qualifier = REMOTE) {
            // Takes no injected dependencies.
            CastStateMachineImpl().apply { initialize() }
        }

        single<AudioQualityService>(qualifier = REMOTE) {
            CastLoaderImpl().apply { initialize() }
        }

        single<BufferService>(qualifier = REMOTE) {
            CastBufferController(get()).apply { initialize() }
        }
    }
}

// Cast module with the messaging service replaced by an eagerly created session hub
internal fun createCastEventModule(): Module {
    // Registers more definitions on the module returned by createCastModule. A second unqualified
    // CastMessagingService overrides the earlier CastEventRelay definition (it is marked to).
    return createCastModule().apply {
        // createdAtStart makes Koin build and initialize the hub when the application starts, not
        // on first lookup.
        single<CastMessagingService>(createdAtStart = true, override = true) {
            CastSessionHub(get(), get(), get()).apply { initialize() }
        }

        single {
            // This instance is set up with attach(), not initialize(), and is still created
            // lazily.
            CastEventDispatcher(get(), get(qualifier = named("CastEventEmitter")), get(), get()).apply { attach() }
        }
    }
}
