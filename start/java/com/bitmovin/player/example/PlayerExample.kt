package com.bitmovin.player.example

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.*
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.DASHSource
import com.bitmovin.player.config.media.HLSSource
import com.bitmovin.player.config.media.ProgressiveSource
import com.bitmovin.player.config.media.SmoothSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.playback.BufferLoadControl
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider
import android.hardware.Sensor
import android.hardware.SensorManager
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensorManager
import java.time.Instant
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
 * The player SDK's example: `PlayerExample [--serve DIR] [--config] URL TYPE` (TYPE: dash, hls,
 * progressive or smooth) plays the source under Robolectric and prints the player's events and
 * state. With --serve, DIR is served on 127.0.0.1 and a relative URL is taken from there; with
 * --config, the source comes from a JS-app-like config map through ConfigurationParser. The device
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
    private var server: HttpServer? = null

    fun main(args: List<String>) {
        var rest = args
        var config = false
        var scenario = "play"
        if (rest.firstOrNull() == "--serve") {
            val base = serve(File(rest[1]))
            rest = rest.drop(2)
            if (rest.firstOrNull() == "--config") { config = true; rest = rest.drop(1) }
            if (rest.firstOrNull() in listOf("--buffer", "--live", "--vr")) { scenario = rest[0].drop(2); rest = rest.drop(1) }
            rest = listOf(if (rest[0].contains("://")) rest[0] else base + rest[0]) + rest.drop(1)
        } else if (rest.firstOrNull() == "--config") {
            config = true
            rest = rest.drop(1)
        }
        try {
            val configuration = PlayerConfiguration().apply { adaptationConfiguration.preload = scenario != "buffer" }
            if (config) start(configSource(rest[0])) else start(configuration, source(rest[0], rest[1]))
            when (scenario) {
                "buffer" -> bufferScenario()
                "live" -> liveScenario()
                "vr" -> vrScenario()
                else -> scenario()
            }
        } finally {
            server?.stop(0)
        }
    }

    /** Serves the directory on 127.0.0.1; returns the base URL. */
    fun serve(dir: File): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val started = System.currentTimeMillis()
        http.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.rawPath.removePrefix("/").let { java.net.URLDecoder.decode(it, "UTF-8") })
            if (file.name == "live.mpd" && File(file.parentFile, "init.m4s").isFile) {
                val bytes = liveMpd(started).toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else if (file.isFile && file.canonicalPath.startsWith(dir.canonicalPath)) {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    /**
     * A live DASH manifest over a served directory's init.m4s and seg-N.m4s (1 s video segments):
     * segment N is published N s after 8 s before the server started; the player takes its clock
     * from the manifest's UTCTiming.
     */
    fun liveMpd(started: Long) = """<?xml version="1.0" encoding="utf-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-live:2011" type="dynamic"
  availabilityStartTime="${Instant.ofEpochMilli(started - 8_000)}" minimumUpdatePeriod="PT2S" timeShiftBufferDepth="PT30S"
  suggestedPresentationDelay="PT6S" maxSegmentDuration="PT1S" minBufferTime="PT1S">
  <Period id="0" start="PT0S">
    <AdaptationSet contentType="video" mimeType="video/mp4" segmentAlignment="true" startWithSAP="1">
      <Representation id="0" codecs="avc1.42c00b" bandwidth="20000" width="160" height="120">
        <SegmentTemplate timescale="1000" duration="1000" initialization="init.m4s" media="seg-${'$'}Number${'$'}.m4s" startNumber="1"/>
      </Representation>
    </AdaptationSet>
  </Period>
  <UTCTiming schemeIdUri="urn:mpeg:dash:utc:direct:2014" value="${Instant.now()}"/>
</MPD>"""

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
     * Preload off: at most the engine's least (one segment) loads until preload(), which loads up to
     * a forward target level of 2 s, then up to 3 s; play then plays to the end.
     */
    fun bufferScenario() {
        val loadControl = koin().get<BufferLoadControl>(BufferLoadControl::class, null, null)
        fun levels(label: String) = out.println("buffer $label: " + MediaType.values().joinToString(" ") { media ->
            player.buffer.getLevel(BufferType.FORWARD_DURATION, media).let { "${media.name.lowercase()}=%.2f/%.1f".format(it.level, it.targetLevel) }
        } + " loadControl(min=${loadControl.minBuffer} max=${loadControl.maxBuffer} loading=${loadControl.continueLoading})")
        runFor(1000)
        levels("before preload")
        fun loadTo(target: Double, label: String) {
            player.buffer.setTargetLevel(BufferType.FORWARD_DURATION, target)
            for (step in 1..20) {
                runFor(250)
                levels(label)
                if (player.buffer.getLevel(BufferType.FORWARD_DURATION, MediaType.VIDEO).level >= target) break
            }
        }
        player.preload()
        loadTo(2.0, "preloading")
        runFor(500)
        levels("preloaded")
        loadTo(3.0, "target 3")
        out.println("state: time=${player.currentTime} playing=${player.isPlaying}")
        player.play()
        runUntil { ended() }
        levels("ended")
        player.destroy()
    }

    /** Plays live, then asks for a 3 s latency with a catch-up at 2x beyond 0.5 s. */
    fun liveScenario() {
        fun live(label: String) = out.println("live $label: live=${player.isLive} latency=%.2f target=${player.lowLatency.targetLatency} speed=${player.playbackSpeed}".format(player.latency))
        player.play()
        runUntil { events.contains("Playing") || ended() }
        runFor(2000)
        live("playing")
        player.lowLatency.targetLatency = 3.0
        player.setCatchupConfiguration(LowLatencySynchronizationConfiguration(0.5, 10.0, 2f))
        out.println("live catch-up: rate=${player.lowLatency.catchupConfiguration?.playbackRate} fallback=${player.fallbackConfiguration}")
        repeat(6) { runFor(1000); live("catching up") }
        player.destroy()
    }

    /** Gyroscope through the device's rotation sensor, touch through a provider of its own, a move, and the settings. */
    fun vrScenario() {
        fun direction(label: String) = out.println("vr $label: " + player.viewingDirection?.let { "pitch=%.1f roll=%.1f yaw=%.1f".format(it.pitch, it.roll, it.yaw) })
        player.setVrRenderer(VrRenderer { d, stereo -> out.println("renderer: pitch=%.1f roll=%.1f yaw=%.1f stereo=$stereo".format(d.pitch, d.roll, d.yaw)) })
        player.play()
        runFor(500)
        val sensors = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val rotation = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        player.vr.isGyroscopeEnabled = true
        out.println("vr gyroscope: enabled=${player.isGyroscopeEnabled} provider=${player.gyroscopicOrientationProvider?.javaClass?.simpleName}")
        for (yaw in listOf(0.0, 30.0, 45.0)) { // the device turns about its z axis
            val half = Math.toRadians(yaw) / 2
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build())
            runFor(100)
            direction("device at yaw $yaw")
        }
        player.vr.isGyroscopeEnabled = false
        var touch: OrientationProvider.Listener? = null
        player.vr.touchOrientationProvider = OrientationProvider { touch = it }
        player.vr.isTouchControlEnabled = true
        touch?.onTurn(Vector3(10.0, 0.0, -20.0))
        direction("after a drag")
        player.vr.moveViewingDirection(Vector3(0.0, 0.0, 5.0))
        direction("moved")
        player.vr.viewingDirectionChangeThreshold = 2.0
        player.setViewingDirectionChangeEventInterval(100.0)
        player.vr.isStereo = true
        out.println("vr settings: threshold=${player.viewingDirectionChangeThreshold} interval=${player.vr.viewingDirectionChangeEventInterval} stereo=${player.isStereo} touch=${player.isTouchControlEnabled}")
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
                else -> ""
            }
            events.add(name)
            if (name != "TimeChanged" || events.count { it == name } % 5 == 1) out.println("event $name$detail")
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
    }

    /** The engine inside the player, to show that settings reached it. */
    fun engine(): SimpleExoPlayer? = runCatching {
        val controller = koin().get<PlayerController>(PlayerController::class, null, null)
        PlayerController::class.java.getDeclaredField("player").apply { isAccessible = true }.get(controller) as SimpleExoPlayer
    }.getOrNull()

    fun koin() = BitmovinPlayer::class.java.getDeclaredField("koin").apply { isAccessible = true }.get(player) as Koin

    fun runFor(ms: Int) {
        var steps = 0
        runUntil { steps++ >= ms / 10 }
    }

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
