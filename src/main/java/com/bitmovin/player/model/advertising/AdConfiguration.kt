package com.bitmovin.player.model.advertising

/** How a loaded ad plays: how much content it replaces, in seconds (null: none). */
interface AdConfiguration {
    /**
     * Null, not 0, marks that no content is replaced.
     */
    val replaceContentDuration: Double?
}
