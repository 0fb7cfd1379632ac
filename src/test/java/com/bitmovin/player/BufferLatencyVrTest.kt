/*
 * Each test runs the example in one mode and reads its printed lines. These lines give buffer
 * levels before and after preloading, live latency with its target and playback speed, and the
 * viewing direction built from device, drag and move turns.
 */
package com.bitmovin.player

import com.bitmovin.player.example.PlayerRun
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** The buffer, low-latency and VR calls through the player example, on media served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BufferLatencyVrTest {
    private val media = File(javaClass.getResource("/player-media/clip.mp4")!!.toURI()).parentFile
    private val output = ByteArrayOutputStream()
    private val run = PlayerRun(PrintStream(output, true))

    private fun lines(prefix: String) = output.toString().lines().filter { it.startsWith(prefix) }

    @Test
    fun preloadLoadsUpToTheTargetLevelBeforePlay() {
        run.main(listOf("--serve", media.path, "--buffer", "dash/clip.mpd", "dash"))
        val text = output.toString()
        // without preload at most one 1 s segment loads; a 2 s target keeps two, a 3 s target three
        assertTrue(text, Regex("before preload: audio=[01].00/50.0 video=[01].00/50.0 .*loading=false").containsMatchIn(text))
        // Preloading to a 2 s target must fill both buffers to 2.00 and set the load control's
        // minimum and maximum to 2.0.
        assertTrue(text, lines("buffer preloaded").single().contains("audio=2.00/2.0 video=2.00/2.0 loadControl(min=2.0 max=2.0"))
        assertTrue(text, lines("buffer target 3").last().contains("audio=3.00/3.0 video=3.00/3.0"))
        // The 3 s target must be reached before Play, so the buffer fills ahead of playback.
        assertTrue(text, text.indexOf("buffer target 3") < text.indexOf("event Play"))
        assertTrue(text, run.events.contains("PlaybackFinished"))
    }

    @Test
    fun catchUpPlaysFasterUntilNearTheTargetLatency() {
        run.main(listOf("--serve", media.path, "--live", "live/live.mpd", "dash"))
        // Each live line gives group 1 latency, group 2 target and group 3 speed; lines without
        // them are skipped.
        val latencies = lines("live ").mapNotNull { Regex("latency=([0-9.]+) target=([0-9.]+) speed=([0-9.]+)").find(it)?.groupValues }
        val text = output.toString()
        assertTrue(text, latencies.first()[1].toDouble() > 3.5)
        assertTrue(text, latencies.any { it[3] == "2.0" })
        // Latency must start above 3.5 s and speed must reach 2.0 on the way. The last line must
        // be back at speed 1.0 with latency between 3.0 and 3.5 s.
        assertTrue(text, latencies.last()[1].toDouble() in 3.0..3.5 && latencies.last()[3] == "1.0")
    }

    @Test
    fun gyroscopeTouchAndMovesTurnTheViewingDirection() {
        run.main(listOf("--serve", media.path, "--vr", "dash/clip.mpd", "dash"))
        val text = output.toString()
        assertTrue(text, text.contains("provider=OrientationSensorImpl"))
        assertTrue(text, text.contains("vr device at yaw 45.0: pitch=0.0 roll=0.0 yaw=-45.0"))
        assertTrue(text, text.contains("vr after a drag: pitch=10.0 roll=0.0 yaw=-65.0"))
        // A device at yaw 45 shows as yaw -45. The drag adds pitch 10 and yaw -20, and the move
        // brings yaw to -60, which the stereo renderer receives.
        assertTrue(text, text.contains("vr moved: pitch=10.0 roll=0.0 yaw=-60.0"))
        assertTrue(text, text.contains("renderer: pitch=10.0 roll=0.0 yaw=-60.0 stereo=true"))
        assertTrue(text, text.contains("threshold=2.0 interval=100.0 stereo=true"))
    }
}
