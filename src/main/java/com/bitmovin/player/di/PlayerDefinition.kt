/*
 * Supplies Koin with a new DrmSessionManagerCache built with no arguments, and takes no
 * dependencies from the scope.
 */
package com.bitmovin.player.di

import com.bitmovin.player.DrmSessionManagerCache
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [DrmSessionManagerCache]
 */
internal object PlayerDefinition : Function2<Scope, DefinitionParameters, DrmSessionManagerCache> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DrmSessionManagerCache {
        return DrmSessionManagerCache()
    }
}
