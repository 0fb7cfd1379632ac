package com.bitmovin.player.di

import com.bitmovin.player.services.impression.ImpressionTracker
import java.net.URL
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [ImpressionTracker]
 */
internal object ImpressionTrackerDefinition : Function2<Scope, DefinitionParameters, ImpressionTracker> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ImpressionTracker {
        // The URL is fixed here; the constructor throws MalformedURLException if the string is not
        // a valid URL.
        return ImpressionTracker(URL("https://licensing.vendor.example/impression"))
    }
}
