package com.bitmovin.player.service.impression

import java.net.URL

/** Counts impressions at the vendor's impression endpoint. */
internal class ImpressionTracker(val url: URL) : ImpressionSink
