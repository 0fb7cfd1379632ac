/*
 * Supplies Koin with an ImpressionSink, implemented as an ImpressionTracker aimed at a fixed
 * endpoint URL, and resolves nothing from the scope.
 */
package com.bitmovin.player.di

import com.bitmovin.player.service.impression.ImpressionSink
import com.bitmovin.player.service.impression.ImpressionTracker
import java.net.URL
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of [ImpressionTracker]
 */
internal object ImpressionTrackerDefinition : Function2<Scope, DefinitionParameters, ImpressionSink> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ImpressionSink {
        // java.net.URL's constructor throws MalformedURLException for a malformed string, and that
        // exception would propagate out of invoke.
        return ImpressionTracker(URL("https://licensing.vendor.example/impression"))
    }
}
