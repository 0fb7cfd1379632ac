/*
 * Opens a private SharedPreferences file under a fixed name and builds a PreferenceStoreImpl from
 * it plus three scope-resolved values, starting the store before returning it as PreferenceStore.
 */
package com.bitmovin.player.di

import android.content.Context
import com.bitmovin.player.service.preference.PreferenceStore
import com.bitmovin.player.service.preference.PreferenceStoreImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PreferenceStoreFactory: (Scope, DefinitionParameters) -> PreferenceStore {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PreferenceStore {
        // MODE_PRIVATE limits the file to this app; changing the name would leave previously
        // stored preferences in the old file, unread.
        val sharedPreferences = scope.get<Context>().getSharedPreferences(
            "026433e40b436a8d1b14695e0579aa1b",
            Context.MODE_PRIVATE
        )
        return PreferenceStoreImpl(
                scope.get(),
                scope.get(),
                sharedPreferences,
                scope.get()
        ).also { it.start() }
    }
}
