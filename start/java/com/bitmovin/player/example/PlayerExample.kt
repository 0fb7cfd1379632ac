package com.bitmovin.player.example

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.*
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.advertising.AdSource
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.config.advertising.AdvertisingConfiguration
import com.bitmovin.player.config.media.DASHSource
import com.bitmovin.player.config.media.HLSSource
import com.bitmovin.player.config.media.ProgressiveSource
import com.bitmovin.player.config.media.SmoothSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.playback.PlayerController
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import com.valrolin.ConfigurationParser
import com.valrolin.CustomSourceItem
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration

/**
 * The player SDK's example: `PlayerExample [--serve DIR] [--config] [--ads DIR] URL TYPE` (TYPE: dash, hls,
 * progressive or smooth) plays the source under Robolectric and prints the player's events and
 * state. With --serve, DIR is served on 127.0.0.1 and a relative URL is taken from there; with
 * --config, the source comes from a JS-app-like config map through ConfigurationParser; with --ads,
 * DIR (VAST tags vast.xml, skip.xml and their media) is served too and the content plays with ads
 * (adsScenario). The device
 * is this example's: H.264 and AAC decoders through Robolectric's MediaCodec shadows, a surface,
 * and the clock moved in 10 ms steps.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun play() {
        val args = System.getProperty("example.args").split('\u0000')
        PlayerRun(System.out).main(args)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("example.args", args.joinToString("\u0000"))
            val result = JUnitCore().run(PlayerExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Plays one source through a BitmovinPlayer, printing what happens. */
class PlayerRun(private val out: PrintStream) {
    val events = mutableListOf<String>()
    lateinit var player: BitmovinPlayer
    private val servers = mutableListOf<HttpServer>()

    fun main(args: List<String>) {
        var rest = args
        var config = false
        var ads: String? = null
        if (rest.firstOrNull() == "--serve") {
            val base = serve(File(rest[1]))
            rest = rest.drop(2)
            if (rest.firstOrNull() == "--config") { config = true; rest = rest.drop(1) }
            if (rest.firstOrNull() == "--ads") { ads = serve(File(rest[1])); rest = rest.drop(2) }
            rest = listOf(if (rest[0].contains("://")) rest[0] else base + rest[0]) + rest.drop(1)
        } else if (rest.firstOrNull() == "--config") {
            config = true
            rest = rest.drop(1)
        }
        try {
            val configuration = PlayerConfiguration()
            if (ads != null) configuration.advertisingConfiguration = AdvertisingConfiguration(
                AdItem("pre", AdSource(AdSourceType.IMA, ads + "vast.xml")), AdItem("2", AdSource(AdSourceType.IMA, ads + "vast.xml"))
            )
            if (config) start(configSource(rest[0])) else start(configuration, source(rest[0], rest[1]))
            if (ads != null) adsScenario(ads) else scenario()
        } finally {
            servers.forEach { it.stop(0) }
        }
    }

