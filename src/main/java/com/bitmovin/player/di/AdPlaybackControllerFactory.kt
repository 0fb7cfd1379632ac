/*
 * Builds an AdPlaybackController for Koin by resolving each of its five constructor arguments from
 * the scope by inferred type, then calls start and returns it as the AdPlaybackService.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.ad.AdPlaybackController
import com.bitmovin.player.service.ad.AdPlaybackService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AdPlaybackControllerFactory: (Scope, DefinitionParameters) -> AdPlaybackService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AdPlaybackService {
        return AdPlaybackController(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        ).also { it.start() }
    }
}
