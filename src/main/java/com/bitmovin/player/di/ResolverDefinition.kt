/*
 * Supplies Koin with a PlayerBandwidthMeter whose single constructor dependency is resolved from
 * the scope by its parameter type.
 */
package com.bitmovin.player.di

import com.bitmovin.player.bandwidth.PlayerBandwidthMeter
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [PlayerBandwidthMeter]
 */
internal object ResolverDefinition : Function2<Scope, DefinitionParameters, PlayerBandwidthMeter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlayerBandwidthMeter = PlayerBandwidthMeter(scope.get())
}
