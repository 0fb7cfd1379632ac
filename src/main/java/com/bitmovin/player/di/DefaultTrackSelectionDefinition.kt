package com.bitmovin.player.di

import com.bitmovin.player.abr.PlayerTrackSelector
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [PlayerTrackSelector]
 */
internal object DefaultTrackSelectionDefinition : Function2<Scope, DefinitionParameters, PlayerTrackSelector>{

    /**
     * The constructor arguments (context, adaptive selection factory) are resolved from the scope by
     * their parameter types.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlayerTrackSelector = PlayerTrackSelector(scope.get(), scope.get())
}
