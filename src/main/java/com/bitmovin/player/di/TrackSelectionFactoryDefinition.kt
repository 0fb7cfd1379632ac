/*
 * Supplies Koin with HookedAdaptiveTrackSelection.Factory as ExoPlayer's
 * ExoTrackSelection.Factory, built without any dependencies from the scope.
 */
package com.bitmovin.player.di

import com.bitmovin.player.abr.HookedAdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [ExoTrackSelection.Factory]
 */
internal object TrackSelectionFactoryDefinition : Function2<Scope, DefinitionParameters, ExoTrackSelection.Factory> {
    /**
     * The concrete factory is hidden behind the library interface, so any consumer resolving
     * ExoTrackSelection.Factory receives it.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ExoTrackSelection.Factory = HookedAdaptiveTrackSelection.Factory()
}
