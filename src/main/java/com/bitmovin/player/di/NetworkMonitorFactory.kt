/*
 * Supplies the scope's ThumbnailService by building a NetworkMonitorImpl from the Android Context,
 * the event emitter and the DeficiencyService. It then starts the monitor inside apply, so the
 * returned object is already running.
 */
package com.bitmovin.player.di

import android.content.Context
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.thumbnail.NetworkMonitorImpl
import com.bitmovin.player.service.thumbnail.ThumbnailService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NetworkMonitorFactory : (Scope, DefinitionParameters) -> ThumbnailService {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): ThumbnailService {
        return NetworkMonitorImpl(
            scope.get<Context>(),
            scope.get<EventEmitter>(),
            scope.get<DeficiencyService>()
        ).apply {
            // start() runs once on each invocation of this factory.
            start()
        }
    }
}
