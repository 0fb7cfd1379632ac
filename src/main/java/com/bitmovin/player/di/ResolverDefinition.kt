package com.bitmovin.player.di

import com.bitmovin.player.bandwidth.BandwidthMeter2
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [BandwidthMeter2]
 */
internal object ResolverDefinition : Function2<Scope, DefinitionParameters, BandwidthMeter2> {
    /**
     * No dependencies; one shared meter per container because of the single registration.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BandwidthMeter2 = BandwidthMeter2(scope.get())
}
