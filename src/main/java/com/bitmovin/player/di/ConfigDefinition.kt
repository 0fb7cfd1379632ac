/*
 * Builds a DefaultConfigProvider from two dependencies resolved from the scope, exposes it as
 * ConfigProvider, and initializes it before returning it.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.config.DefaultConfigProvider
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [ConfigProvider]
 */
internal object ConfigDefinition : Function2<Scope, DefinitionParameters, ConfigProvider> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConfigProvider = DefaultConfigProvider(
        scope.get(),
        scope.get()
    ).also {
        // initialize runs inside also, before the value leaves invoke, so whoever receives the
        // provider gets it already initialized.
        it.initialize()
    }
}
