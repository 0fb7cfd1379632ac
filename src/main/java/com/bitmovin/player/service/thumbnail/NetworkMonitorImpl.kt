package com.bitmovin.player.service.thumbnail

import android.content.Context
import android.net.Uri
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil
import java.net.URL

/**
 * Preview images from the loaded source's thumbnail track: a WebVTT file whose cues each name an
 * image, optionally with a `#xywh=x,y,w,h` area of a sprite, for their span of time. The file is
 * fetched on a thread of its own when the source loads; until then, and past the last cue, there
 * is no thumbnail. A file that can't be read is reported as a warning.
 */
internal class NetworkMonitorImpl(
    context: Context,
    private val eventEmitter: EventEmitter,
    private val deficiencyService: DeficiencyService
) : ComponentBase(), ThumbnailService {
    /**
     * Written by the fetching thread and read by getThumbnail on others. The list is only ever
     * replaced as a whole, and volatile makes each new list visible at once.
     */
    @Volatile
    private var thumbnails: List<Thumbnail> = listOf()

    private val sourceLoadedListener = OnSourceLoadedListener { event ->
        val url = event.sourceItem.thumbnailTrack?.url ?: return@OnSourceLoadedListener
        // Reading the file blocks, so it runs on a thread of its own.
        Thread {
            try {
                thumbnails = parse(URL(url).readText(), url)
            } catch (e: Exception) {
                // A failed fetch or parse leaves the current list in place and only reports a
                // warning.
                deficiencyService.reportDeficiency(WARNING, "thumbnail track not read", url)
            }
        }.start()
    }

    private val sourceUnloadedListener = OnSourceUnloadedListener { thumbnails = listOf() }

    override fun start() {
        super.start()
        eventEmitter.addEventListener(sourceLoadedListener)
        eventEmitter.addEventListener(sourceUnloadedListener)
    }

    override fun stop() {
        eventEmitter.removeEventListener(sourceLoadedListener)
        eventEmitter.removeEventListener(sourceUnloadedListener)
        super.stop()
    }

    /**
     * Cue spans are half-open: at a cue's end time, the next cue matches. Where cues overlap, the
     * first in file order wins.
     */
    override fun getThumbnail(time: Double): Thumbnail? = thumbnails.firstOrNull { time >= it.start && time < it.end }

    private companion object {
        const val WARNING = 5000

        /** The cues of a WebVTT thumbnail file; image paths are taken relative to the file's URL. */
        fun parse(vtt: String, baseUrl: String): List<Thumbnail> =
            vtt.replace("\r\n", "\n").split(Regex("\n\\s*\n")).mapNotNull { block ->
                val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // The timing line may sit anywhere in the block, so a cue identifier line before
                // it is skipped.
                val timing = lines.indexOfFirst { it.contains("-->") }
                val image = lines.getOrNull(timing + 1)
                // The timing check is needed: with no timing, timing + 1 is 0, and image would be
                // the block's first line. The header block and notes have no timing and are
                // dropped.
                if (timing < 0 || image == null) return@mapNotNull null
                // Cue settings after the first space are cut off. For example, "00:01.000 -->
                // 00:05.500" gives start 1.0 and end 5.5 seconds.
                val (start, end) = timing.let { lines[it].split("-->").map { t -> WebvttParserUtil.parseTimestampUs(t.trim().substringBefore(' ')) / 1e6 } }
                // The area must end the line. Without one, all four values are -1.
                val area = Regex("#xywh=(\\d+),(\\d+),(\\d+),(\\d+)$").find(image)?.groupValues?.drop(1)?.map { it.toInt() } ?: listOf(-1, -1, -1, -1)
                // The area fragment is cut off before resolving, so "img/a.jpg" next to
                // ".../thumbs.vtt" becomes ".../img/a.jpg".
                val uri = URL(URL(baseUrl), image.substringBefore("#xywh=")).toString()
                Thumbnail(start, end, uri, area[0], area[1], area[2], area[3])
            }
    }
}
