package com.bitmovin.player.service.impression

/** Where the player's impressions are counted; the player's own module has none. */
interface ImpressionSink
