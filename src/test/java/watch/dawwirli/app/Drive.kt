/*
 * Helpers shared by the activity tests: clock control, WAV files, opening the player, and view
 * lookups. idle advances Robolectric's main-looper clock and runs whatever falls due. idleUntil
 * mixes that fake time with real time, so work on other threads, such as the HTTP server and the
 * player's loading, can finish between checks.
 */
package watch.dawwirli.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Idles the main looper for [ms] of the clock. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper in 10 ms steps until [done] holds; false after [seconds] of real time. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
        if (System.nanoTime() > end) return false
        idle(10)
        // The short real sleep lets background threads progress, since the fake clock alone never
        // waits for them.
        Thread.sleep(1)
    }
    return true
}

/** Writes [seconds] of silence as a PCM WAV at 8 kHz, mono, 16-bit, which ExoPlayer plays without a codec. */
fun wav(file: File, seconds: Int): File {
    // 8000 samples a second at 2 bytes each is 16,000 bytes per second, so 100 s gives 1,600,000
    // bytes of data.
    val data = seconds * 16_000
    val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // The 44-byte header: RIFF size 36 + data, fmt chunk of 16, format 1 (PCM), 1 channel, 8000
    // Hz, byte rate 16,000, block align 2, 16 bits, then the data size.
    h.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    file.outputStream().use { it.write(h.array()); it.write(ByteArray(data)) }
    return file
}

fun openPlayer(payload: String?): ActivityController<PlayerActivity> = Robolectric.buildActivity(
    PlayerActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("payload", payload)
).setup()

/**
 * The WebView is expected to be the content view's first child.
 */
fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

fun PlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/**
 * The !! throws if the PlayerView has no player attached yet.
 */
val PlayerActivity.exo: Player get() = findViewById<PlayerView>(R.id.playerView).player!!
