/*
 * Chooses the module a Koin application receives: the full core module, the core module without
 * its impression sink, or a cast module.
 */
package com.bitmovin.player.di

import com.bitmovin.player.cast.GoogleCastReceiverVersion
import org.koin.core.module.Module

internal class ModuleProvider {
    fun coreModule(): Module {
        return createModule()
    }

    fun playerModule(): Module {
        return createModuleWithoutImpressionSink()
    }

    fun castModule(
        googleCastReceiverVersion: GoogleCastReceiverVersion
    ): Module {
        // Only V3 maps to createCastEventModule; every other receiver version falls back to
        // createCastModule.
        return when (googleCastReceiverVersion) {
            GoogleCastReceiverVersion.V3 -> createCastEventModule()
            else -> createCastModule()
        }
    }
}
