package com.bitmovin.player.di

import com.bitmovin.player.abr.PlayerTrackSelector as DefaultTrackSelection
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [DefaultTrackSelection]
 */
internal object DefaultTrackSelectionDefinition : Function2<Scope, DefinitionParameters, DefaultTrackSelection>{

    /**
     * The constructor arguments (context, adaptive selection factory) are resolved from the scope by
     * their parameter types.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DefaultTrackSelection = DefaultTrackSelection(scope.get(), scope.get())
}
