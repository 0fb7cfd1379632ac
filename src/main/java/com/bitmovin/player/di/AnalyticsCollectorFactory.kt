/*
 * Builds the analytics collector for Koin: an AnalyticsCollectorImpl wired to the scope's
 * EventEmitter and ConfigProvider, and started inside apply so callers receive an already running
 * instance.
 */
package com.bitmovin.player.di

import com.bitmovin.player.services.analytics.AnalyticsCollector
import com.bitmovin.player.services.analytics.AnalyticsCollectorImpl
import com.bitmovin.player.services.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AnalyticsCollectorFactory : (Scope, DefinitionParameters) -> AnalyticsCollector {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): AnalyticsCollector {
        return AnalyticsCollectorImpl(
            scope.get<EventEmitter>(),
            scope.get<ConfigProvider>()
        ).apply {
            // Because start() is called here, no caller needs to start the collector.
            start()
        }
    }
}
