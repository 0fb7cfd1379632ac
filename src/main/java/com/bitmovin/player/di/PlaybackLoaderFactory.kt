/*
 * Supplies the scope's AudioService by building a PlaybackLoaderImpl from six resolved
 * dependencies, including the AudioQualityService, and starting it before returning.
 */
package com.bitmovin.player.di

import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.service.audio.AudioService
import com.bitmovin.player.service.audio.PlaybackLoaderImpl
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.quality.audio.AudioQualityService
import com.bitmovin.player.service.time.TimeService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlaybackLoaderFactory : (Scope, DefinitionParameters) -> AudioService {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): AudioService {
        // AudioQualityService and the other arguments are resolved before the constructor runs, so
        // they all exist before this loader is built and started.
        return PlaybackLoaderImpl(
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>(),
            scope.get<TimeService>(),
            scope.get<AudioQualityService>(),
            scope.get<PlayerController>(),
            scope.get<PlayerTrackSelector>()
        ).apply {
            // The loader is started last, after all six dependencies are in place.
            start()
        }
    }
}
