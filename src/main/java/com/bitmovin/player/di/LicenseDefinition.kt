/*
 * Supplies Koin with a DrmLicenseHandler, built as a SynchronizedClock that takes one dependency
 * resolved from the scope.
 */
package com.bitmovin.player.di

import com.bitmovin.player.dash.SynchronizedClock
import com.bitmovin.player.playback.cache.dash.source.DrmLicenseHandler
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [DrmLicenseHandler]
 */
internal object LicenseDefinition : Function2<Scope, DefinitionParameters, DrmLicenseHandler> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DrmLicenseHandler {
        // The declared return type compiles only because SynchronizedClock is a DrmLicenseHandler,
        // so callers see only that interface.
        return SynchronizedClock(
            scope.get()
        )
    }
}
