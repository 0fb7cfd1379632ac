/*
 * Builds the video quality service for Koin by constructing an AbrTrackSelector from five
 * dependencies resolved from the scope. It then gives the selector the device screen size and
 * starts it, all before returning. The object is itself a function of scope and parameters, so it
 * can serve directly as a definition.
 */
package com.bitmovin.player.di

import android.content.Context
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.quality.video.AbrTrackSelector
import com.bitmovin.player.service.quality.video.VideoQualityService
import com.bitmovin.player.util.device.CastSessionValidator
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AbrTrackSelectorFactory : (Scope, DefinitionParameters) -> VideoQualityService {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): VideoQualityService {
        return AbrTrackSelector(
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>(),
            scope.get<PlayerController>(),
            scope.get<PlayerTrackSelector>(),
            scope.get<ExoTrackSelection.Factory>()
        ).apply {
            // The returned x and y are passed to setScreenSize in that order, and before start(),
            // so the selector already holds the size when started.
            val screenSize = CastSessionValidator.getScreenSize(scope.get<Context>())
            setScreenSize(screenSize.x, screenSize.y)
            start()
        }
    }
}