    /** Serves the directory on 127.0.0.1; returns the base URL. */
    fun serve(dir: File): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.rawPath.removePrefix("/").let { java.net.URLDecoder.decode(it, "UTF-8") })
            if (file.isFile && file.canonicalPath.startsWith(dir.canonicalPath)) {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        http.start()
        servers.add(http)
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun source(url: String, type: String): SourceItem = SourceItem(
        when (type) {
            "dash" -> DASHSource(url)
            "hls" -> HLSSource(url)
            "progressive" -> ProgressiveSource(url)
            "smooth" -> SmoothSource(url)
            else -> throw IllegalArgumentException("unknown source type $type")
        }
    )

    /** A player configuration and source made from a config map like the JS app's. */
    fun configSource(url: String?): Pair<PlayerConfiguration, SourceItem> {
        val source = JavaOnlyMap.of("url", url, "title", "Episode 1", "showName", "The Show", "id", "content-1", "isLive", false)
        val map = JavaOnlyMap.of(
            "source", source,
            "drm", JavaOnlyMap.of("widevine", JavaOnlyMap.of("LA_URL", "http://127.0.0.1:9/license")),
            "playback", JavaOnlyMap.of("autoplay", true),
            "aaatoken", "token", "catalog", "catalog-1"
        )
        val parser = ConfigurationParser(map)
        val item = CustomSourceItem(parser)
        out.println("config: title=${item.title} description=${item.description} type=${item.type} autoplay=${parser.autoPlay} data=${item.configData}")
        return PlayerConfiguration().apply { playbackConfiguration.isAutoplayEnabled = parser.autoPlay } to item
    }

    fun start(setup: Pair<PlayerConfiguration, SourceItem>) = start(setup.first, setup.second)

    fun start(configuration: PlayerConfiguration, item: SourceItem) {
        installDecoders()
        player = BitmovinPlayer(org.robolectric.RuntimeEnvironment.getApplication(), configuration)
        listen()
        player.setSurface(Surface(SurfaceTexture(1)))
        player.load(item)
        out.println("state: duration=${player.duration} playing=${player.isPlaying}")
    }

    /** Play, pause, play, volume, mute, speed, seek to 2 s, play to the end, unload, destroy. */
    fun scenario() {
        player.play()
        runUntil { player.currentTime >= 1.0 || ended() }
        player.pause()
        state()
        player.play()
        player.setVolume(40)
        player.mute()
        state()
        player.unmute()
        player.setPlaybackSpeed(2f)
        state()
        player.setPlaybackSpeed(1f)
        val seekAt = events.size
        player.seek(2.0)
        runUntil { events.drop(seekAt).contains("Seeked") || ended() }
        out.println("state: after seek time=${"%.2f".format(player.currentTime)}")
        runUntil { ended() }
        state()
        player.unload()
        player.destroy()
        out.println("state: destroyed=${player.isDestroyed}")
    }

    /**
     * With the configuration's pre-roll and mid-roll at 2 s, schedules an ad whose media is missing
     * at 1 s and a skippable one at 3 s, plays once the source is ready, to the first ad, seeks, clicks, pauses and plays
     * during it, then plays to the end and the ads still due there, asking to skip ads all along (only
     * the skippable one is, once its skip offset has passed).
     */
    fun adsScenario(ads: String) {
        player.scheduleAd(AdItem("1", AdSource(AdSourceType.PROGRESSIVE, ads + "missing.mp4")))
        player.scheduleAd(AdItem("3", AdSource(AdSourceType.IMA, ads + "skip.xml")))
        val adView = FrameLayout(org.robolectric.RuntimeEnvironment.getApplication())
        player.setAdViewGroup(adView)
        runUntil { player.duration > 0 }
        player.play()
        runUntil { player.isAd && events.contains("AdStarted") || ended() }
        player.seek(3.0)
        adView.performClick()
        player.pause()
        out.println("state: during the ad after seek(3.0) and pause: isAd=${player.isAd} time=${"%.2f".format(player.currentTime)} " +
            "adView=${adView.visibility == View.VISIBLE} paused=${player.isPaused}")
        player.play()
        runUntil { player.skipAd(); ended() && !player.isAd }
        state()
        out.println("state: isAd=${player.isAd} adView=${adView.visibility == View.VISIBLE}")
        player.unload()
        player.destroy()
    }

    fun ended() = events.contains("PlaybackFinished") || events.any { it.startsWith("Error") }

    fun state() = out.println(
        "state: time=${"%.2f".format(player.currentTime)} duration=${player.duration} playing=${player.isPlaying} " +
            "paused=${player.isPaused} volume=${player.volume} muted=${player.isMuted} speed=${player.playbackSpeed} " +
            "engine(volume=${engine()?.volume} speed=${engine()?.playbackParameters?.speed})"
    )

    private fun listen() {
        fun log(name: String, event: BitmovinPlayerEvent) {
            val detail = when (event) {
                is ErrorEvent -> " ${event.code} ${event.message}" + generateSequence(event.cause) { it.cause }.joinToString("") { " / $it" }
                is com.bitmovin.player.api.event.data.WarningEvent -> " ${event.code} ${event.message}"
                is TimeChangedEvent -> " %.2f".format(event.time)
                is com.bitmovin.player.api.event.data.PlayEvent -> " %.2f".format(event.time)
                is com.bitmovin.player.api.event.data.PausedEvent -> " %.2f".format(event.time)
                is com.bitmovin.player.api.event.data.AdStartedEvent -> " ${event.ad} at ${event.position} skipOffset=${event.ad?.skippableAfter}"
                is com.bitmovin.player.api.event.data.AdQuartileEvent -> " ${event.quartile}"
                is com.bitmovin.player.api.event.data.AdErrorEvent -> " ${event.code} ${event.message}"
                is com.bitmovin.player.api.event.data.AdBreakStartedEvent -> " ${event.adBreak}"
                is com.bitmovin.player.api.event.data.AdScheduledEvent -> " ${event.numberOfAds}"
                else -> ""
            }
            events.add(name)
            val ad = if (name.startsWith("Ad")) " (isAd=${player.isAd} time=${"%.2f".format(player.currentTime)})" else ""
            if (name != "TimeChanged" || events.count { it == name } % 5 == 1) out.println("event $name$detail$ad")
        }
        player.addEventListener(OnSourceLoadedListener { log("SourceLoaded", it) })
        player.addEventListener(OnSourceUnloadedListener { log("SourceUnloaded", it) })
        player.addEventListener(OnPlayListener { log("Play", it) })
        player.addEventListener(OnPlayingListener { log("Playing", it) })
        player.addEventListener(OnPausedListener { log("Paused", it) })
        player.addEventListener(OnTimeChangedListener { log("TimeChanged", it) })
        player.addEventListener(OnSeekListener { log("Seek", it); out.println("  seek target ${it.seekTarget}") })
        player.addEventListener(OnSeekedListener { log("Seeked", it) })
        player.addEventListener(OnPlaybackFinishedListener { log("PlaybackFinished", it) })
        player.addEventListener(OnErrorListener { log("Error", it) })
        player.addEventListener(OnWarningListener { log("Warning", it) })
        player.addEventListener(OnAdScheduledListener { log("AdScheduled", it) })
        player.addEventListener(OnAdBreakStartedListener { log("AdBreakStarted", it) })
        player.addEventListener(OnAdStartedListener { log("AdStarted", it) })
        player.addEventListener(OnAdQuartileListener { log("AdQuartile", it) })
        player.addEventListener(OnAdFinishedListener { log("AdFinished", it) })
        player.addEventListener(OnAdBreakFinishedListener { log("AdBreakFinished", it) })
        player.addEventListener(OnAdSkippedListener { log("AdSkipped", it) })
        player.addEventListener(OnAdClickedListener { log("AdClicked", it) })
        player.addEventListener(OnAdErrorListener { log("AdError", it) })
    }

    /** The engine inside the player, to show that settings reached it. */
    fun engine(): SimpleExoPlayer? = runCatching {
        val koin = BitmovinPlayer::class.java.getDeclaredField("koin").apply { isAccessible = true }.get(player) as Koin
        val controller = koin.get<PlayerController>(PlayerController::class, null, null)
        PlayerController::class.java.getDeclaredField("player").apply { isAccessible = true }.get(controller) as SimpleExoPlayer
    }.getOrNull()

    /** Moves the clock in 10 ms steps until the condition holds (at most 60 s of player time). */
    fun runUntil(condition: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        repeat(6000) {
            if (condition()) return
            main.idleFor(Duration.ofMillis(10))
            engine()?.playbackLooper?.let { shadowOf(it).idle() }
            main.idle()
            Thread.sleep(1)
        }
    }

    /** H.264 and AAC decoders for Robolectric's MediaCodec shadows. */
    private fun installDecoders() {
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        addDecoder("example.avc", MediaFormat.MIMETYPE_VIDEO_AVC) { _, _ -> }
        // A decoded AAC frame: 1024 samples of 16-bit mono PCM.
        addDecoder("example.aac", MediaFormat.MIMETYPE_AUDIO_AAC) { _, output -> output.put(ByteArray(2048)) }
    }

    private fun addDecoder(name: String, mime: String, process: (ByteBuffer, ByteBuffer) -> Unit) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        if (mime == MediaFormat.MIMETYPE_VIDEO_AVC) {
            capabilities.setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }, MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }))
            capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> process(input, output) })
    }
}
