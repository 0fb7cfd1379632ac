package com.bitmovin.player.service.drm

import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.core.ComponentBase

/** Releases the DRM sessions that were kept alive across sources when it stops. */
internal class DefaultManager(private val drmSessionManagerCache: DrmSessionManagerCache) : ComponentBase(), DrmService {
    /**
     * The cached DRM sessions are released only here, when the component itself is released.
     */
    override fun onRelease() {
        drmSessionManagerCache.release()
    }
}
