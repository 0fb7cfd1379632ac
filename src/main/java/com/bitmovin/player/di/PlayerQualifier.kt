package com.bitmovin.player.di

import org.koin.core.qualifier.Qualifier

/**
 * Qualifier value is the plain name, so each qualifier needs a distinct string.
 */
sealed class PlayerQualifier(override val value: String) : Qualifier {

    object RemoteQualifier : PlayerQualifier("Remote")
}

/** The cast-side (receiver) service of a type. */
internal val REMOTE: Qualifier = PlayerQualifier.RemoteQualifier
