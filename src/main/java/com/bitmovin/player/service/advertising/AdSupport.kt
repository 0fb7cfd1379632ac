package com.bitmovin.player.service.advertising

/** Whether the player has an ad service; none is built in yet, so content plays without ads. */
internal object AdSupport {
    fun isAvailable(): Boolean = false
}
