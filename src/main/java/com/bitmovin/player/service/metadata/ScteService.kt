package com.bitmovin.player.service.metadata

/** Reports the timed metadata of the loaded source (ID3, EMSG and HLS SCTE-35 tags) as events. */
interface ScteService
