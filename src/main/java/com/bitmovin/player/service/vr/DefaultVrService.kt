/*
 * Holds the 360-degree view state and pushes it to the renderer whenever the direction, the stereo
 * mode or the renderer changes. Orientation providers report turns through one shared listener,
 * which adds each turn onto the current direction through moveViewingDirection and so also
 * re-renders. Enabling gyroscope or touch control attaches that listener to the matching provider
 * and disabling detaches it. Swapping a provider moves the listener only while its control is
 * enabled. The change threshold and the event interval are only stored and read back here.
 */
package com.bitmovin.player.service.vr

import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/**
 * The 360-degree state: the viewing direction and what may move it, handed to the renderer. The
 * enabled orientation providers (gyroscope, touch) turn the viewing direction.
 */
internal class DefaultVrService(
    private var gyroscopicOrientationProvider: OrientationProvider? = null
) : VrService {
    /**
     * Null until set; moveViewingDirection and updateRenderer treat null as pitch, roll and yaw of
     * 0.
     */
    private var viewingDirection: ViewingDirection? = null
    private var stereo = false
    private var gyroscopeEnabled = false
    private var touchControlEnabled = false
    private var touchOrientationProvider: OrientationProvider? = null
    private var viewingDirectionChangeThreshold = 5.0
    private var viewingDirectionChangeEventInterval = 250.0
    private var renderer: VrRenderer? = null
    /**
     * Both providers get this same instance, so every reported vector is added onto the direction
     * as a relative turn.
     */
    private val turn = OrientationProvider.Listener { moveViewingDirection(it) }

    override fun getViewingDirection() = viewingDirection

    override fun setViewingDirection(direction: ViewingDirection?) {
        viewingDirection = direction
        updateRenderer()
    }

    /** Turns the view by the vector's x (pitch), y (roll) and z (yaw) in degrees. */
    override fun moveViewingDirection(direction: Vector3) {
        // Adds component-wise and does not wrap angles: pitch 10 plus x 5 gives 15, and yaw 350
        // plus z 20 gives 370.
        val current = viewingDirection ?: ViewingDirection(0.0, 0.0, 0.0)
        setViewingDirection(ViewingDirection(current.pitch + direction.x, current.roll + direction.y, current.yaw + direction.z))
    }

    override fun isStereo() = stereo

    override fun setStereo(stereo: Boolean) {
        this.stereo = stereo
        updateRenderer()
    }

    override fun isGyroscopeEnabled() = gyroscopeEnabled

    override fun enableGyroscope() {
        gyroscopeEnabled = true
        gyroscopicOrientationProvider?.setListener(turn)
    }

    override fun disableGyroscope() {
        gyroscopeEnabled = false
        gyroscopicOrientationProvider?.setListener(null)
    }

    override fun isTouchControlEnabled() = touchControlEnabled

    override fun enableTouchControl() {
        touchControlEnabled = true
        touchOrientationProvider?.setListener(turn)
    }

    override fun disableTouchControl() {
        touchControlEnabled = false
        touchOrientationProvider?.setListener(null)
    }

    override fun getGyroscopicOrientationProvider(): OrientationProvider? = gyroscopicOrientationProvider

    override fun setGyroscopicOrientationProvider(provider: OrientationProvider?) {
        // Detaches the old provider first so it no longer turns the view; with the gyroscope
        // disabled the new provider stays unattached until enableGyroscope.
        if (gyroscopeEnabled) gyroscopicOrientationProvider?.setListener(null)
        gyroscopicOrientationProvider = provider
        if (gyroscopeEnabled) provider?.setListener(turn)
    }

    override fun getTouchOrientationProvider(): OrientationProvider? = touchOrientationProvider

    override fun setTouchOrientationProvider(provider: OrientationProvider?) {
        // Same swap as for the gyroscope provider: the listener moves to the new touch provider
        // only while touch control is enabled.
        if (touchControlEnabled) touchOrientationProvider?.setListener(null)
        touchOrientationProvider = provider
        if (touchControlEnabled) provider?.setListener(turn)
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
        updateRenderer()
    }

    /**
     * Does nothing until a renderer is set; setVrRenderer then sends the state gathered so far, so
     * a direction or stereo mode set earlier still reaches it.
     */
    private fun updateRenderer() {
        renderer?.setView(viewingDirection ?: ViewingDirection(0.0, 0.0, 0.0), stereo)
    }
}
