package com.bitmovin.player.service.vr

import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/** The 360-degree state: the viewing direction and what may move it, handed to the renderer. */
internal class DefaultVrService : VrService {
    private var viewingDirection: ViewingDirection? = null
    private var stereo = false
    private var gyroscopeEnabled = false
    private var touchControlEnabled = false
    private var gyroscopicOrientationProvider: OrientationProvider? = null
    private var touchOrientationProvider: OrientationProvider? = null
    private var viewingDirectionChangeThreshold = 5.0
    private var viewingDirectionChangeEventInterval = 250.0
    private var renderer: VrRenderer? = null

    override fun getViewingDirection() = viewingDirection

    override fun setViewingDirection(direction: ViewingDirection?) {
        viewingDirection = direction
    }

    /** Turns the view by the vector's x (pitch), y (roll) and z (yaw) in degrees. */
    override fun moveViewingDirection(direction: Vector3) {
        val current = viewingDirection ?: ViewingDirection(0.0, 0.0, 0.0)
        viewingDirection = ViewingDirection(current.pitch + direction.x, current.roll + direction.y, current.yaw + direction.z)
    }

    override fun isStereo() = stereo

    override fun setStereo(stereo: Boolean) {
        this.stereo = stereo
    }

    override fun isGyroscopeEnabled() = gyroscopeEnabled

    override fun enableGyroscope() {
        gyroscopeEnabled = true
    }

    override fun disableGyroscope() {
        gyroscopeEnabled = false
    }

    override fun isTouchControlEnabled() = touchControlEnabled

    override fun enableTouchControl() {
        touchControlEnabled = true
    }

    override fun disableTouchControl() {
        touchControlEnabled = false
    }

    override fun getGyroscopicOrientationProvider() = gyroscopicOrientationProvider

    override fun setGyroscopicOrientationProvider(provider: OrientationProvider?) {
        gyroscopicOrientationProvider = provider
    }

    override fun getTouchOrientationProvider() = touchOrientationProvider

    override fun setTouchOrientationProvider(provider: OrientationProvider?) {
        touchOrientationProvider = provider
    }

    override fun getViewingDirectionChangeThreshold() = viewingDirectionChangeThreshold

    override fun setViewingDirectionChangeThreshold(threshold: Double) {
        viewingDirectionChangeThreshold = threshold
    }

    override fun getViewingDirectionChangeEventInterval() = viewingDirectionChangeEventInterval

    override fun setViewingDirectionChangeEventInterval(interval: Double) {
        viewingDirectionChangeEventInterval = interval
    }

    override fun setVrRenderer(renderer: VrRenderer?) {
        this.renderer = renderer
    }
}
