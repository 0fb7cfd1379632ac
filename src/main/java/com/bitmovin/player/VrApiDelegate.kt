/*
 * Implements VrApi over the local and cast players. Reads go to the active VR API: none once
 * destroyed, the remote one while casting, and the local one otherwise. Writes use one of two
 * helpers. Viewing direction, its movement and stereo mode go through applyToActive. Gyroscope,
 * touch control, orientation providers, change threshold, event interval and renderer go through
 * applyToRemoteAndLocal. Both helpers do nothing after destruction and update the local player
 * last.
 */
package com.bitmovin.player

import com.bitmovin.player.api.VrApi
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

internal class VrApiDelegate(
    private val localPlayer: PlayerImpl,
    private val getRemotePlayer: () -> CastPlayer?,
    private val isDestroyed: () -> Boolean,
    private val isCasting: () -> Boolean,
) : VrApi {

    /**
     * Returns null when destroyed, or when casting without a remote player.
     */
    private fun getActiveVrApi(): VrApi? = when {
        isDestroyed() -> null
        isCasting() -> getRemotePlayer()?.vr
        else -> localPlayer.vr
    }

    /**
     * Applies the change to the remote VR API whenever a remote player exists, even when not
     * casting, and then to the local one.
     */
    private fun applyToRemoteAndLocal(function: VrApi.() -> Unit) {
        if (isDestroyed()) return
        getRemotePlayer()?.vr?.let(function)
        localPlayer.vr.function()
    }

    // The remote player only gets the change while casting; the local player always gets it.
    private fun applyToActive(function: VrApi.() -> Unit) {
        if (isDestroyed()) return

        // isCasting is checked only when a remote VR API is present.
        getRemotePlayer()?.vr?.takeIf { isCasting() }?.let(function)
        localPlayer.vr.function()
    }

    override var viewingDirection: ViewingDirection?
        get() = getActiveVrApi()?.viewingDirection
        set(value) = applyToActive { viewingDirection = value }

    override fun moveViewingDirection(direction: Vector3) = applyToActive { moveViewingDirection(direction) }

    /**
     * Boolean reads default to false when there is no active VR API.
     */
    override var isStereo: Boolean
        get() = getActiveVrApi()?.isStereo ?: false
        set(value) = applyToActive { isStereo = value }

    override var isGyroscopeEnabled: Boolean
        get() = getActiveVrApi()?.isGyroscopeEnabled ?: false
        set(value) = applyToRemoteAndLocal { isGyroscopeEnabled = value }

    override var isTouchControlEnabled: Boolean
        get() = getActiveVrApi()?.isTouchControlEnabled ?: false
        set(value) = applyToRemoteAndLocal { isTouchControlEnabled = value }

    override var gyroscopicOrientationProvider: OrientationProvider?
        get() = getActiveVrApi()?.gyroscopicOrientationProvider
        set(value) = applyToRemoteAndLocal { gyroscopicOrientationProvider = value }

    override var touchOrientationProvider: OrientationProvider?
        get() = getActiveVrApi()?.touchOrientationProvider
        set(value) = applyToRemoteAndLocal { touchOrientationProvider = value }

    /**
     * Negative infinity is returned when there is no active VR API.
     */
    override var viewingDirectionChangeThreshold: Double
        get() = getActiveVrApi()?.viewingDirectionChangeThreshold ?: Double.NEGATIVE_INFINITY
        set(value) = applyToRemoteAndLocal { viewingDirectionChangeThreshold = value }

    override var viewingDirectionChangeEventInterval: Double
        get() = getActiveVrApi()?.viewingDirectionChangeEventInterval ?: Double.NEGATIVE_INFINITY
        set(value) = applyToRemoteAndLocal { viewingDirectionChangeEventInterval = value }

    /**
     * The same renderer reference is passed to both players.
     */
    override fun setVrRenderer(renderer: VrRenderer?) = applyToRemoteAndLocal { setVrRenderer(renderer) }
}
