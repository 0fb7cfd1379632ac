/*
 * Runs one Bitmovin player scenario under Robolectric from the command line. main stores the
 * arguments in a system property, joined by NUL characters, and runs PlayerExample as a JUnit
 * class. Its one test splits them back and hands them to PlayerRun.main, which parses the flags,
 * serves directories over HTTP, creates the player, attaches listeners that append event names to
 * events, and then runs drm() or one scenario. Scenarios move time only through runUntil and
 * runFor, which step the main and engine loopers in 10 ms increments and test conditions on events
 * and player state. Servers are stopped when PlayerRun.main returns, even after an exception.
 */
package com.bitmovin.player.example

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.ContextThemeWrapper
import androidx.mediarouter.media.MediaRouter
import android.view.View
import android.widget.FrameLayout
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.BitmovinSubtitleView
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.cast.GoogleCastReceiverVersion
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import org.robolectric.RuntimeEnvironment
import com.bitmovin.player.api.event.data.*
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.MetadataEvent
import com.bitmovin.player.api.event.data.MetadataParsedEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.*
import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.ClearKeyConfigurationEntry
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.advertising.AdSource
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.config.advertising.AdvertisingConfiguration
import com.bitmovin.player.config.media.DASHSource
import com.bitmovin.player.config.media.HLSSource
import com.bitmovin.player.config.media.ProgressiveSource
import com.bitmovin.player.config.media.SmoothSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.model.Metadata
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.ThumbnailTrack
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.vr.Vector3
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
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.id3.PrivFrame
import com.sun.net.httpserver.HttpServer
import com.telvatix.host.drm.ShadowMediaDrm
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
 * The player SDK's example: `PlayerExample [--cast] [--serve DIR [--config|--ads DIR|--drm|--tracks|--buffer|--live|--vr]] URL TYPE` (TYPE: dash, hls,
 * progressive or smooth) plays the source under Robolectric and prints the player's events and
 * state. With --serve, DIR is served on 127.0.0.1 and a relative URL is taken from there; with
 * --config, the source comes from a JS-app-like config map through ConfigurationParser; with --drm
 * (after --serve), URL is a ClearKey-protected DASH clip played as drm() tells; with --cast, it is
 * cast to the stand-in Cast receiver and back (castScenario); with --ads,
 * DIR (VAST tags vast.xml, skip.xml and their media) is served too and the content plays with ads
 * (adsScenario). The device
 * is this example's: H.264 and AAC decoders through Robolectric's MediaCodec shadows, a surface,
 * and the clock moved in 10 ms steps.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun play() {
        // JUnit creates the test class itself, so the arguments arrive through the property set by
        // main. Without it getProperty gives null and the split throws. With no arguments the list
        // holds one empty string.
        val args = System.getProperty("example.args").split('\u0000')
        PlayerRun(System.out).main(args)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("example.args", args.joinToString("\u0000"))
            // Runs only this class's tests, so play runs once per process.
            val result = JUnitCore().run(PlayerExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit status is 0 when the run succeeded and 1 otherwise.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Plays one source through a BitmovinPlayer, printing what happens. */
class PlayerRun(private val out: PrintStream) {
    /**
     * Event names in arrival order, written by the listeners and read by runUntil conditions. Some
     * events come from the engine's thread, and a copy-on-write list lets a condition iterate
     * while a listener adds without a ConcurrentModificationException.
     */
    val events: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * The time of every TimeChanged event, including those listen() does not print.
     */
    val times = mutableListOf<Double>()
    /**
     * Set by start(), so every scenario, state() and koin() needs start to have run first.
     */
    lateinit var player: BitmovinPlayer
    /**
     * Every server serve() starts, so main can stop them all at the end.
     */
    private val servers = mutableListOf<HttpServer>()
    /** The paths the server was asked for. */
    val served = mutableListOf<String>()
    /** The subtitle view on the player of the tracks run, and the text it shows. */
    private var subtitleView: BitmovinSubtitleView? = null
    /**
     * Last text printSubtitleText printed, so only changes are printed.
     */
    private var subtitleText = ""

    fun main(args: List<String>) {
        var rest = args
        var config = false
        var drm = false
        // --cast is recognised only as the very first argument, and the cast manager is
        // initialized before any player exists.
        val cast = rest.firstOrNull() == "--cast"
        if (cast) rest = rest.drop(1)
        if (cast) BitmovinCastManager.initialize(GoogleCastReceiverVersion.V3)
        var tracks = false
        var scenario = "play"
        var ads: String? = null
        // Flags after --serve DIR are read in a fixed order: --config, --drm, --tracks, one of
        // --buffer, --live or --vr, then --ads DIR. A flag out of that order stays in rest and is
        // taken as the URL.
        if (rest.firstOrNull() == "--serve") {
            val base = serve(File(rest[1]))
            rest = rest.drop(2)
            if (rest.firstOrNull() == "--config") { config = true; rest = rest.drop(1) }
            if (rest.firstOrNull() == "--drm") { drm = true; rest = rest.drop(1) }
            if (rest.firstOrNull() == "--tracks") { tracks = true; rest = rest.drop(1) }
            // scenario becomes the flag without its dashes, e.g. --live gives live.
            if (rest.firstOrNull() in listOf("--buffer", "--live", "--vr")) { scenario = rest[0].drop(2); rest = rest.drop(1) }
            if (rest.firstOrNull() == "--ads") { ads = serve(File(rest[1])); rest = rest.drop(2) }
            // A URL without :// is taken relative to the served base: clip/manifest.mpd becomes
            // the base URL followed by clip/manifest.mpd. TYPE, if any, stays behind it.
            rest = listOf(if (rest[0].contains("://")) rest[0] else base + rest[0]) + rest.drop(1)
        } else if (rest.firstOrNull() == "--config") {
            config = true
            rest = rest.drop(1)
        }
        try {
            // drm() builds its own players, so it returns before the shared configuration is made;
            // the finally still stops the servers.
            if (drm) return drm(rest[0])
            // Preload is turned off only for the buffer scenario, so loading there waits for
            // preload().
            val configuration = PlayerConfiguration().apply { adaptationConfiguration.preload = scenario != "buffer" }
            if (ads != null) configuration.advertisingConfiguration = AdvertisingConfiguration(
                AdItem("pre", AdSource(AdSourceType.IMA, ads + "vast.xml")), AdItem("2", AdSource(AdSourceType.IMA, ads + "vast.xml"))
            )
            // With --config, the configuration and source come from configSource alone, so the ads
            // and preload settings made above are not used and no TYPE is read.
            if (config) start(configSource(rest[0])) else start(configuration, source(rest[0], rest[1]).also { if (tracks) withTracks(it, rest[0]) })
            // The first matching case wins: --ads, then --cast, then --tracks, then buffer, live
            // or vr, and otherwise the plain scenario.
            when {
                ads != null -> adsScenario(ads)
                cast -> castScenario(rest[0])
                tracks -> tracksScenario()
                scenario == "buffer" -> bufferScenario()
                scenario == "live" -> liveScenario()
                scenario == "vr" -> vrScenario()
                else -> scenario()
            }
        } finally {
            servers.forEach { it.stop(0) }
        }
    }

    /** Serves the directory on 127.0.0.1; returns the base URL. */
    fun serve(dir: File): String {
        // Port 0 lets the system pick a free port, which is read back from the address for the
        // base URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server's start time, from which liveMpd computes the availability start.
        val started = System.currentTimeMillis()
        http.createContext("/") { exchange ->
            served.add(exchange.requestURI.rawPath)
            // The raw path is percent-decoded before it is resolved against dir, e.g. a%20b.mp4 is
            // read from the file "a b.mp4".
            val file = File(dir, exchange.requestURI.rawPath.removePrefix("/").let { java.net.URLDecoder.decode(it, "UTF-8") })
            // live.mpd is generated on every request, whether or not such a file exists, in any
            // directory that holds init.m4s. Each response therefore carries fresh timing.
            if (file.name == "live.mpd" && File(file.parentFile, "init.m4s").isFile) {
                val bytes = liveMpd(started).toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else if (file.isFile && file.canonicalPath.startsWith(dir.canonicalPath)) {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        // The licence server of the Widevine source in drm(): it refuses every request.
        http.createContext("/licence") { exchange -> exchange.sendResponseHeaders(403, -1); exchange.close() }
        http.start()
        servers.add(http)
        // The base URL always ends in '/', so relative paths and "vast.xml" can be appended
        // directly.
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

    /**
     * TYPE must be one of the four names; any other value throws IllegalArgumentException.
     */
    fun source(url: String, type: String): SourceItem = SourceItem(
        when (type) {
            "dash" -> DASHSource(url)
            "hls" -> HLSSource(url)
            "progressive" -> ProgressiveSource(url)
            "smooth" -> SmoothSource(url)
            else -> throw IllegalArgumentException("unknown source type $type")
        }
    )

    /** Side-loads subtitles-en.vtt and thumbnails.vtt, found beside the manifest. */
    fun withTracks(item: SourceItem, url: String) {
        // The base keeps everything up to and including the manifest URL's last '/', e.g.
        // .../clip/manifest.mpd gives .../clip/.
        val base = url.substringBeforeLast('/') + "/"
        // The track's id is sub-en, the id tracksScenario later selects and removes.
        item.addSubtitleTrack(SubtitleTrack(base + "subtitles-en.vtt", "text/vtt", "English", "sub-en", false, "en"))
        item.thumbnailTrack = ThumbnailTrack("thumbs", base + "thumbnails.vtt")
    }

    /**
     * Lists tracks and qualities, switches audio, subtitle and video quality, caps the bitrate
     * under automatic selection, removes the subtitle, tries unknown ids and reads thumbnails. A
     * BitmovinSubtitleView on the player shows the subtitle's cues; each change is printed.
     */
    fun tracksScenario() {
        // Setting subtitleView makes each runUntil step print the view's text when it changes.
        subtitleView = BitmovinSubtitleView(RuntimeEnvironment.getApplication()).apply { setPlayer(player) }
        player.play()
        // Waits until the player reports both the playing video and audio data, or the run ends,
        // before the available lists are printed.
        runUntil { player.playbackVideoData != null && player.playbackAudioData != null || ended() }
        out.println("audio: " + player.availableAudio.joinToString { "${it.id}/${it.label}/${it.language}" })
        out.println("subtitles: " + player.availableSubtitles.joinToString { "${it.id}/${it.label}/${it.language}" })
        out.println("video qualities: " + player.availableVideoQualities.joinToString { "${it.id}/${it.width}x${it.height}/${it.bitrate}" })
        out.println("audio qualities: " + player.availableAudioQualities.joinToString { "${it.id}/${it.bitrate}" })
        tracks()
        // Chooses the last listed audio track and the lowest-bitrate video quality. The wait below
        // ends once playback uses both.
        player.setAudio(player.availableAudio.last().id)
        player.setSubtitle("sub-en")
        val low = player.availableVideoQualities.minByOrNull { it.bitrate }!!
        player.setVideoQuality(low.id)
        runUntil { player.playbackVideoData?.id == low.id && player.playbackAudioData?.id == player.audio?.id || ended() }
        tracks()
        // A cap of the lowest bitrate plus 1, under auto selection, leaves only qualities at or
        // below that bitrate selectable. Playback then restarts from 0 and runs past 2.5 s.
        player.setMaxSelectableVideoBitrate(low.bitrate + 1)
        player.setVideoQuality("auto")
        player.seek(0.0)
        runUntil { player.currentTime > 2.5 || ended() }
        tracks()
        // The track is kept before its removal, because its URL later locates subtitles-added.vtt.
        val removed = player.subtitle!!
        player.removeSubtitle("sub-en")
        // at marks the event count before the four setters are each called with the id unknown.
        // The print at 736 then shows only what followed them.
        val at = events.size
        listOf<(String) -> Unit>(player::setAudio, player::setSubtitle, player::setVideoQuality, player::setAudioQuality).forEach { it("unknown") }
        val removedAt = player.currentTime
        runUntil { player.currentTime > removedAt + 0.5 || ended() }
        tracks()
        // TimeChanged also ends in Changed, so it is filtered out by name.
        out.println("events after unknown ids: ${events.drop(at).filter { it.endsWith("Changed") && it != "TimeChanged" }}")
        // Counts requests for the subtitle file across the whole run, including any after its
        // removal.
        out.println("subtitle file loaded: ${served.count { it.endsWith("/subtitles-en.vtt") }} time(s)")
        // Waits until a thumbnail exists for 0.5 s, then reads three times. A time with no
        // thumbnail prints null.
        runUntil { player.getThumbnail(0.5) != null || ended() }
        listOf(0.5, 2.5, 9.0).forEach { t ->
            out.println("thumbnail $t: " + (player.getThumbnail(t)?.let { "${it.uri} ${it.x},${it.y} ${it.width}x${it.height} ${it.start}-${it.end}" }))
        }
        // The added track's URL is the removed one's with only the file name changed.
        addSubtitleScenario(removed.url!!.replace("subtitles-en.vtt", "subtitles-added.vtt"))
        runUntil { ended() }
        state()
        player.unload()
        player.destroy()
    }

    /**
     * Adds subtitles-added.vtt to the playing source and chooses it: audio, position and play state
     * stay; after a seek back to the start the subtitle view shows its cues.
     */
    fun addSubtitleScenario(url: String) {
        // This local state() hides PlayerRun.state() inside this function.
        fun state() = "time=%.2f audio=${player.audio?.id} playing=${player.isPlaying}".format(player.currentTime)
        val before = state()
        val controller = player.addSubtitle(SubtitleTrack(url, "text/vtt", "Added", "sub-added", false, "en"))
        // addSubtitle may return null, so the result is printed as a controller or null.
        out.println("addSubtitle returned " + if (controller != null) "a controller" else "null")
        out.println("subtitles: " + player.availableSubtitles.joinToString { "${it.id}/${it.label}/${it.language}" })
        player.setSubtitle("sub-added")
        // takeLastWhile keeps the events after the last SubtitleChanged, so this waits for a
        // Playing that follows the switch.
        runUntil { events.takeLastWhile { it != "SubtitleChanged" }.contains("Playing") || ended() }
        out.println("before the add: $before; after it: ${state()}")
        tracks()
        // The seek back is played out by tracksScenario's next runUntil, which waits for the end.
        player.seek(0.0)
    }

    /**
     * engine text gives, for each text renderer of the engine, the format id of its current
     * selection. It is null when the engine can't be reached.
     */
    fun tracks() = out.println(
        "tracks: audio=${player.audio?.id} subtitle=${player.subtitle?.id} videoQuality=${player.videoQuality?.id} " +
            "audioQuality=${player.audioQuality?.id} playing video=${player.playbackVideoData?.let { "${it.id}/${it.width}x${it.height}" }} audio=${player.playbackAudioData?.id}" +
            " engine text=" + engine()?.let { e -> (0 until e.rendererCount).filter { e.getRendererType(it) == C.TRACK_TYPE_TEXT }.map { e.currentTrackSelections[it]?.getFormat(0)?.id } }
    )

    /** A player configuration and source made from a config map like the JS app's. */
    fun configSource(url: String?): Pair<PlayerConfiguration, SourceItem> {
        // url may be null, and the map mirrors the JS app's source entry.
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
        // Of the parsed settings, only autoplay goes into the player configuration; the rest stays
        // in the CustomSourceItem.
        return PlayerConfiguration().apply { playbackConfiguration.isAutoplayEnabled = parser.autoPlay } to item
    }

    fun start(setup: Pair<PlayerConfiguration, SourceItem>) = start(setup.first, setup.second)

    fun start(configuration: PlayerConfiguration, item: SourceItem) {
        // Decoders are installed again on every start; drm() starts twice.
        installDecoders()
        player = BitmovinPlayer(org.robolectric.RuntimeEnvironment.getApplication(), configuration)
        // Listeners are attached before load, so SourceLoaded and the earliest events are logged.
        listen()
        // A surface backed by a SurfaceTexture gives video output somewhere to render.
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
        // seekAt marks the event count before the seek, so a Seeked from earlier cannot end the
        // wait.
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
     * The DASH clip at URL protected with ClearKey (scripts/clearkey-media.py), its keys given and
     * its sessions kept alive: played to the end, loaded and played again, the player destroyed.
     * Then the clip with Widevine, security level L1 and the example's licence server.
     */
    fun drm(url: String) {
        val clearKey = ClearKeyConfiguration(null).apply {
            entries.add(ClearKeyConfigurationEntry("0123456789abcdef0123456789abcdef", "00112233445566778899aabbccddeeff"))
            setKeepDrmSessionsAlive(true)
        }
        val item = source(url, "dash").apply { addDRMConfiguration(clearKey) }
        start(PlayerConfiguration(), item)
        // The first round plays the item as loaded by start; the second loads the same item into
        // the same player again. drmState prints the sessions and kept managers after each round.
        repeat(2) {
            if (it == 1) player.load(item)
            val from = events.size
            player.play()
            // from marks the count at the start of each round, so the first round's
            // PlaybackFinished does not end the second. An Error event ends a round too.
            runUntil { events.drop(from).let { it.contains("PlaybackFinished") || it.contains("Error") } }
            drmState()
        }
        player.destroy()
        drmState()
        // resolve("/licence") replaces the URL's whole path, so the licence URL points at the same
        // server's /licence, which answers 403.
        val widevine = WidevineConfiguration(java.net.URI(url).resolve("/licence").toString()).apply {
            preferredSecurityLevel = "L1"
        }
        val from = events.size
        // A new player starts here because the previous one was destroyed. Its index in events
        // starts at from.
        start(PlayerConfiguration(), source(url, "dash").apply { addDRMConfiguration(widevine) })
        player.play()
        // Waits only for Error. runUntil gives up after its 6000 steps if none comes.
        runUntil { events.drop(from).contains("Error") }
        player.destroy()
        drmState()
    }

    /** The stand-in DRM module's open sessions and licences taken, and the player's kept DRM session managers. */
    fun drmState() {
        // Reads the player's private koin field and the cache's private managers map by
        // reflection. Any exception yields null, printed as kept managers=null.
        val kept = runCatching {
            val koin = BitmovinPlayer::class.java.getDeclaredField("koin").apply { isAccessible = true }.get(player) as Koin
            val cache = koin.get<DrmSessionManagerCache>(DrmSessionManagerCache::class, null, null)
            DrmSessionManagerCache::class.java.getDeclaredField("managers").apply { isAccessible = true }.get(cache) as Map<*, *>
        }.getOrNull()?.values?.map { "${it!!.javaClass.simpleName}@${System.identityHashCode(it)}" }
        out.println("drm: open sessions=${ShadowMediaDrm.openSessions()} licences=${ShadowMediaDrm.LICENCES.get()} kept managers=$kept")
    }

    /**
     * Plays to 2 s, casts to the stand-in receiver (picking it as the cast dialog would), controls
     * the receiver through the player, then ends the session: the local player takes over.
     */
    fun castScenario(url: String) {
        // The cast dialog shows over the app's (AppCompat-themed) screen, as the app tells the cast manager.
        BitmovinCastManager.getInstance().updateContext(ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light))
        player.play()
        runUntil { player.currentTime >= 2.0 || ended() }
        state()
        // castVideo starts the cast flow, and the wait lasts until CastStart has been logged.
        player.castVideo()
        runUntil { events.contains("CastStart") }
        // Selecting the route named Living Room TV stands for picking it in the dialog. first
        // throws if no route has that name.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).routes.first { it.name == "Living Room TV" }.select()
        runUntil { events.contains("CastStarted") && player.isCasting && player.isPlaying }
        // The current cast session's remote client shows the receiver's media info and status.
        val client = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager.currentCastSession.remoteMediaClient
        out.println("receiver: content=${client.mediaInfo?.contentId} type=${client.mediaInfo?.contentType} title=${client.mediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE)} customData=${client.mediaInfo?.customData} requestData=${client.mediaStatus?.customData} position=${client.mediaStatus?.streamPosition}")
        state()
        player.pause()
        runUntil { player.isPaused }
        state()
        player.play()
        // Play, seek to 3, volume 40 and mute are issued back to back. The wait ends once the
        // player reports time at least 3 and muted.
        player.seek(3.0)
        player.setVolume(40)
        player.mute()
        runUntil { player.currentTime >= 3.0 && player.isMuted }
        state()
        player.unmute()
        out.println("tracks: audio=${player.availableAudio.map { it.language }} subtitles=${player.availableSubtitles.map { it.label }}")
        // Index 1 requires at least two audio tracks, and the wait then expects the chosen one's
        // language to be pt.
        player.setAudio(player.availableAudio[1].id)
        // A null subtitle switches subtitles off.
        player.setSubtitle(null)
        runUntil { player.audio?.language == "pt" }
        out.println("tracks: audio=${player.audio?.language} subtitle=${player.subtitle?.label} receiver=${client.mediaStatus?.activeTrackIds?.toList()}")
        val controller = player.addSubtitle(SubtitleTrack(url.substringBeforeLast('/') + "/subtitles-added.vtt", "text/vtt", "Added", "sub-added", false, "en"))
        out.println("addSubtitle while casting returned " + if (controller != null) "a controller" else "null")
        runUntil { player.currentTime >= 3.5 }
        state()
        BitmovinCastManager.getInstance().disconnect()
        // Waits for CastStopped and then a Playing after it, which shows local playback resuming.
        runUntil { events.contains("CastStopped") && events.takeLastWhile { it != "CastStopped" }.contains("Playing") }
        state()
        runUntil { ended() }
        state()
        player.destroy()
    }

    /**
     * Preload off: at most the engine's least (one segment) loads until preload(), which loads up to
     * a forward target level of 2 s, then up to 3 s; play then plays to the end.
     */
    fun bufferScenario() {
        // The engine's load control, taken from the player's Koin container, reports its min and
        // max buffer and whether it keeps loading.
        val loadControl = koin().get<BufferLoadControl>(BufferLoadControl::class, null, null)
        // Prints the forward level and target of every media type, e.g. video=1.00/2.0, plus the
        // load control's values.
        fun levels(label: String) = out.println("buffer $label: " + MediaType.values().joinToString(" ") { media ->
            player.buffer.getLevel(BufferType.FORWARD_DURATION, media).let { "${media.name.lowercase()}=%.2f/%.1f".format(it.level, it.targetLevel) }
        } + " loadControl(min=${loadControl.minBuffer} max=${loadControl.maxBuffer} loading=${loadControl.continueLoading})")
        // One second with preload off shows what loads before preload() is called.
        runFor(1000)
        levels("before preload")
        // loadTo sets the forward target and checks every 250 ms, up to 20 times (5 s). It stops
        // once every media type's level reaches the target.
        fun loadTo(target: Double, label: String) {
            player.buffer.setTargetLevel(BufferType.FORWARD_DURATION, target)
            for (step in 1..20) {
                runFor(250)
                levels(label)
                if (MediaType.values().all { player.buffer.getLevel(BufferType.FORWARD_DURATION, it).level >= target }) break
            }
        }
        player.preload()
        loadTo(2.0, "preloading")
        // Half a second more with no change shows whether the level holds at 2 s.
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
        // Prints liveness, current latency, target latency and playback speed under a label.
        fun live(label: String) = out.println("live $label: live=${player.isLive} latency=%.2f target=${player.lowLatency.targetLatency} speed=${player.playbackSpeed}".format(player.latency))
        player.play()
        runUntil { events.contains("Playing") || ended() }
        runFor(2000)
        live("playing")
        player.lowLatency.targetLatency = 3.0
        player.setCatchupConfiguration(LowLatencySynchronizationConfiguration(0.5, 10.0, 2f))
        out.println("live catch-up: rate=${player.lowLatency.catchupConfiguration?.playbackRate} fallback=${player.fallbackConfiguration}")
        // After each of six 1 s steps the latency, target and speed are printed, showing the
        // catch-up over time.
        repeat(6) { runFor(1000); live("catching up") }
        player.destroy()
    }

    /** Gyroscope through the device's rotation sensor, touch through a provider of its own, a move, and the settings. */
    fun vrScenario() {
        fun direction(label: String) = out.println("vr $label: " + player.viewingDirection?.let { "pitch=%.1f roll=%.1f yaw=%.1f".format(it.pitch, it.roll, it.yaw) })
        // The renderer prints each viewing direction it is handed, with the stereo flag.
        player.setVrRenderer(VrRenderer { d, stereo -> out.println("renderer: pitch=%.1f roll=%.1f yaw=%.1f stereo=$stereo".format(d.pitch, d.roll, d.yaw)) })
        player.play()
        runFor(500)
        val sensors = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val rotation = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The rotation-vector sensor is registered with the shadow sensor manager before the
        // gyroscope is enabled.
        shadowOf(sensors).addSensor(rotation)
        player.vr.isGyroscopeEnabled = true
        out.println("vr gyroscope: enabled=${player.isGyroscopeEnabled} provider=${player.gyroscopicOrientationProvider?.javaClass?.simpleName}")
        for (yaw in listOf(0.0, 30.0, 45.0)) { // the device turns about its z axis
            // A rotation vector about z for yaw θ is (0, 0, sin θ/2, cos θ/2). For 30° that is
            // about (0, 0, 0.259, 0.966).
            val half = Math.toRadians(yaw) / 2
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build())
            runFor(100)
            direction("device at yaw $yaw")
        }
        player.vr.isGyroscopeEnabled = false
        // The touch provider keeps the listener the player hands it once touch control is on, and
        // the drag is fed straight to that listener. If none is handed over, touch stays null and
        // the drag is skipped.
        var touch: OrientationProvider.Listener? = null
        player.vr.touchOrientationProvider = OrientationProvider { touch = it }
        player.vr.isTouchControlEnabled = true
        touch?.onTurn(Vector3(10.0, 0.0, -20.0))
        direction("after a drag")
        player.vr.moveViewingDirection(Vector3(0.0, 0.0, 5.0))
        direction("moved")
        // The threshold and interval only change the event settings, and the line below prints
        // them back.
        player.vr.viewingDirectionChangeThreshold = 2.0
        player.setViewingDirectionChangeEventInterval(100.0)
        player.vr.isStereo = true
        out.println("vr settings: threshold=${player.viewingDirectionChangeThreshold} interval=${player.vr.viewingDirectionChangeEventInterval} stereo=${player.isStereo} touch=${player.isTouchControlEnabled}")
        player.destroy()
    }

    /**
     * With the configuration's pre-roll and mid-roll at 2 s, schedules an ad whose media is missing
     * at 1 s and a skippable one at 3 s, plays once the source is ready, to the first ad, seeks, clicks, pauses and plays
     * during it, then plays to the end and the ads still due there, asking to skip ads all along (only
     * the skippable one is, once its skip offset has passed).
     */
    fun adsScenario(ads: String) {
        // The ad at 1 s points at a media file the server does not have.
        player.scheduleAd(AdItem("1", AdSource(AdSourceType.PROGRESSIVE, ads + "missing.mp4")))
        player.scheduleAd(AdItem("3", AdSource(AdSourceType.IMA, ads + "skip.xml")))
        val adView = FrameLayout(org.robolectric.RuntimeEnvironment.getApplication())
        player.setAdViewGroup(adView)
        // Waits for a known duration, i.e. a loaded source, before playing.
        runUntil { player.duration > 0 }
        player.play()
        // Waits for the first ad to be playing, or for the run to end.
        runUntil { player.isAd && events.contains("AdStarted") || ended() }
        // The seek, click and pause all happen during the ad, and the printed state shows their
        // effect.
        player.seek(3.0)
        adView.performClick()
        player.pause()
        out.println("state: during the ad after seek(3.0) and pause: isAd=${player.isAd} time=${"%.2f".format(player.currentTime)} " +
            "adView=${adView.visibility == View.VISIBLE} paused=${player.isPaused}")
        player.play()
        // runUntil checks its condition before every step, so skipAd is asked every 10 ms. The
        // loop stops once playback has ended with no ad playing.
        runUntil { player.skipAd(); ended() && !player.isAd }
        state()
        out.println("state: isAd=${player.isAd} adView=${adView.visibility == View.VISIBLE}")
        player.unload()
        player.destroy()
    }

    /**
     * Of the logged names only Error starts with Error, so AdError and Warning do not end a run.
     */
    fun ended() = events.contains("PlaybackFinished") || events.any { it.startsWith("Error") }

    /**
     * The engine values show whether volume and speed reached the engine; they are null when it
     * can't be read.
     */
    fun state() = out.println(
        "state: time=${"%.2f".format(player.currentTime)} duration=${player.duration} playing=${player.isPlaying} " +
            "paused=${player.isPaused} volume=${player.volume} muted=${player.isMuted} speed=${player.playbackSpeed} " +
            "engine(volume=${engine()?.volume} speed=${engine()?.playbackParameters?.speed}) " +
            "buffer=${"%.2f".format(player.buffer.getLevel(BufferType.FORWARD_DURATION, MediaType.VIDEO).level)}"
    )

    private fun listen() {
        fun log(name: String, event: BitmovinPlayerEvent) {
            // Only the event types listed add detail; any other type logs its name alone.
            val detail = when (event) {
                is ErrorEvent -> " ${event.code} ${event.message}" + generateSequence(event.cause) { it.cause }.joinToString("") { " / $it" }
                is com.bitmovin.player.api.event.data.WarningEvent -> " ${event.code} ${event.message}"
                is TimeChangedEvent -> " %.2f".format(event.time)
                // parsed ahead of playback (on the engine's thread), reached at the player's time
                is MetadataParsedEvent -> " ${event.type} ${describe(event.metadata)}"
                is MetadataEvent -> " ${event.type} ${describe(event.metadata)} at ${"%.2f".format(player.currentTime)}"
                is AudioChangedEvent -> " ${event.oldAudioTrack?.id} -> ${event.newAudioTrack?.id}"
                is SubtitleChangedEvent -> " ${event.oldSubtitleTrack?.id} -> ${event.newSubtitleTrack?.id}"
                is VideoQualityChangedEvent -> " ${event.oldVideoQuality?.id} -> ${event.newVideoQuality?.id}"
                is AudioQualityChangedEvent -> " ${event.oldAudioQuality?.id} -> ${event.newAudioQuality?.id}"
                is VideoPlaybackQualityChangedEvent -> " ${event.oldVideoQuality?.id} -> ${event.newVideoQuality?.id}"
                is AudioPlaybackQualityChangedEvent -> " ${event.oldAudioQuality?.id} -> ${event.newAudioQuality?.id}"
                is com.bitmovin.player.api.event.data.PlayEvent -> " %.2f".format(event.time)
                is com.bitmovin.player.api.event.data.PausedEvent -> " %.2f".format(event.time)
                is com.bitmovin.player.api.event.data.AdStartedEvent -> " ${event.ad} at ${event.position} skipOffset=${event.ad?.skippableAfter}"
                is com.bitmovin.player.api.event.data.AdQuartileEvent -> " ${event.quartile}"
                is com.bitmovin.player.api.event.data.AdErrorEvent -> " ${event.code} ${event.message}"
                is com.bitmovin.player.api.event.data.AdBreakStartedEvent -> " ${event.adBreak}"
                is com.bitmovin.player.api.event.data.AdScheduledEvent -> " ${event.numberOfAds}"
                else -> ""
            }
            // The name is recorded before printing, so the count below includes this event.
            events.add(name)
            // Ad events also print whether an ad is playing and the player's time when they
            // arrive.
            val ad = if (name.startsWith("Ad")) " (isAd=${player.isAd} time=${"%.2f".format(player.currentTime)})" else ""
            // TimeChanged prints only on its 1st, 6th, 11th and later such occurrences (count % 5
            // == 1). Every other event prints each time.
            if (name != "TimeChanged" || events.count { it == name } % 5 == 1) out.println("event $name$detail$ad")
        }
        player.addEventListener(OnSourceLoadedListener { log("SourceLoaded", it) })
        player.addEventListener(OnSourceUnloadedListener { log("SourceUnloaded", it) })
        player.addEventListener(OnPlayListener { log("Play", it) })
        player.addEventListener(OnPlayingListener { log("Playing", it) })
        player.addEventListener(OnPausedListener { log("Paused", it) })
        // times gets every TimeChanged, including those not printed.
        player.addEventListener(OnTimeChangedListener { times.add(it.time); log("TimeChanged", it) })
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
        player.addEventListener(OnAudioChangedListener { log("AudioChanged", it) })
        player.addEventListener(OnSubtitleChangedListener { log("SubtitleChanged", it) })
        player.addEventListener(OnVideoQualityChangedListener { log("VideoQualityChanged", it) })
        player.addEventListener(OnAudioQualityChangedListener { log("AudioQualityChanged", it) })
        player.addEventListener(OnVideoPlaybackQualityChangedListener { log("VideoPlaybackQualityChanged", it) })
        player.addEventListener(OnAudioPlaybackQualityChangedListener { log("AudioPlaybackQualityChanged", it) })
        player.addEventListener(OnCastStartListener { log("CastStart", it) })
        player.addEventListener(OnCastWaitingForDeviceListener { log("CastWaitingForDevice", it); out.println("  device ${it.deviceName}") })
        player.addEventListener(OnCastStartedListener { log("CastStarted", it); out.println("  device ${it.deviceName}") })
        player.addEventListener(OnCastStoppedListener { log("CastStopped", it) })
        player.addEventListener(OnMetadataParsedListener { log("MetadataParsed", it) })
        player.addEventListener(OnMetadataListener { log("Metadata", it) })
    }

    /** Timed metadata: its start time and entries, with the data of PRIV frames and event messages. */
    private fun describe(metadata: Metadata) = "%.2f ".format(metadata.startTime) + metadata.entries.map {
        // PRIV frame and event message payloads are shown as text decoded as UTF-8.
        when (it) {
            is PrivFrame -> "$it data=${String(it.privateData)}"
            is EventMessage -> "$it data=${String(it.messageData)}"
            else -> "$it"
        }
    }

    /** The engine inside the player, to show that settings reached it. */
    fun engine(): SimpleExoPlayer? = runCatching {
        // Reaches the engine by reflection: the PlayerController from Koin, then its private
        // player field. Any exception, including player not set yet, yields null.
        val controller = koin().get<PlayerController>(PlayerController::class, null, null)
        PlayerController::class.java.getDeclaredField("player").apply { isAccessible = true }.get(controller) as SimpleExoPlayer
    }.getOrNull()

    /**
     * Unlike engine(), this throws when the player is not set or the field can't be read.
     */
    fun koin() = BitmovinPlayer::class.java.getDeclaredField("koin").apply { isAccessible = true }.get(player) as Koin

    /**
     * runUntil checks before each step, so the condition first holds after ms/10 steps.
     * runFor(250) moves 25 steps, i.e. 250 ms, and ms under 10 moves nothing.
     */
    fun runFor(ms: Int) {
        var steps = 0
        runUntil { steps++ >= ms / 10 }
    }

    /** Moves the clock in 10 ms steps until the condition holds (at most 60 s of player time). */
    fun runUntil(condition: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        // 6000 steps of 10 ms are 60 s of player time. When they run out, runUntil returns
        // silently.
        repeat(6000) {
            if (condition()) return
            // Advances the main looper's clock by 10 ms, running the tasks due by then.
            main.idleFor(Duration.ofMillis(10))
            // The engine's playback thread has its own looper; idling its shadow runs the tasks
            // due there.
            engine()?.playbackLooper?.let { shadowOf(it).idle() }
            main.idle()
            // Printing the subtitle text every step catches each change at the player's time.
            subtitleView?.let(::printSubtitleText)
            // A real 1 ms sleep gives threads the loopers don't drive, such as the HTTP server's,
            // time to run.
            Thread.sleep(1)
        }
    }

    /** Prints the text the subtitle view shows (its output view's cues) when it changes, with the player's time. */
    @Suppress("UNCHECKED_CAST")
    fun printSubtitleText(view: BitmovinSubtitleView) {
        // The output view is the first child of the SubtitleView, which is the first child of the
        // BitmovinSubtitleView. Its private cues field holds what it shows.
        val output = (view.getChildAt(0) as SubtitleView).getChildAt(0)
        val cues = output.javaClass.getDeclaredField("cues").apply { isAccessible = true }.get(output) as List<Cue>
        val text = cues.joinToString(" / ") { it.text.toString() }
        // An empty text prints (none). Because subtitleText keeps the last text, an unchanged text
        // prints nothing.
        if (text != subtitleText) out.println("subtitle view %.2f: %s".format(player.currentTime, text.ifEmpty { "(none)" }))
        subtitleText = text
    }

    /** H.264 and AAC decoders for Robolectric's MediaCodec shadows. */
    private fun installDecoders() {
        // The decoder cache and both shadow lists are cleared, so each start registers the two
        // decoders afresh.
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        // The video decoder writes nothing to its output buffer.
        addDecoder("example.avc", MediaFormat.MIMETYPE_VIDEO_AVC) { _, _ -> }
        // A decoded AAC frame: 1024 samples of 16-bit mono PCM.
        addDecoder("example.aac", MediaFormat.MIMETYPE_AUDIO_AAC) { _, output -> output.put(ByteArray(2048)) }
    }

    private fun addDecoder(name: String, mime: String, process: (ByteBuffer, ByteBuffer) -> Unit) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        // Only AVC gets Baseline and High profiles at level 5.1 and the flexible YUV420 colour
        // format; the AAC codec advertises just its MIME type.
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
        // Input and output buffers of 100 000 bytes each; every buffer is passed to process.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> process(input, output) })
    }
}
