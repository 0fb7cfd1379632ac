/*
 * Declares the 360-degree controls that BitmovinPlayer.getVr returns; there it is a VrApiDelegate
 * built from the local player, the cast player and the destroyed and casting checks, so each
 * property and call goes through that delegate.
 */
package com.bitmovin.player.api

import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/** Controls 360-degree playback: the viewing direction and what moves it. */
interface VrApi {
    var viewingDirection: ViewingDirection?
    var isStereo: Boolean
    var isGyroscopeEnabled: Boolean
    var isTouchControlEnabled: Boolean
    /**
     * Both orientation providers are nullable, so either can be cleared by setting null.
     */
    var gyroscopicOrientationProvider: OrientationProvider?
    var touchOrientationProvider: OrientationProvider?
    var viewingDirectionChangeThreshold: Double
    var viewingDirectionChangeEventInterval: Double

    fun moveViewingDirection(direction: Vector3)

    fun setVrRenderer(renderer: VrRenderer?)
}
