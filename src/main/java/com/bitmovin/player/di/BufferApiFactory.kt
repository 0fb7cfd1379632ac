/*
 * Resolves the BufferService from the Koin scope and wraps it in a BufferApiAdapter, so BufferApi
 * calls go through that service; the adapter is never started.
 */
package com.bitmovin.player.di

import com.bitmovin.player.BufferApiAdapter
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.service.buffer.BufferService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BufferApiFactory: (Scope, DefinitionParameters) -> BufferApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BufferApi {
        val bufferService = scope.get<BufferService>()
        return BufferApiAdapter(bufferService)
    }
}
