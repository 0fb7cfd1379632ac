/*
 * Wraps a replaceable DefaultBandwidthMeter and forwards the estimate and every transfer callback
 * to whichever inner meter is current. Registered event listeners are also stored locally, so each
 * rebuild re-attaches them to the new meter.
 */
package com.bitmovin.player.bandwidth

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The player's bandwidth estimate: measures the transfers of the data sources it listens to. The
 * initial estimate and the weight limit may be set before playback; each setting starts a fresh
 * estimate.
 */
class PlayerBandwidthMeter(private val context: Context) : BandwidthMeter, TransferListener {
    /**
     * Null keeps the library default; build sets a builder value only when its field is non-null.
     */
    private var initialBitrate: Long? = null
    private var weightLimit: Int? = null
    /**
     * Handler and listener pairs, kept so that build can re-attach each of them to every new
     * meter.
     */
    private val eventListeners = mutableListOf<Pair<Handler, BandwidthMeter.EventListener>>()
    /**
     * This must stay below the fields above: the initializer calls build, which already reads
     * eventListeners and the two settings.
     */
    private var meter: DefaultBandwidthMeter = build()

    fun setInitialBitrate(bitrate: Long) {
        initialBitrate = bitrate
        // A new meter starts without samples, so the estimate restarts from this bitrate.
        meter = build()
    }

    fun setBandwidthWeightLimit(limit: Int) {
        weightLimit = limit
        meter = build()
    }

    /**
     * Called at construction and after each setting, so the meter always reflects both settings
     * and all stored listeners.
     */
    private fun build(): DefaultBandwidthMeter {
        val builder = DefaultBandwidthMeter.Builder(context)
        initialBitrate?.let { builder.setInitialBitrateEstimate(it) }
        weightLimit?.let { builder.setSlidingWindowMaxWeight(it) }
        return builder.build().also { built -> eventListeners.forEach { (handler, listener) -> built.addEventListener(handler, listener) } }
    }

    override fun getBitrateEstimate(): Long = meter.bitrateEstimate

    /**
     * Returns this wrapper rather than the inner meter, so data sources keep reporting here and
     * transfers reach the current meter after a rebuild.
     */
    override fun getTransferListener(): TransferListener = this

    override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
        eventListeners.add(eventHandler to eventListener)
        meter.addEventListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
        // Drops every stored pair that holds this listener, whatever handler it was added with.
        eventListeners.removeAll { it.second == eventListener }
        meter.removeEventListener(eventListener)
    }

    /**
     * Each transfer callback goes to the meter that is current when it is called.
     */
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) =
        meter.onTransferInitializing(source, dataSpec, isNetwork)

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) =
        meter.onTransferStart(source, dataSpec, isNetwork)

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) =
        meter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) =
        meter.onTransferEnd(source, dataSpec, isNetwork)
}
