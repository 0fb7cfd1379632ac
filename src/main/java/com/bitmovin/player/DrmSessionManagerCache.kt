package com.bitmovin.player

import com.bitmovin.player.config.drm.DRMConfiguration

/** The DRM session managers kept alive across sources, by their DRM configuration. */
class DrmSessionManagerCache {
    /**
     * Keyed by the equality and hash of `DRMConfiguration`: equal configurations share one
     * manager.
     */
    private val managers = HashMap<DRMConfiguration, SessionTrackingDrmManager>()

    internal fun find(configuration: DRMConfiguration): SessionTrackingDrmManager? = managers[configuration]

    internal fun store(configuration: DRMConfiguration, manager: SessionTrackingDrmManager) {
        // Replaces any manager already kept for an equal configuration.
        managers[configuration] = manager
    }

    /** Releases every kept session and forgets the managers. */
    fun release() {
        // Sessions are released before the managers are dropped.
        managers.values.forEach { it.releaseSessions() }
        managers.clear()
    }
}
