package com.bitmovin.player.model.advertising

/** A linear ad: its media, where a click leads, and from when it may be skipped (null: never). */
class Ad(
    val id: String?,
    val title: String?,
    val mediaFileUrl: String?,
    val clickThroughUrl: String?,
    val skippableAfter: Double?,
) {
    /**
     * This is true even when skippableAfter is 0, since only null makes an ad unskippable.
     */
    val isSkippable: Boolean get() = skippableAfter != null

    override fun toString() = "Ad($id $title)"
}
