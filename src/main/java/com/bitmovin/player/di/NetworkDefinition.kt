/*
 * Builds a DefaultNetworkClient from two scope-resolved dependencies, exposes it as
 * DeficiencyService, and initializes it before returning it.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.network.DefaultNetworkClient
import com.bitmovin.player.service.deficiency.DeficiencyService
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [DeficiencyService]
 */
internal object NetworkDefinition : Function2<Scope, DefinitionParameters, DeficiencyService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DeficiencyService = DefaultNetworkClient(
        scope.get(),
        scope.get()
    ).also {
        // This also block returns the same client after initialize, so any exception from
        // initialize aborts the definition.
        it.initialize()
    }
}
