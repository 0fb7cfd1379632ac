/*
 * Supplies the scope's OrientationProvider by building an OrientationSensorImpl from the Context,
 * event emitter and config provider.
 */
package com.bitmovin.player.di

import android.content.Context
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.vr.orientation.OrientationProvider
import com.bitmovin.player.vr.orientation.OrientationSensorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OrientationSensorFactory : (Scope, DefinitionParameters) -> OrientationProvider {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): OrientationProvider {
        // Unlike most sibling factories, this one makes no start() call after construction, so the
        // instance comes back exactly as constructed.
        return OrientationSensorImpl(
            scope.get<Context>(),
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>()
        )
    }
}
