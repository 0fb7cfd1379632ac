/*
 * Assembles the PlayerImpl by resolving each service, API facade and media component it needs from
 * the Koin scope, then passing them to its constructor. Every dependency is resolved before
 * PlayerImpl is created, so factories that call start on creation, like several in this package,
 * have already started their services. ScteService is resolved only for that start and is not
 * passed on. The ad service is optional, so PlayerImpl gets null when ad support is missing.
 */
package com.bitmovin.player.di

import android.content.Context
import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.PlayerImpl
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.bandwidth.PlayerBandwidthMeter
import com.bitmovin.player.cache.MediaSourceBuilder
import com.bitmovin.player.service.advertising.AdService
import com.bitmovin.player.service.advertising.AdSupport
import com.bitmovin.player.service.audio.AudioService
import com.bitmovin.player.service.buffer.BufferService
import com.bitmovin.player.service.caption.CaptionService
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.bitmovin.player.service.drm.DrmService
import com.bitmovin.player.service.metadata.ScteService
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.playback.PlaybackService
import com.bitmovin.player.service.quality.audio.AudioQualityService
import com.bitmovin.player.service.quality.video.VideoQualityService
import com.bitmovin.player.service.thumbnail.ThumbnailService
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.service.vr.VrService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlayerFactory : (Scope, DefinitionParameters) -> PlayerImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlayerImpl {
        val context = scope.get<Context>()
        val eventEmitter = scope.get<EventEmitter>()
        val configProvider = scope.get<ConfigProvider>()
        val deficiencyService = scope.get<DeficiencyService>()
        // TimeService is resolved before PlaybackService; SourceObserverFactory, which builds a
        // PlaybackService, also resolves TimeService to add the new service as its listener.
        val timeService = scope.get<TimeService>()
        val playbackService = scope.get<PlaybackService>()
        val bufferService = scope.get<BufferService>()
        val captionService = scope.get<CaptionService>()
        // Resolving the ScteService starts the relay of timed metadata (ID3, EMSG, HLS SCTE-35).
        scope.get<ScteService>()
        val thumbnailService = scope.get<ThumbnailService>()
        val audioService = scope.get<AudioService>()
        val videoQualityService = scope.get<VideoQualityService>()
        val audioQualityService = scope.get<AudioQualityService>()
        val vrService = scope.get<VrService>()
        // The ad service is only resolved when ad support is available
        val adService = if(AdSupport.isAvailable()) scope.get<AdService>() else null
        // The facade factories in this package wrap BufferService, TimeService and VrService, each
        // already resolved above, so the facades and PlayerImpl see the services the scope
        // returned there.
        val bufferApi = scope.get<BufferApi>()
        val lowLatencyApi = scope.get<LowLatencyApi>()
        val vrApi = scope.get<VrApi>()
        val trackSelector = scope.get<PlayerTrackSelector>()
        val bandwidthMeter = scope.get<PlayerBandwidthMeter>()
        val mediaSourceBuilder = scope.get<MediaSourceBuilder>()
        val drmSessionManagerCache = scope.get<DrmSessionManagerCache>()
        val playerController = scope.get<PlayerController>()
        // DrmService is resolved last here but is passed right after adService, so the resolution
        // order does not match PlayerImpl's parameter order.
        val drmService = scope.get<DrmService>()
        // Arguments are positional and must match PlayerImpl's constructor; swapping two services
        // of compatible types would compile but wire the wrong objects.
        return PlayerImpl(
                context,
                eventEmitter,
                configProvider,
                deficiencyService,
                timeService,
                playbackService,
                bufferService,
                captionService,
                thumbnailService,
                audioService,
                videoQualityService,
                audioQualityService,
                vrService,
                adService,
                drmService,
                bufferApi,
                lowLatencyApi,
                vrApi,
                trackSelector,
                bandwidthMeter,
                mediaSourceBuilder,
                drmSessionManagerCache,
                playerController)
    }
}
