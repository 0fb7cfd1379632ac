/*
 * Holds only the replace-content duration that ScheduledAdLoader copies from an ad item.
 */
package com.bitmovin.player.advertising

import com.bitmovin.player.model.advertising.AdConfiguration

internal data class DefaultAdConfiguration(
    override val replaceContentDuration: Double?,
) : AdConfiguration
