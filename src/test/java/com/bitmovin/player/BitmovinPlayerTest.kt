/*
 * Runs the player example, or the player directly, on locally served media and checks events and
 * printed state. The tests cover each streaming format through its controls, a source given by an
 * app configuration map, the defaults read from such a map, cache filling and the handling of bad
 * input. run.events collects event names and run.times collects playback times, and ordered checks
 * an order among the events.
 */
package com.bitmovin.player

import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.example.PlayerRun
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.valrolin.ConfigurationParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class BitmovinPlayerTest {
    private val media = File(javaClass.getResource("/player-media/clip.mp4")!!.toURI()).parentFile
    private val output = ByteArrayOutputStream()
    private val run = PlayerRun(PrintStream(output, true))

    /**
     * Asserts that the names appear in run.events in this order, not necessarily next to each
     * other, with each searched only after the previous match. Example: events [A, X, B, A] with
     * names B, A finds B at 2, then A at 3, and passes.
     */
    private fun ordered(vararg names: String) {
        var index = 0
        for (name in names) {
            index = run.events.subList(index, run.events.size).indexOf(name).let {
                assertTrue("$name after ${run.events.take(index)} in ${run.events}", it >= 0)
                index + it + 1
            }
        }
    }

    @Test
    fun playsEachFormatWithItsControls() {
        for ((path, type) in listOf("clip.mp4" to "progressive", "dash/clip.mpd" to "dash", "hls/clip.m3u8" to "hls", "smooth/clip.ism/Manifest" to "smooth")) {
            // Cleared so the order and time checks see only this format's run; output is reset at
            // the end for the same reason.
            run.events.clear()
            run.times.clear()
            run.main(listOf("--serve", media.path, path, type))
            ordered("SourceLoaded", "Play", "Playing", "Paused", "Play", "Seek", "Seeked", "PlaybackFinished", "SourceUnloaded")
            // Time must rise at least once and finish at 2.0 s or more, so playback really moved.
            assertTrue(run.times.toString(), run.times.zipWithNext().any { (a, b) -> b > a } && run.times.last() >= 2.0)
            val text = output.toString()
            assertTrue(text, text.contains("volume=40 muted=true speed=1.0 engine(volume=0.0"))
            // Unmuted at speed 2, the engine volume of 0.4 is the player volume of 40 on a 0 to 1
            // scale.
            assertTrue(text, text.contains("volume=40 muted=false speed=2.0 engine(volume=0.4 speed=2.0)"))
            assertTrue(text, Regex("after seek time=2\\.0").containsMatchIn(text))
            assertTrue(text, Regex("duration=4\\.0[0-9]* playing=false paused=true").containsMatchIn(text))
            assertEquals(true, run.player.isDestroyed)
            output.reset()
        }
    }

    @Test
    fun playsTheSourceOfAnAppConfigMap() {
        run.main(listOf("--serve", media.path, "--config", "clip.mp4", "progressive"))
        ordered("SourceLoaded", "Play", "Playing", "PlaybackFinished")
        assertTrue(output.toString().contains("title=The Show description=Episode 1 type=PROGRESSIVE autoplay=true"))
    }

    @Test
    fun readsAnAppConfigWithoutIsLiveAsVodAndWithoutAutoplayAsNoAutoplay() {
        val parser = ConfigurationParser(JavaOnlyMap.of("source", JavaOnlyMap.of("url", "http://host/clip.mp4"), "playback", JavaOnlyMap()))
        assertEquals("VOD", parser.streamType)
        assertFalse(parser.autoPlay)
    }

    @Test
    fun fillsTheCacheOfItsConfigurationWhilePlaying() {
        val context = RuntimeEnvironment.getApplication()
        // NoOpCacheEvictor never evicts, so after a full play the cache size must equal the clip's
        // file size.
        val cache = SimpleCache(File(context.cacheDir, "media"), NoOpCacheEvictor(), ExoDatabaseProvider(context))
        val configuration = PlayerConfiguration().apply { tweaksConfiguration.exoPlayerCache = cache }
        run.start(configuration, run.source(run.serve(media) + "clip.mp4", "progressive"))
        run.player.play()
        run.runUntil { run.events.contains("PlaybackFinished") }
        assertEquals(File(media, "clip.mp4").length(), cache.cacheSpace)
        run.player.destroy()
    }

    @Test
    fun reportsMistakesWithoutCrashing() {
        val base = run.serve(media)
        run.start(PlayerConfiguration(), run.source(base + "missing.mp4", "progressive"))
        run.player.play()
        // A file the server lacks must end in an Error event instead of an exception.
        run.runUntil { run.events.contains("Error") }
        assertTrue(run.events.toString(), run.events.contains("Error"))

        try {
            run.player.setup(null)
            fail("setup(null) must throw")
        } catch (expected: IllegalArgumentException) {
        }
        try {
            run.player.load(SourceItem(null as String?))
            fail("a source without a type must throw")
        } catch (expected: PlayerErrorEvent) {
            assertEquals(1001, expected.errorEvent.code)
        }
        // Only two Error events may exist after the missing file and both rejected calls.
        assertEquals(2, run.events.count { it == "Error" })
        run.player.destroy()
    }
}
