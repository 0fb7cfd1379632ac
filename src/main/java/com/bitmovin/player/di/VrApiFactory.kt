/*
 * Creates the public VrApi as a VrApiImpl over the VrService resolved from the Koin scope; unlike
 * the service factories here, nothing is started.
 */
package com.bitmovin.player.di

import com.bitmovin.player.api.VrApi
import com.bitmovin.player.service.vr.VrService
import com.bitmovin.player.vr.VrApiImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object VrApiFactory: (Scope, DefinitionParameters) -> VrApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VrApi {
        return VrApiImpl(scope.get<VrService>())
    }
}
