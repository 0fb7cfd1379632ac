/*
 * Builds a PlaybackController from four scope-resolved dependencies, starts it, and returns it as
 * the TimeService; SourceObserverFactory later registers the playback service as a listener on the
 * resolved TimeService.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.time.PlaybackController
import com.bitmovin.player.service.time.TimeService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlaybackControllerFactory: (Scope, DefinitionParameters) -> TimeService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TimeService {
        return PlaybackController(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        ).also { it.start() }
    }
}
