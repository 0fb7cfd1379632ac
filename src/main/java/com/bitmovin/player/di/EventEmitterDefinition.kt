/*
 * Supplies Koin with a BufferLoadControl built with no arguments; invoke takes nothing from the
 * scope, and each call returns a new instance.
 */
package com.bitmovin.player.di

import com.bitmovin.player.playback.BufferLoadControl
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [BufferLoadControl]
 */
internal object EventEmitterDefinition : Function2<Scope, DefinitionParameters, BufferLoadControl> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BufferLoadControl{
        return BufferLoadControl()
    }
}
