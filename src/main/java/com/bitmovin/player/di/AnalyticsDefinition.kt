/*
 * Gives Koin a factory for AnalyticsCollector; each call of invoke builds a new collector with no
 * arguments and takes nothing from the scope.
 */
package com.bitmovin.player.di

import com.bitmovin.player.core.time.AnalyticsCollector
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [AnalyticsCollector]
 */
internal object AnalyticsDefinition : Function2<Scope, DefinitionParameters, AnalyticsCollector> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AnalyticsCollector = AnalyticsCollector()
}
