/*
 * Supplies the scope's AudioQualityService by building a TrackSelectionImpl and starting it before
 * returning. It takes the same five dependency types as the video AbrTrackSelector factory,
 * including an ExoTrackSelection.Factory, but has no screen-size step.
 */
package com.bitmovin.player.di

import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.quality.audio.AudioQualityService
import com.bitmovin.player.service.quality.audio.TrackSelectionImpl
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TrackSelectionFactory : (Scope, DefinitionParameters) -> AudioQualityService {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): AudioQualityService {
        // The ExoTrackSelection.Factory comes from the scope, so the track-selection policy is set
        // wherever that binding is defined.
        return TrackSelectionImpl(
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>(),
            scope.get<PlayerController>(),
            scope.get<PlayerTrackSelector>(),
            scope.get<ExoTrackSelection.Factory>()
        ).apply {
            start()
        }
    }
}
