package com.bitmovin.player.bandwidth

import android.content.Context
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The player's bandwidth estimate: measures the transfers of the data sources it listens to.
 */
class BandwidthMeter2 private constructor(private val meter: DefaultBandwidthMeter) :
    BandwidthMeter by meter, TransferListener by meter {
    constructor(context: Context) : this(DefaultBandwidthMeter.Builder(context).build())
}
