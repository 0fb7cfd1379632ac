/*
 * Supplies the main-thread Looper by resolving the Android Context from the Koin scope and reading
 * its mainLooper, which is the same for any Context.
 */
package com.bitmovin.player.di

import android.content.Context
import android.os.Looper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainLooperFactory : (Scope, DefinitionParameters) -> Looper {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Looper {
        val context = scope.get<Context>()
        return context.mainLooper
    }
}
