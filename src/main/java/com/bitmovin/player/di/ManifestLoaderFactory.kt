/*
 * Supplies the scope's BufferService by building an ExoBufferController from five resolved
 * dependencies, starting it, and subscribing it to time updates before it is handed out.
 */
package com.bitmovin.player.di

import com.bitmovin.player.playback.BufferLoadControl
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.buffer.BufferService
import com.bitmovin.player.service.buffer.ExoBufferController
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.time.TimeService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ManifestLoaderFactory : (Scope, DefinitionParameters) -> BufferService {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): BufferService {
        return ExoBufferController(
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>(),
            scope.get<TimeService>(),
            scope.get<PlayerController>(),
            scope.get<BufferLoadControl>()
        ).apply {
            start()
            // The TimeService is resolved again here and takes the controller as a listener, after
            // start() has already run.
            scope.get<TimeService>().addListener(this)
        }
    }
}
