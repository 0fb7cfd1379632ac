package com.bitmovin.player.service.ad

/** The player's ad service, as the dependency injection names it. */
internal typealias AdPlaybackService = com.bitmovin.player.service.advertising.AdService
