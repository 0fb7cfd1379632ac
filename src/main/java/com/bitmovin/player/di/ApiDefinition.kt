/*
 * Gives Koin a factory for PlayerController, whose five constructor arguments are all resolved
 * from the scope passed to invoke.
 */
package com.bitmovin.player.di

import com.bitmovin.player.playback.PlayerController
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [PlayerController]
 */
internal object ApiDefinition : Function2<Scope, DefinitionParameters, PlayerController> {
    /**
     * Each scope.get() infers its type from the matching constructor parameter, so every one of
     * those types must be registered in the scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = PlayerController(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
