/*
 * Tests casting through the example and the media info sent to a cast receiver. The first test
 * casts a configured progressive clip and takes playback back, checking the events at both ends,
 * what the receiver got and what the player reports while casting. The second checks content type,
 * custom data for a V3 and a V2 receiver, and content matching.
 */
package com.bitmovin.player

import com.bitmovin.player.cast.CastMediaInfoBuilder
import com.bitmovin.player.cast.GoogleCastReceiverVersion
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.example.PlayerRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    @Test
    fun castsToTheReceiverAndHandsPlaybackBack() {
        val media = File(javaClass.getResource("/player-media/clip.mp4")!!.toURI()).parentFile
        val output = ByteArrayOutputStream()
        val run = PlayerRun(PrintStream(output, true))
        run.main(listOf("--cast", "--serve", media.path, "--config", "clip.mp4", "progressive"))
        // TimeChanged is dropped so the fixed sequences do not depend on how often time was
        // reported.
        val events = run.events.filter { it != "TimeChanged" }
        val cast = events.indexOf("CastStart")
        assertEquals(events.toString(), listOf("CastStart", "CastWaitingForDevice", "Paused", "CastStarted"), events.subList(cast, cast + 4))
        // After casting stops the player seeks, plays locally and finishes; these must be the last
        // six events.
        assertEquals(events.toString(), listOf("CastStopped", "Seek", "Play", "Seeked", "Playing", "PlaybackFinished"), events.takeLast(6))
        val text = output.toString()
        // Groups: 1 is the content URL, 2 the request data and 3 the start position.
        val receiver = Regex("receiver: content=(\\S+) type=video/mp4 title=The Show customData=\\S+ requestData=(\\S+) position=(\\d+)").find(text)!!
        assertTrue(receiver.groupValues[1].endsWith("/clip.mp4"))
        assertTrue(receiver.groupValues[2], receiver.groupValues[2].contains("onTimeChanged"))
        assertTrue(text, receiver.groupValues[3].toLong() in 1990..2600)
        assertTrue(text, Regex("duration=5400.0 playing=false paused=true").containsMatchIn(text))
        assertTrue(text, text.contains("time=3.00 duration=5400.0 playing=true paused=false volume=40 muted=true"))
        assertTrue(text, text.contains("tracks: audio=[en, pt, es] subtitles=[off]\ntracks: audio=pt subtitle=off receiver=[2]\naddSubtitle while casting returned a controller"))
        assertTrue(text, Regex("seek target 3\\.5").containsMatchIn(text))
        assertFalse(run.player.isCasting)
    }

    @Test
    fun mediaInfoCarriesDrmForCafAndTheStartOffsetFromTheEnd() {
        val item = SourceItem("http://127.0.0.1:9/a.mpd").apply { addDRMConfiguration(WidevineConfiguration("http://127.0.0.1:9/license")) }
        val builder = CastMediaInfoBuilder(item)
        // Starting 30 before the end on a V3 receiver, the custom data holds the type, startOffset
        // -30, reference "end", and the protection system with its licence URL, slashes escaped.
        val caf = builder.build(GoogleCastReceiverVersion.V3, -30.0, TimelineReferencePoint.END)
        assertEquals("application/dash+xml", caf.contentType)
        assertEquals("""{"type":"dash","startOffset":-30,"startOffsetTimelineReference":"end","drm":[{"protectionSystem":"widevine","licenseUrl":"http:\/\/127.0.0.1:9\/license"}]}""", caf.customData.toString())
        // A V2 receiver gets only the stream type, without offset or DRM.
        assertEquals("""{"type":"dash"}""", builder.build(GoogleCastReceiverVersion.V2, 5.0, TimelineReferencePoint.START).customData.toString())
        assertTrue(builder.matchesContent(GoogleCastReceiverVersion.V3, caf.contentId))
        // A null content id does not match.
        assertFalse(builder.matchesContent(GoogleCastReceiverVersion.V3, null))
    }
}
