package com.bitmovin.player.core

/** Hands out a component only while it is active (components that can't stop always are). */
object ClockSynchronizationServiceHolder {
    /**
     * Null gives null, and any value that isn't a ComponentBase is always returned.
     */
    @JvmStatic
    fun <T : Any> get(component: T?): T? = component?.takeIf { (it as? ComponentBase)?.isActive != false }
}
