/*
 * Builds an HlsScteRelay from five values resolved from the Koin scope by inferred type, starts
 * it, and returns it as ScteService; PlayerFactory resolves this type only to trigger that start.
 */
package com.bitmovin.player.di

import com.bitmovin.player.metadata.hls.HlsScteRelay
import com.bitmovin.player.service.metadata.ScteService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EventDispatcherFactory: (Scope, DefinitionParameters) -> ScteService  {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ScteService {
        return HlsScteRelay(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        ).also { it.start() }
    }
}
