/*
 * Supplies the scope's ViewportController by building a ViewportControllerImpl from the Context,
 * event emitter, config and an OrientationProvider, then starting it.
 */
package com.bitmovin.player.di

import android.content.Context
import com.bitmovin.player.services.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.services.viewport.ViewportController
import com.bitmovin.player.services.viewport.ViewportControllerImpl
import com.bitmovin.player.vr.orientation.OrientationProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ViewportControllerFactory : (Scope, DefinitionParameters) -> ViewportController {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): ViewportController {
        return ViewportControllerImpl(
            scope.get<Context>(),
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>(),
            scope.get<OrientationProvider>()
        ).apply {
            // start() runs inside apply, so the controller comes back already started and no
            // caller has to start it.
            start()
        }
    }
}
