package com.bitmovin.player.di

import com.bitmovin.player.service.caption.CaptionService
import com.bitmovin.player.service.caption.DefaultCaptionService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds the DefaultCaptionService from three scoped dependencies and returns it already started as
 * the CaptionService.
 */
internal object MetadataHandlerFactory: (Scope, DefinitionParameters) -> CaptionService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CaptionService {
        return DefaultCaptionService(
            scope.get(),
            scope.get(),
            scope.get()
        ).also { it.start() }
    }
}
