package com.bitmovin.player.di

import android.os.Handler
import android.os.Looper
import com.bitmovin.player.IPlayer
import com.bitmovin.player.SourceLoader
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.core.ads.AdPlaybackController
import com.bitmovin.player.core.ads.ImpressionProvider
import com.bitmovin.player.core.analytics.AnalyticsCollector
import com.bitmovin.player.core.config.ConfigService
import com.bitmovin.player.core.connectivity.NetworkMonitor
import com.bitmovin.player.core.dispatch.Dispatcher
import com.bitmovin.player.core.event.EventDispatcher
import com.bitmovin.player.core.loader.PlaybackLoader
import com.bitmovin.player.core.manifest.ManifestLoader
import com.bitmovin.player.core.metadata.MetadataHandler
import com.bitmovin.player.core.network.NetworkService
import com.bitmovin.player.core.playback.PlaybackAnalytics
import com.bitmovin.player.core.playback.PlaybackController
import com.bitmovin.player.core.source.SourceObserver
import com.bitmovin.player.core.tracking.ImpressionTracker
import com.bitmovin.player.core.tracking.PreferenceStore
import com.bitmovin.player.core.trackselection.abr.AbrTrackSelector
import com.bitmovin.player.core.trackselection.provider.TrackSelectionProvider
import com.bitmovin.player.core.ui.UiController
import com.bitmovin.player.core.view.ViewManager
import com.bitmovin.player.core.viewport.ViewportController
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.media.PlayerApi
import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.media.drm.session.license.LicenseHandler
import com.bitmovin.player.media.resolver.SourceResolver
import com.bitmovin.player.media.trackselection.TrackSelectionService
import com.bitmovin.player.util.Scheduler
import com.bitmovin.player.util.ScteTagQueue
import com.bitmovin.player.vr.orientation.OrientationSensor
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelection
import java.util.Timer
import org.koin.dsl.ModuleDeclaration

// Registers the player's core components; most are singletons, a few are created per request
internal val coreModuleDeclaration: ModuleDeclaration = {
    single<Looper> { Looper.getMainLooper() }
    single<Handler> { Handler(get<Looper>()) }
    single<Dispatcher> { Dispatcher() }
    single<ConfigService> { ConfigService() }
    single<NetworkService> { NetworkService() }
    single<IPlayer> { IPlayer() }
    single<BufferApi> { get<IPlayer>() as BufferApi }
    single<LowLatencyApi> { get<IPlayer>() as LowLatencyApi }
    single<VrApi> { get<IPlayer>() as VrApi }
    single<TrackSelection.Factory> { AdaptiveTrackSelection.Factory() }
    single<TrackSelectionService> { TrackSelectionService() }
    single<EventEmitter> { EventEmitter() }
    single<SourceResolver> { SourceResolver() }
    single<PlayerApi> { PlayerApi() }
    factory<LicenseHandler> { LicenseHandler() }
    single<SourceLoader> { SourceLoader() }
    single<DrmSessionManagerCache> { DrmSessionManagerCache() }
    single<PlaybackAnalytics> { PlaybackAnalytics() }
    single<PlaybackController> { PlaybackController() }
    single<AdPlaybackController> { AdPlaybackController() }
    single<PreferenceStore> { PreferenceStore() }
    single<SourceObserver> { SourceObserver() }
    factory<ScteTagQueue> { ScteTagQueue() }
    single<EventDispatcher> { EventDispatcher() }
    single<MetadataHandler> { MetadataHandler() }
    single<AbrTrackSelector> { AbrTrackSelector() }
    single<PlaybackLoader> { PlaybackLoader() }
    single<TrackSelectionProvider> { TrackSelectionProvider() }
    single<ManifestLoader> { ManifestLoader() }
    single<NetworkMonitor> { NetworkMonitor() }
    single<AnalyticsCollector> { AnalyticsCollector() }
    single<OrientationSensor> { OrientationSensor() }
    single<ViewportController> { ViewportController() }
    single<UiController> { UiController() }
    single<ViewManager> { ViewManager() }
    single<Scheduler> { Scheduler() }
    factory<Timer> { Timer() }
    factory<ImpressionTracker> { ImpressionTracker() }
    factory<ImpressionProvider> { ImpressionProvider() }
}
