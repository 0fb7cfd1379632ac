/*
 * Returns a new, empty Schedule of HLS ScteTag entries on each invocation, without resolving any
 * dependency or starting anything.
 */
package com.bitmovin.player.di

import com.bitmovin.player.util.Schedule
import com.google.android.exoplayer2.source.hls.playlist.ScteTag
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ScteTagQueueFactory: (Scope, DefinitionParameters) -> Schedule<ScteTag> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Schedule<ScteTag> {
        return Schedule()
    }
}
