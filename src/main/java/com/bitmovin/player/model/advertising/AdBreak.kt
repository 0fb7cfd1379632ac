package com.bitmovin.player.model.advertising

/** An ad break: the scheduled ad item it plays, by id, and its position ("pre", "post" or a time). */
class AdBreak(val id: String, val position: String) {
    /**
     * Position stays a string, so pre, post and times share one field.
     */
    override fun toString() = "AdBreak($id at $position)"
}
