/*
 * Launches the app as the launcher would under Robolectric and follows the splash to the main
 * screen. It then calls the web bridge's play with a JSON payload, which opens the player, and
 * prints a status line whenever what the player shows changes. A temporary folder holds two silent
 * 100 s WAV episodes and one subtitle file, and MediaServer serves that folder at the URL put in
 * the dawwirli.media property. The run stops when playback goes idle, when it ends with no Next
 * button, or after 60 s of real time, and then prints the server's request log.
 */
package watch.dawwirli.app

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.media3.common.Player
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaServer
import java.io.File
import java.nio.file.Files

/**
 * The README's run (not a test: Surefire picks it only by name): starts the app in Robolectric as the
 * launcher would, with the media server's stand-in serving a folder of samples, plays the web page's
 * part with a payload (-Ddawwirli.payload, by default a series of two episodes), and prints what the
 * app shows as it goes.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test fun run() {
        val dir = Files.createTempDirectory("dawwirli-media").toFile()
        // Files are named kind_id.ext so that the server finds them for the kind, id and ext the
        // payload gives.
        wav(File(dir, "series_e1.wav"), 100); wav(File(dir, "series_e2.wav"), 100)
        // The name carries season 1 and episode 1, so only the first episode of the default
        // payload gets a subtitle track.
        File(dir, "series_e1_s1_e1.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:05.000\nمرحبا\n")
        val server = MediaServer(dir)
        System.setProperty("dawwirli.media", server.url)
        // The default payload has epIndex 0, so e1 plays first and e2 is the episode after it.
        val payload = System.getProperty("dawwirli.payload") ?: """{"t":"vod","kind":"series","id":"e1","ext":"wav",
            "title":"حكاية","show":"حكاية","season":1,"epIndex":0,"episodes":[{"id":"e1","ext":"wav","num":1},{"id":"e2","ext":"wav","num":2}]}"""

        // Robolectric only records startActivity intents, so each one is built here through setup
        // (create, start, resume). The intent must name an explicit component.
        fun start(intent: Intent): Activity {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get().also { println("started ${type.simpleName}") }
        }
        val app = RuntimeEnvironment.getApplication()
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val main = start(shadowOf(splash).nextStartedActivity) as MainActivity
        val web = main.web()
        println("web view: ${shadowOf(web).lastLoadedUrl}")
        (shadowOf(web).getJavascriptInterface("DawwirliNative") as MainActivity.Bridge).play(payload)
        val player = start(shadowOf(main).nextStartedActivity) as PlayerActivity

        var last = ""
        idleUntil(60) {
            val exo = player.exo
            val item = exo.currentMediaItem?.localConfiguration
            // The list is indexed by Media3's playbackState, 1 idle through 4 ended, so slot 0 is
            // never used.
            val now = "player: ${player.findViewById<TextView>(R.id.titleTx).text} | ${item?.uri} | " +
                listOf("", "idle", "buffering", "ready", "ended")[exo.playbackState] +
                (if (player.shown(R.id.resumeBar)) " | resume bar: " + player.findViewById<TextView>(R.id.resumeGo).text else "") +
                (if (player.shown(R.id.nextBtn)) " | Next button" else "") +
                item?.subtitleConfigurations.orEmpty().joinToString("") { " | subtitle ${it.language}: ${it.uri}" } +
                (exo.playerError?.let { " | error: ${it.errorCodeName}" } ?: "")
            // Only changes are printed, so a steady state gives one line.
            if (now != last) println(now)
            last = now
            // && binds tighter than ||, so an ended item with the Next button still showing keeps
            // the loop going.
            exo.playbackState == Player.STATE_IDLE || exo.playbackState == Player.STATE_ENDED && !player.shown(R.id.nextBtn)
        }
        println("media server's log:")
        server.log.forEach { println("  $it") }
        server.stop()
    }
}
