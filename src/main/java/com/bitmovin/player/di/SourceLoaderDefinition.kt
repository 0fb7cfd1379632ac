/*
 * Supplies Koin with a MediaSourceBuilder whose seven constructor arguments are all resolved from
 * the scope.
 */
package com.bitmovin.player.di

import com.bitmovin.player.cache.MediaSourceBuilder
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [MediaSourceBuilder]
 */
internal object SourceLoaderDefinition : Function2<Scope, DefinitionParameters, MediaSourceBuilder> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MediaSourceBuilder {
        // Each scope.get() takes its type from the constructor parameter at that position, so
        // changing the constructor's parameter types changes what is resolved here.
        return MediaSourceBuilder(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
