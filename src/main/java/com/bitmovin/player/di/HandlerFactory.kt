/*
 * Supplies Koin with an Android Handler bound to the Looper the scope provides, so work posted to
 * it runs on that Looper's thread.
 */
package com.bitmovin.player.di

import android.os.Handler
import android.os.Looper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HandlerFactory : (Scope, DefinitionParameters) -> Handler {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Handler {
        return Handler(
            scope.get<Looper>()
        )
    }
}
