/*
 * Creates an EventDispatcher from one dependency resolved from the scope, exposes it as
 * EventEmitter, and initializes it before returning it.
 */
package com.bitmovin.player.di

import com.bitmovin.player.events.dispatch.EventDispatcher
import com.bitmovin.player.events.dispatch.EventEmitter
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [EventEmitter]
 */
internal object DispatcherDefinition : Function2<Scope, DefinitionParameters, EventEmitter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EventEmitter = EventDispatcher(
        scope.get()
    ).also {
        // Calling initialize inside also keeps the initialized dispatcher as the returned value.
        it.initialize()
    }
}
