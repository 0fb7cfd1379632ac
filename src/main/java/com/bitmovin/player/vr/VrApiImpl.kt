/*
 * Exposes the public VR API by forwarding each property and call to the VR service, keeping no
 * state of its own. The boolean properties for gyroscope and touch control map onto separate
 * enable and disable calls, so the service decides how providers are attached.
 */
package com.bitmovin.player.vr

import com.bitmovin.player.api.VrApi
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.service.vr.VrService
import com.bitmovin.player.vr.orientation.OrientationProvider

/** The VR API over the VR service. */
internal class VrApiImpl(private val vrService: VrService) : VrApi {
    /**
     * With DefaultVrService, assigning here also pushes the new view to the renderer.
     */
    override var viewingDirection
        get() = vrService.viewingDirection
        set(value) = vrService.setViewingDirection(value)
    override var isStereo
        get() = vrService.isStereo
        set(value) = vrService.setStereo(value)
    /**
     * Assigning true while already enabled calls enableGyroscope again; with DefaultVrService that
     * re-attaches the same listener.
     */
    override var isGyroscopeEnabled
        get() = vrService.isGyroscopeEnabled
        set(value) = if (value) vrService.enableGyroscope() else vrService.disableGyroscope()
    override var isTouchControlEnabled
        get() = vrService.isTouchControlEnabled
        set(value) = if (value) vrService.enableTouchControl() else vrService.disableTouchControl()
    override var gyroscopicOrientationProvider: OrientationProvider?
        get() = vrService.gyroscopicOrientationProvider
        set(value) = vrService.setGyroscopicOrientationProvider(value)
    override var touchOrientationProvider: OrientationProvider?
        get() = vrService.touchOrientationProvider
        set(value) = vrService.setTouchOrientationProvider(value)
    override var viewingDirectionChangeThreshold
        get() = vrService.viewingDirectionChangeThreshold
        set(value) = vrService.setViewingDirectionChangeThreshold(value)
    override var viewingDirectionChangeEventInterval
        get() = vrService.viewingDirectionChangeEventInterval
        set(value) = vrService.setViewingDirectionChangeEventInterval(value)

    override fun moveViewingDirection(direction: Vector3) = vrService.moveViewingDirection(direction)

    override fun setVrRenderer(renderer: VrRenderer?) = vrService.setVrRenderer(renderer)
}
