/*
 * Supplies Koin with a DefaultScheduler, built with no arguments and exposed only through the
 * Scheduler interface.
 */
package com.bitmovin.player.di

import com.bitmovin.player.util.DefaultScheduler
import com.bitmovin.player.util.Scheduler
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [Scheduler]
 */
internal object SchedulerDefinition : Function2<Scope, DefinitionParameters, Scheduler> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Scheduler = DefaultScheduler()
}
