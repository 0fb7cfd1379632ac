/*
 * Builds a DefaultPlaybackService from five scope-resolved dependencies and returns it as
 * PlaybackService after registering it with the TimeService and starting it.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.playback.DefaultPlaybackService
import com.bitmovin.player.service.playback.PlaybackService
import com.bitmovin.player.service.time.TimeService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SourceObserverFactory: (Scope, DefinitionParameters) -> PlaybackService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlaybackService {
        return DefaultPlaybackService(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        ).also {
            // Adding the listener before start means the service is already registered when it
            // starts; if TimeService is not yet built, Koin builds it here.
            scope.get<TimeService>().addListener(it)
            it.start()
        }
    }
}
