package com.bitmovin.player.metadata.hls

import com.bitmovin.player.service.metadata.ScteService

/** The metadata service of the player's HLS and other sources. */
internal interface HlsMetadataService : ScteService
