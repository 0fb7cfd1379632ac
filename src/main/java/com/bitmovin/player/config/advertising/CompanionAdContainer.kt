package com.bitmovin.player.config.advertising

import android.view.ViewGroup

/** A view in which a companion ad of the given size is shown. */
class CompanionAdContainer(val container: ViewGroup, val width: Int, val height: Int)
