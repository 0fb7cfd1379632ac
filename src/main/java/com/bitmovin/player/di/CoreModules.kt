/*
 * Builds the player's Koin dependency module, registering each component as a singleton built from
 * the resolving scope and the caller's injection parameters. It also offers a variant that removes
 * the impression sink definition from a freshly built copy, and that variant throws when no such
 * definition is present.
 */
@file:JvmName("CoreModules")

package com.bitmovin.player.di

import com.bitmovin.player.service.advertising.AdService
import com.bitmovin.player.service.impression.ImpressionSink
import com.bitmovin.player.service.vr.DefaultVrService
import com.bitmovin.player.service.vr.VrService
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Creates and returns the core module required to run the player.
 *
 * @return the core module.
 */
fun createModule(): Module {
    // Each single entry is created on first resolution and then shared; its lambda gets the Koin
    // scope as this and the injection parameters as it, which the definition classes take to
    // resolve their own dependencies.
    return module {
        single { TrackSelectionFactoryDefinition(this, it) }
        single { DefaultTrackSelectionDefinition(this, it) }
        single { PlayerDefinition(this, it) }
        single { ResolverDefinition(this, it) }
        single { ApiDefinition(this, it) }
        single { LicenseDefinition(this, it) }
        single { EventEmitterDefinition(this, it) }
        single { SourceLoaderDefinition(this, it) }
        single { AnalyticsDefinition(this, it) }
        single { ManagerDefinition(this, it) }
        single { TimerDefinition(this, it) }
        single { ImpressionTrackerDefinition(this, it) }
        single { DispatcherDefinition(this, it) }
        single { ConfigDefinition(this, it) }
        single { NetworkDefinition(this, it) }
        single { MainLooperFactory(this, it) }
        single { HandlerFactory(this, it) }
        single { PlaybackControllerFactory(this, it) }
        single { SourceObserverFactory(this, it) }
        single { ManifestLoaderFactory(this, it) }
        single { MetadataHandlerFactory(this, it) }
        single { ScteTagQueueFactory(this, it) }
        single { EventDispatcherFactory(this, it) }
        single { NetworkMonitorFactory(this, it) }
        single { PlaybackLoaderFactory(this, it) }
        single { TrackSelectionFactory(this, it) }
        single { AbrTrackSelectorFactory(this, it) }
        single { OrientationSensorFactory(this, it) }
        // Registered under the VrService type, so resolving VrService yields DefaultVrService,
        // whose one constructor argument comes from get().
        single<VrService> { DefaultVrService(get()) }
        single { BufferApiFactory(this, it) }
        single { LowLatencyApiFactory(this, it) }
        single { VrApiFactory(this, it) }
        // Bound to the AdService type, so this factory is found by asking for AdService rather
        // than for its own class.
        single<AdService> { AdPlaybackControllerFactory(this, it) }
        single { PlayerFactory(this, it) }
    }
}

/**
 * Creates and returns the core module without the definition of the [ImpressionSink].
 *
 * @return the core module.
 * @throws NoSuchElementException if the module holds no [ImpressionSink] definition.
 */
fun createModuleWithoutImpressionSink(): Module {
    // A new module is built on each call, so removing a definition here never changes modules
    // returned by other createModule calls.
    val coreModule = createModule()

    // first throws NoSuchElementException when nothing matches, and if several definitions match,
    // only the first is removed.
    coreModule.rootScope.definitions.first { definition ->
        definition.hasType(ImpressionSink::class)
    }.run {
        coreModule.rootScope.remove(this)
    }

    return coreModule
}
