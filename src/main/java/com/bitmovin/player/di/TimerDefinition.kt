/*
 * Supplies Koin with a new java.util.Timer; the no-argument constructor starts a non-daemon
 * background thread.
 */
package com.bitmovin.player.di

import java.util.Timer
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [Timer]
 */
internal object TimerDefinition : Function2<Scope, DefinitionParameters, Timer> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Timer = Timer()
}
