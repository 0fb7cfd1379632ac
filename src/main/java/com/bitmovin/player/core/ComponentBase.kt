package com.bitmovin.player.core

/**
 * Base of the player's components: a component is active between start (initialize) and stop.
 */
abstract class ComponentBase {
    var isActive: Boolean = false
        private set

    fun isRunning(): Boolean = isActive

    fun initialize() = start()

    open fun start() {
        isActive = true
    }

    /**
     * isActive is cleared before onRelease runs, so release code already sees the component
     * stopped.
     */
    open fun stop() {
        isActive = false
        onRelease()
    }

    /** Called once the component has stopped, to free what it holds. */
    open fun onRelease() = Unit
}
