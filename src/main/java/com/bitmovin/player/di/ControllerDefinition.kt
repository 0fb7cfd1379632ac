/*
 * Builds a DefaultPlaybackController from five scope-resolved dependencies and exposes it as the
 * PlaybackController interface.
 */
package com.bitmovin.player.di

import com.bitmovin.player.advertising.DefaultPlaybackController
import com.bitmovin.player.services.advertising.PlaybackController
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [PlaybackController]
 */
internal object ControllerDefinition : Function2<Scope, DefinitionParameters, PlaybackController> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlaybackController = DefaultPlaybackController(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    ).also {
        // Initialization happens here, before the controller is returned, so Koin never hands out
        // one that has not been initialized; a failure here propagates out of invoke.
        it.initialize()
    }
}
