/*
 * Builds a DefaultProvider from values read off a scope-resolved ConfigProvider rather than
 * injecting the config itself.
 */
package com.bitmovin.player.di

import com.bitmovin.player.services.config.ConfigProvider
import com.bitmovin.player.services.provider.DefaultProvider
import com.bitmovin.player.util.TimeUtils
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [DefaultProvider]
 */
internal object ProviderDefinition : Function2<Scope, DefinitionParameters, DefaultProvider> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DefaultProvider {
        // The explicit type tells scope.get() which definition to resolve; if no ConfigProvider is
        // registered, resolution fails here.
        val configProvider: ConfigProvider = scope.get()

        // providerUrl is passed through TimeUtils.toMillis to form the first argument, and
        // safeLiveEdge is passed unchanged as the second.
        return DefaultProvider(TimeUtils.toMillis(configProvider.providerUrl), configProvider.safeLiveEdge)
    }
}
