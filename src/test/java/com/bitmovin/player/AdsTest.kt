/*
 * Plays a progressive clip with the example's ad schedule and checks the ad events in order: two
 * ads scheduled, a played break, a failing break, another played break and a skipped break. It
 * also checks that each finished ad reported its quartiles, that a click was printed and that the
 * state is back to content afterwards.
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
class AdsTest {
    private val media = File(javaClass.getResource("/player-media/clip.mp4")!!.toURI()).parentFile
    private val output = ByteArrayOutputStream()
    private val run = PlayerRun(PrintStream(output, true))

    @Test
    fun playsScheduledAdsInPlaceOfContent() {
        run.main(listOf("--serve", media.path, "--ads", "start/ad", "clip.mp4", "progressive"))
        // Under the test clock content time moves in jumps: ads due together play one after another, those
        // passed at the end after it.
        val ads = run.events.filter { it.startsWith("Ad") && it != "AdClicked" }
        val played = listOf("AdBreakStarted", "AdStarted", "AdFinished", "AdBreakFinished")
        assertEquals(
            listOf("AdScheduled", "AdScheduled") + played + listOf("AdError", "AdBreakFinished") + played +
                listOf("AdBreakStarted", "AdStarted", "AdSkipped", "AdBreakFinished"),
            ads.filter { it != "AdQuartile" },
        )
        val quartiles = "AdStarted, AdQuartile, AdQuartile, AdQuartile, AdFinished"
        // Exactly two sequences match, from the two finished ads; the skipped ad ends in AdSkipped
        // and cannot match.
        assertEquals(ads.toString(), 2, Regex(quartiles).findAll(ads.toString()).count())
        val text = output.toString()
        assertTrue(text, text.contains("AdClicked (isAd=true"))
        // Seeking during the ad is ignored; content resumes where the ads stopped it.
        assertTrue(text, Regex("during the ad after seek\\(3.0\\) and pause: isAd=true time=0\\.[0-9]+ adView=true paused=true").containsMatchIn(text))
        // The backreference makes Play print the same time as the break's end.
        assertTrue(text, Regex("AdBreakFinished \\(isAd=true time=([0-9.]+)\\)\nevent Play \\1\n").findAll(text).count() >= 1)
        assertTrue(text, text.contains("state: isAd=false adView=false"))
    }
}
