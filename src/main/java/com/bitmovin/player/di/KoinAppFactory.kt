/*
 * Wraps Koin application and module construction in internal functions that callers use to create
 * them.
 */
package com.bitmovin.player.di

import org.koin.core.KoinApplication
import org.koin.dsl.KoinAppDeclaration

internal fun createModules(): ModuleProvider = ModuleProvider()

internal fun koinApplication(koinAppDeclaration: KoinAppDeclaration): KoinApplication {
    return org.koin.dsl.koinApplication(koinAppDeclaration)
}
