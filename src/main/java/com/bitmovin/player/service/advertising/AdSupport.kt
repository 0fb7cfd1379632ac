package com.bitmovin.player.service.advertising

/** Whether the player can play ads: the IMA SDK, through which ad tags are asked for, is at hand. */
internal object AdSupport {
    /**
     * A missing IMA class makes the lookup throw, which is caught here, so ads are simply reported
     * as unavailable.
     */
    fun isAvailable(): Boolean =
        runCatching { Class.forName("com.google.ads.interactivemedia.v3.api.player.AdMediaInfo") }.isSuccess
}
