/*
 * Builds a DefaultManager from one scope-resolved dependency, initializes it, and returns it as
 * DrmService.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.drm.DefaultManager
import com.bitmovin.player.service.drm.DrmService
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [DrmService]
 */
internal object ManagerDefinition : Function2<Scope, DefinitionParameters, DrmService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DrmService {
        val manager = DefaultManager(
            scope.get()
        )
        // initialize is called before the return, so the DrmService handed out by Koin is always
        // one whose initialize call has finished.
        manager.initialize()

        return manager
    }
}
