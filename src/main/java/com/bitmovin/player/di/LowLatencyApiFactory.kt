/*
 * Resolves the TimeService from the Koin scope and wraps it in a LowLatencyApiAdapter, so
 * low-latency calls are served by whichever TimeService the scope provides; nothing is started.
 */
package com.bitmovin.player.di

import com.bitmovin.player.LowLatencyApiAdapter
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.service.time.TimeService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LowLatencyApiFactory: (Scope, DefinitionParameters) -> LowLatencyApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LowLatencyApi {
        val timeService = scope.get<TimeService>()
        return LowLatencyApiAdapter(timeService)
    }
}
