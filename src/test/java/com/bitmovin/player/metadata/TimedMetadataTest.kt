/*
 * Plays metadata streams and checks the events printed for them: ID3 frames in HLS and event
 * messages in DASH, then SCTE tags in HLS. Each item is printed once when parsed and once when
 * reached. The reached line ends in the playback time at which it was reached.
 */
package com.bitmovin.player.metadata

import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.example.PlayerRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** The media is made by scripts/metadata-media.py. */
@RunWith(RobolectricTestRunner::class)
class TimedMetadataTest {
    private val media = File(javaClass.getResource("/player-media/clip.mp4")!!.toURI()).parentFile
    private val output = ByteArrayOutputStream()
    private val run = PlayerRun(PrintStream(output, true))

    /**
     * The space after prefix keeps a Metadata search from matching MetadataParsed lines.
     */
    private fun lines(prefix: String) = output.toString().lines().filter { it.startsWith("event $prefix ") }

    @Test
    fun reportsId3FramesAndEventMessagesAtTheirTimes() {
        // The output is not cleared between the two streams, so the lines of both streams are
        // checked together.
        val base = run.serve(media)
        for ((path, type) in listOf("metadata/id3.m3u8" to "hls", "metadata/emsg.mpd" to "dash")) {
            run.events.clear()
            run.start(PlayerConfiguration(), run.source(base + path, type))
            run.player.play()
            run.runUntil { run.ended() }
            run.player.destroy()
        }
        val parsed = lines("MetadataParsed")
        assertEquals(parsed.toString(), listOf(
            "event MetadataParsed ID3 0.50 [TXXX: description=cue: value=first at 0.5]",
            "event MetadataParsed ID3 2.50 [PRIV: owner=com.example data=second at 2.5]",
            "event MetadataParsed EMSG 2.50 [EMSG: scheme=urn:example:emsg, id=1, durationMs=500, value=1 data=emsg at 2.5]"
        ), parsed)
        val reached = lines("Metadata")
        // Cutting the trailing " at <time>" from each reached line must give the parsed lines,
        // without "Parsed", in the same order.
        assertEquals(parsed.map { it.replace("Parsed", "") }, reached.map { it.substringBeforeLast(" at ") })
        // each is reached once playback is at its time (the emulated audio clock moves in jumps)
        for (line in reached) {
            val (time, at) = Regex(" ([0-9.]+) \\[.* at ([0-9.]+)$").find(line)!!.destructured
            // Playback may trail the item's time by up to 0.05 s: a 2.50 item reached at 2.47
            // passes, while one reached at 2.44 fails.
            assertTrue(line, at.toDouble() >= time.toDouble() - 0.05)
        }
    }

    @Test
    fun reportsScteTagsOnceEachAtTheirCueTimes() {
        run.main(listOf("--serve", media.path, "metadata/scte.m3u8", "hls"))
        val tags = listOf("#EXT-X-DATERANGE:ID=\"ad1\"", "#EXT-X-CUE-OUT:DURATION=1", "#EXT-X-CUE-IN", "#EXT-X-SCTE35:CUE=")
        val times = listOf(0, 2, 3, 4)
        for (prefix in listOf("MetadataParsed", "Metadata")) {
            val events = lines(prefix)
            assertEquals(events.toString(), tags.size, events.size)
            // Both lists must hold the four tags in this order, at 0, 2, 3 and 4 s, printed with
            // two decimals.
            tags.forEachIndexed { i, tag -> assertTrue(events[i], events[i].startsWith("event $prefix SCTE ${times[i]}.00 [ScteTag(tag=$tag")) }
        }
        // reached at or after the cue: the seek to 2 s lands on the cue-out
        lines("Metadata").forEachIndexed { i, line -> assertTrue(line, line.substringAfterLast(" at ").toDouble() >= times[i]) }
    }
}
