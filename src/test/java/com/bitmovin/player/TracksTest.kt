/*
 * Each test runs the example's tracks mode once on a locally served DASH source and reads what it
 * printed. The first test checks when the subtitle view shows and clears each cue, and the second
 * checks a subtitle added after load. The third checks the track and quality lists, change events,
 * the bitrate cap and thumbnail lookup.
 */
package com.bitmovin.player

import com.bitmovin.player.example.PlayerRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /** The example's tracks run on the test source; returns what it printed. */
    private fun tracksRun(): String {
        val media = File(javaClass.getResource("/player-media/tracks/clip.mpd")!!.toURI()).parentFile
        val output = ByteArrayOutputStream()
        PlayerRun(PrintStream(output, true)).main(listOf("--serve", media.path, "--tracks", "clip.mpd", "dash"))
        return output.toString()
    }

    @Test
    fun subtitleViewShowsEachCueAtItsTimeUntilTheSubtitleIsRemoved() {
        val text = tracksRun()
        // subtitles-en.vtt: Hello 0.5-1.5 s, Goodbye 2.0-3.0 s; after the seek back to 0 the run
        // plays on and removes the subtitle after 2.5 s
        val shown = Regex("subtitle view ([0-9.]+): (.*)").findAll(text.substringAfter("event Seeked").substringBefore("addSubtitle")).map { it.groupValues[1].toDouble() to it.groupValues[2] }.toList()
        assertEquals(text, listOf("Hello", "(none)", "Goodbye", "(none)"), shown.map { it.second })
        // Each change must come within 0.1 s after it is due: Hello at 0.5, clear at 1.5, Goodbye
        // at 2.0, and clear at 2.5 when the subtitle is removed before Goodbye's end.
        listOf(0.5, 1.5, 2.0, 2.5).zip(shown) { due, (time, _) -> assertTrue(text, time >= due && time < due + 0.1) }
        assertTrue(text, text.indexOf("event SubtitleChanged sub-en -> null") < text.lastIndexOf("subtitle view"))
    }

    @Test
    fun aSubtitleAddedAfterLoadShowsItsCuesOnceChosenWithAudioPositionAndPlayStateKept() {
        val text = tracksRun()
        // added starts after the add's report and the subtitle list, so the checks below read only
        // later lines.
        val added = text.substringAfter("addSubtitle returned a controller\nsubtitles: sub-added/Added/en\n")
        // Groups: time and state before the add, then time and state after it.
        val (timeBefore, before, timeAfter, after) = Regex("before the add: time=([0-9.]+) (.*); after it: time=([0-9.]+) (.*)").find(added)!!.destructured
        assertEquals(text, "audio=3 playing=true", before)
        assertEquals(text, before, after)
        // Adding may move time forward by at most 0.1 s and never back.
        assertTrue(text, timeAfter.toDouble() - timeBefore.toDouble() in 0.0..0.1)
        assertTrue(text, added.contains("engine text=[sub-added]"))
        // subtitles-added.vtt: Added one 0.5-1.5 s, Added two 2.0-3.0 s, after a seek back to the start
        val shown = Regex("subtitle view ([0-9.]+): (.*)").findAll(added).map { it.groupValues[1].toDouble() to it.groupValues[2] }.toList()
        assertEquals(text, listOf("Added one", "(none)", "Added two", "(none)"), shown.map { it.second })
        // Here the second cue runs to its end, so the last clear is due at 3.0.
        listOf(0.5, 1.5, 2.0, 3.0).zip(shown) { due, (time, _) -> assertTrue(text, time >= due && time < due + 0.1) }
    }

    @Test
    fun switchesTracksAndQualitiesCapsTheBitrateAndReadsThumbnails() {
        val text = tracksRun()
        // Each line only has to occur somewhere in the output; their order is not checked.
        for (line in listOf(
            "audio: 2/en/en, 3/pt/pt",
            "subtitles: sub-en/English/en",
            "video qualities: 0/320x240/120000, 1/160x120/40000",
            // automatic selection first takes the higher quality, with no subtitle shown
            "playing video=0/320x240 audio=2 engine text=[null]",
            "event AudioChanged 2 -> 3", "event SubtitleChanged null -> sub-en", "event VideoQualityChanged null -> 1",
            "event VideoPlaybackQualityChanged 0 -> 1", "event AudioPlaybackQualityChanged 2 -> 3",
            "tracks: audio=3 subtitle=sub-en videoQuality=1 audioQuality=null playing video=1/160x120 audio=3 engine text=[sub-en]",
            // automatic again, under a cap below the higher quality, after a seek back to the start
            "event VideoQualityChanged 1 -> null",
            "tracks: audio=3 subtitle=sub-en videoQuality=null audioQuality=null playing video=1/160x120 audio=3 engine text=[sub-en]",
            "event SubtitleChanged sub-en -> null",
            "tracks: audio=3 subtitle=null videoQuality=null audioQuality=null playing video=1/160x120 audio=3 engine text=[null]",
            "events after unknown ids: []",
            "subtitle file loaded: 1 time(s)",
            "/sprite.jpg 0,0 80x60 0.0-1.0", "/sprite.jpg 0,60 80x60 2.0-3.0", "thumbnail 9.0: null",
            "event PlaybackFinished"
        )) assertTrue("$line in\n$text", text.contains(line))
    }
}
