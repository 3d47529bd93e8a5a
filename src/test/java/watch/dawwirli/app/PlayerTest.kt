/*
 * Robolectric tests of PlayerActivity against a MediaServer serving a TemporaryFolder. They cover
 * request URLs, payload fallbacks, live streams, resume marks, the Next button, subtitles,
 * downloads and double-tap seeking. Each test writes silent WAV files named as the server looks
 * them up, opens the player with a JSON payload through openPlayer, and drives it through exo.
 * start sets the media property before any player opens and stop clears it, so each test talks to
 * its own server.
 */
package watch.dawwirli.app

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.MediaServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var server: MediaServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * %d is filled by format with epIndex. The top-level season is 2, and e2 overrides it with its
     * own season 3.
     */
    private val series = """{"t":"vod","kind":"series","id":"e1","ext":"wav","title":"S","show":"Show","season":2,
        "episodes":[{"id":"e1","ext":"wav","num":1},{"id":"e2","ext":"wav","num":2,"season":3}],"epIndex":%d}"""

    @Before fun start() {
        server = MediaServer(dir.root)
        System.setProperty("dawwirli.media", server.url)
    }

    @After fun stop() { server.stop(); System.clearProperty("dawwirli.media") }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.uri() = exo.currentMediaItem!!.localConfiguration!!.uri.toString()
    /** Pauses the player and waits until it is ready. */
    private fun PlayerActivity.ready() { exo.pause(); assertTrue(idleUntil { exo.playbackState == Player.STATE_READY }) }
    /** Pauses the player at [ms] and lets the 3 s ticker run. */
    private fun PlayerActivity.pauseAt(ms: Long) {
        // The seek happens while paused, so the position is exact. The 3 s of clock then let the
        // periodic work run once at that position.
        exo.pause(); exo.seekTo(ms); ready()
        assertEquals(ms, exo.currentPosition)
        idle(3_000)
    }

    @Test fun watchPlaysTheItemWithTheAppsUserAgent() {
        // The space in the id checks encoding: a b becomes a+b in the query.
        wav(dir.newFile("movie_a b.wav"), 120)
        val p = openPlayer("""{"t":"vod","kind":"movie","id":"a b","ext":"wav","title":"فيلم"}""").get()
        assertEquals("فيلم", p.text(R.id.titleTx))
        assertEquals("${server.url}/raw?kind=movie&id=a+b&ext=wav", p.uri())
        p.ready()
        assertTrue(server.log.any { it.startsWith("GET /raw?kind=movie&id=a+b&ext=wav UA=Dawwirli-Android/1.2 (3)") })
        p.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(p.isFinishing)
    }

    @Test fun missingOrBrokenPayloadsFallBackToDefaults() {
        for (payload in listOf(null, "not json")) {
            val p = openPlayer(payload).get()
            // Both a null payload and text that is not JSON give kind movie, an empty id, ext mkv
            // and an empty title.
            assertEquals("${server.url}/raw?kind=movie&id=&ext=mkv", p.uri())
            assertEquals("", p.text(R.id.titleTx))
        }
    }

    @Test fun liveStreamsHaveNoNextNoResumeAndNoDownload() {
        wav(dir.newFile("live_s 1.wav"), 100)
        val live = openPlayer("""{"t":"live","streamId":"s 1","title":"News","source":""}""")
        val p = live.get()
        // The space in the stream id is encoded, and an empty source adds no source parameter; a
        // non-empty one does (see the last line).
        assertEquals("${server.url}/hls?stream_id=s+1", p.uri())
        assertEquals("News", p.text(R.id.titleTx))
        p.pauseAt(40_000)
        assertFalse(p.shown(R.id.nextBtn))
        p.findViewById<View>(R.id.downloadBtn).performClick()
        assertEquals("لا يمكن تحميل بث مباشر", ShadowToast.getTextOfLatestToast())
        // Stopping a live stream leaves the resume store empty.
        live.pause().stop()
        assertEquals(0, Resume.mapJson(app).length())
        assertEquals("${server.url}/hls?stream_id=s1&source=b+2", openPlayer("""{"t":"live","streamId":"s1","source":"b 2"}""").get().uri())
    }

    @Test fun resumeIsSavedOnStopAndOfferedOnTheNextOpen() {
        wav(dir.newFile("movie_m1.wav"), 120)
        val movie = """{"kind":"movie","id":"m1","ext":"wav","title":"M"}"""
        val first = openPlayer(movie)
        first.get().pauseAt(45_000)
        first.pause().stop().destroy()
        // Stopping at 45 s saved a mark of 45,000 ms.
        assertEquals(45_000, Resume.positionMs(app, "movie", "m1"))
        val saved = Resume.mapJson(app).getJSONObject("movie:m1")
        var opened = 0L
        fun reopen(check: (PlayerActivity) -> Unit) {
            // The same mark is saved again before each open, so every case starts from 45 s
            // whatever the case before it did.
            Resume.save(app, saved)
            opened = SystemClock.uptimeMillis()
            val c = openPlayer(movie)
            // The label shows 45,000 ms as 0:45.
            assertEquals("استئناف من 0:45", c.get().text(R.id.resumeGo))
            assertTrue(c.get().shown(R.id.resumeBar))
            check(c.get())
            assertFalse(c.get().shown(R.id.resumeBar))
            c.pause().stop().destroy()
        }
        reopen { p ->
            p.ready()
            p.findViewById<View>(R.id.resumeGo).performClick()
            assertEquals(45_000, p.exo.currentPosition)
        }
        reopen { p -> p.findViewById<View>(R.id.resumeRestart).performClick() }
        // Left alone, the bar is still shown 9.5 s after opening and gone by 10.5 s, so it hides
        // itself in between. uptimeMillis is the fake clock that idle advances.
        reopen { p ->
            idleUntil { SystemClock.uptimeMillis() - opened >= 9_500 }
            assertTrue(p.shown(R.id.resumeBar))
            idleUntil { SystemClock.uptimeMillis() - opened >= 10_500 }
        }
    }

    @Test fun progressIsKeptOnlyInsideTheSaveWindow() {
        wav(dir.newFile("movie_m1.wav"), 120)
        val movie = """{"kind":"movie","id":"m1","ext":"wav"}"""
        // On a 120 s item with a 40 s mark, pausing at 20 s or at 70 s and stopping leaves
        // positionMs at 0, while 45 s was kept in the test above.
        for (at in listOf(20_000L, 70_000L)) {
            Resume.save(app, JSONObject("""{"kind":"movie","id":"m1","t":40,"at":1}"""))
            val p = openPlayer(movie)
            p.get().pauseAt(at)
            p.pause().stop()
            assertEquals(0, Resume.positionMs(app, "movie", "m1"))
        }
        // No file exists for gone, so the player never plays it, and stopping keeps the earlier 40
        // s mark.
        Resume.save(app, JSONObject("""{"kind":"movie","id":"gone","t":40,"at":1}"""))
        openPlayer("""{"kind":"movie","id":"gone"}""").pause().stop()
        assertEquals(40_000, Resume.positionMs(app, "movie", "gone"))
    }

    @Test fun episodesShowNextNearTheEndAndAdvance() {
        wav(dir.newFile("series_e1.wav"), 120); wav(dir.newFile("series_e2.wav"), 120)
        val p = openPlayer(series.format(0)).get()
        // The title is built from the show and the episode number, not from the payload's title.
        assertEquals("Show • ح1", p.text(R.id.titleTx))
        // At 29 s of 120 the Next button is hidden and at 40 s it shows. The ticker also saved 40
        // s without a stop.
        p.pauseAt(29_000)
        assertFalse(p.shown(R.id.nextBtn))
        p.pauseAt(40_000)
        assertTrue(p.shown(R.id.nextBtn))
        assertEquals(40_000, Resume.positionMs(app, "series", "e1"))
        // Next clears e1's mark and loads e2.
        p.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(0, Resume.positionMs(app, "series", "e1"))
        assertEquals("Show • ح2", p.text(R.id.titleTx))
        assertEquals("${server.url}/raw?kind=series&id=e2&ext=wav", p.uri())
        // e2 is the last episode, so even near its end there is no Next button.
        p.pauseAt(110_000)
        assertFalse(p.shown(R.id.nextBtn))

        val ends = openPlayer(series.format(0)).get()
        // Playing from 119.5 s to the end moves on to e2 by itself.
        ends.pauseAt(119_500); ends.exo.play()
        assertTrue(idleUntil { ends.text(R.id.titleTx) == "Show • ح2" })
        // The subtitle lookups carry season 2 for e1 and e2's own season 3.
        assertTrue(server.log.any { it.startsWith("GET /api/subtitles?id=e1&kind=series&title=Show&s=2&e=1 ") })
        assertTrue(server.log.any { it.startsWith("GET /api/subtitles?id=e2&kind=series&title=Show&s=3&e=2 ") })
    }

    @Test fun episodeIndexOutOfRangeOrUnsetPlaysThePayloadWithoutNext() {
        wav(dir.newFile("series_e1.wav"), 120)
        // Index 5 is past the two episodes and -1 is unset; both play the payload's own item with
        // its title and no Next button.
        for (index in listOf(5, -1)) {
            val p = openPlayer(series.format(index)).get()
            assertEquals("S", p.text(R.id.titleTx))
            p.pauseAt(110_000)
            assertFalse(p.shown(R.id.nextBtn))
        }
    }

    @Test fun subtitleIsAttachedKeepingThePosition() {
        wav(dir.newFile("movie_m1.wav"), 120)
        dir.newFile("movie_m1.ar.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:05.000\nمرحبا\n")
        val p = openPlayer("""{"kind":"movie","id":"m1","ext":"wav","title":"M"}""").get()
        // Seeking before the subtitle arrives shows that attaching it keeps the 20 s position and
        // the same media URL.
        p.exo.pause(); p.exo.seekTo(20_000)
        assertTrue(idleUntil { p.exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.isNotEmpty() })
        val sub = p.exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0]
        assertEquals("${server.url}/subs/movie_m1.ar.vtt", sub.uri.toString())
        assertEquals(MimeTypes.TEXT_VTT, sub.mimeType)
        assertEquals("ar", sub.language)
        assertEquals(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_AUTOSELECT, sub.selectionFlags)
        assertEquals("${server.url}/raw?kind=movie&id=m1&ext=wav", p.uri())
        assertEquals(20_000, p.exo.currentPosition)
        // A movie's lookup has no season or episode parameters.
        assertTrue(server.log.any { it.startsWith("GET /api/subtitles?id=m1&kind=movie&title=M UA") })
    }

    @Test fun noSubtitleWithoutATrackOrForAnItemLeftMeanwhile() {
        wav(dir.newFile("series_e1.wav"), 120); wav(dir.newFile("series_e2.wav"), 120)
        // Only e1 has a subtitle file. The player leaves e1 at once, so e1's answer arrives for an
        // item no longer playing, and e2 has none.
        dir.newFile("series_e1_s2_e1.vtt").writeText("WEBVTT\n")
        val p = openPlayer(series.format(0)).get()
        p.findViewById<View>(R.id.nextBtn).performClick()
        p.ready()
        // Both lookups have been served; the extra second gives a late answer time to be applied.
        assertTrue(idleUntil { server.log.count { "/api/subtitles" in it } == 2 })
        idle(1_000)
        assertEquals("${server.url}/raw?kind=series&id=e2&ext=wav", p.uri())
        assertTrue(p.exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.isEmpty())
        assertNull(p.exo.playerError)
    }

    @Test fun downloadStartsOnlyOnceTheServerHoldsACopy() {
        wav(dir.newFile("film_m1.WAV"), 120)
        // The title starts with #, holds punctuation and is 101 characters long. The expected name
        // drops #, :, ( , ) and /, and loses the leading space, giving Über-Film_2.0 Part1 padded
        // with x to 80 characters.
        val title = "#" + " Über-Film_2.0: (Part/1) ".padEnd(100, 'x')
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // An item the server holds no copy of shows the not-ready toast and queues no download.
        openPlayer("""{"kind":"film","id":"none"}""").get().findViewById<View>(R.id.downloadBtn).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast().startsWith("العمل غير مُجهّز للتنزيل بعد") })
        assertEquals(0, dm.requestCount)

        val p = openPlayer("""{"kind":"film","id":"m1","ext":"WAV","title":"$title"}""").get()
        // Playing to the end makes the server send the file's last byte, which is when it makes
        // the download copy.
        p.pauseAt(119_500); p.exo.play()
        assertTrue(idleUntil { p.exo.playbackState == Player.STATE_ENDED })
        p.findViewById<View>(R.id.downloadBtn).performClick()
        assertTrue(idleUntil { dm.requestCount == 1 })
        assertEquals("بدأ التحميل — يظهر بالإشعارات ومجلد التنزيلات", ShadowToast.getTextOfLatestToast())
        val safe = "Über-Film_2.0 Part1 ".padEnd(80, 'x')
        val req = shadowOf(dm.getRequest(0))
        // The key maps kind film to movie and lowercases the extension: movie_m1_wav.
        assertEquals("${server.url}/download/movie_m1_wav?name=" + java.net.URLEncoder.encode(safe, "UTF-8"), req.uri.toString())
        // The file goes to the public Downloads folder with .mp4, whatever the source extension.
        assertTrue(req.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/$safe.mp4"))
        assertTrue(req.requestHeaders.any { it.first == "User-Agent" && it.second == "Dawwirli-Android/1.2 (3)" })
        assertTrue(server.log.any { it.startsWith("HEAD /download/movie_m1_wav UA=Dawwirli-Android/1.2 (3)") })
    }

    @Test fun doubleTapsSeekTenSecondsAndTapsReachThePlayerView() {
        wav(dir.newFile("movie_m1.wav"), 120)
        val p = openPlayer("""{"kind":"movie","id":"m1","ext":"wav"}""").get()
        p.pauseAt(15_000)
        val view = p.findViewById<View>(R.id.playerView)
        // t gives each event a time, 60 ms apart, so two taps fall close enough to count as a
        // double tap.
        var t = SystemClock.uptimeMillis()
        fun tap(x: Float) {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.height / 4f, 0)); t += 60
            }
        }
        val right = view.width * 0.75f; val left = view.width * 0.25f
        // A double tap on the right half seeks forward 10 s: 15 s becomes 25 s.
        tap(right); tap(right)
        assertEquals(25_000, p.exo.currentPosition)
        // Left double taps, each after a 1 s gap, seek back: 25 to 15, then 5, then 0, clamped at
        // the start.
        for (expected in listOf(15_000L, 5_000L, 0L)) { t += 1000; tap(left); tap(left); assertEquals(expected, p.exo.currentPosition) }
        idle(1_000)
        val bar = p.findViewById<View>(R.id.topBar).visibility
        // A single tap after a gap toggles the top bar's visibility once the second has passed.
        t += 1000; tap(left); idle(1_000)
        assertNotEquals(bar, p.findViewById<View>(R.id.topBar).visibility)
    }
}
