/*
 * Plays a movie, a series episode or a live stream described by a JSON "payload" intent extra,
 * through an ExoPlayer reading URLs built on `base`. onCreate parses the payload, builds the
 * player with a retrying HTTP source, wires the controls and gestures, then hands off to playLive
 * or playCurrent. playCurrent starts the stream at once, and a background subtitle lookup later
 * swaps in a media item that carries a subtitle track. A main-thread ticker saves resume progress
 * every 3 seconds and toggles the next button, while onEnded and playNext move `index` through
 * `episodes`. A download is queued with DownloadManager only after a HEAD request confirms that
 * the server copy exists.
 */
package watch.dawwirli.app

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    /**
     * Root for every request path (/raw, /hls, /download, /api/subtitles), which is appended
     * directly, so a trailing slash here would produce a double slash. It is read from a JVM
     * system property, with a fixed fallback.
     */
    private val base = System.getProperty("dawwirli.media") ?: "https://media.example"
    /**
     * Sent as User-Agent by the stream source, the HEAD check and the DownloadManager request; the
     * subtitle fetch through URL.readText does not set it.
     */
    private val UA = "Dawwirli-Android/1.2 (3)"

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var nextBtn: Button
    private lateinit var topBar: View
    private lateinit var titleTx: TextView
    private lateinit var resumeBar: View
    private lateinit var resumeGo: TextView
    private lateinit var resumeRestart: TextView

    /**
     * Assigned in onCreate before any other method reads it.
     */
    private lateinit var payload: JSONObject
    private var episodes: JSONArray? = null
    /**
     * -1 means no episode is selected, so currentEp returns the payload itself.
     */
    private var index: Int = -1
    /**
     * Blocks onEnded from handling STATE_ENDED twice; only playCurrent sets it back to false.
     */
    private var advancing = false

    // الحلقة الحالية (كائن موحّد)
    private fun currentEp(): JSONObject {
        // Builds a uniform episode object when index points into `episodes`. For example, payload
        // {show:"X", season:2} with episodes[0]={id:"a", num:5} gives kind series, id a, ext mkv,
        // season 2 (the episode has no season of its own), episode 5, and a title made of the show
        // name and the number. When index is out of range the payload itself is returned, so
        // movies are read straight from it.
        val arr = episodes
        return if (arr != null && index in 0 until arr.length()) {
            val e = arr.getJSONObject(index)
            val show = payload.optString("show").ifEmpty { payload.optString("title") }
            JSONObject().apply {
                put("kind", "series")
                put("id", e.optString("id"))
                put("ext", e.optString("ext", "mkv"))
                put("season", if (e.optInt("season") > 0) e.optInt("season") else payload.optInt("season"))
                put("episode", e.optInt("num"))
                put("show", show)
                put("title", "$show • ح${e.optInt("num")}")
                put("poster", payload.optString("poster"))
            }
        } else payload
    }

    /**
     * Runs on the main looper; the ticker reposts itself every 3000 ms until onDestroy removes it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() { saveProgress(false) ; maybeShowNext() ; handler.postDelayed(this, 3000) }
    }
    /**
     * Cached by updateNextButton so that maybeShowNext, called on every tick, does not recompute
     * it.
     */
    private var hasNext = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.playerView)
        nextBtn = findViewById(R.id.nextBtn)
        topBar = findViewById(R.id.topBar)
        titleTx = findViewById(R.id.titleTx)
        resumeBar = findViewById(R.id.resumeBar)
        resumeGo = findViewById(R.id.resumeGo)
        resumeRestart = findViewById(R.id.resumeRestart)

        // A missing or malformed extra becomes an empty object, so every later lookup falls back
        // to its default (kind movie, empty id).
        payload = try { JSONObject(intent.getStringExtra("payload") ?: "{}") } catch (e: Exception) { JSONObject() }
        episodes = payload.optJSONArray("episodes")
        index = payload.optInt("epIndex", -1)

        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(UA)
            .setAllowCrossProtocolRedirects(true)
        // إعادة محاولة صامتة عند انقطاع الشبكة بفواصل متزايدة
        val retry = object : DefaultLoadErrorHandlingPolicy(4) {
            // Backoff by attempt: error 1 waits 3000 ms, error 2 waits 8000, error 3 waits 20000,
            // and later errors wait 40000. The constructor argument 4 is the minimum retry count
            // given to the base policy.
            override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long = when {
                info.errorCount <= 1 -> 3000; info.errorCount == 2 -> 8000; info.errorCount == 3 -> 20000; else -> 40000
            }
        }
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory).setLoadErrorHandlingPolicy(retry))
            .build().also { exo ->
                playerView.player = exo
                // The live path only calls prepare, so this flag is what starts live playback.
                exo.playWhenReady = true
                exo.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onEnded() }
                })
            }
        // نمط الترجمة: نص أبيض بحدود سوداء على خلفية شبه شفافة
        playerView.subtitleView?.apply {
            // White text, background black at alpha 130, transparent window, black outline edge,
            // default typeface.
            setStyle(CaptionStyleCompat(Color.WHITE, Color.argb(130, 0, 0, 0), Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null))
            // Text height as a fraction of the view (5.5%).
            setFractionalTextSize(0.055f)
        }

        // الشريط العلوي يتبع ظهور شريط التحكم
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v -> topBar.visibility = v })

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.downloadBtn).setOnClickListener { startDownload() }
        nextBtn.setOnClickListener { playNext() }

        // تقديم/تأخير 10 ثواني بالنقر المزدوج (يسار/يمين)
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val p = player ?: return false
                // Left half rewinds 10 s, clamped at 0 (a double tap at 4 s lands on 0). Right
                // half skips 10 s ahead with no clamp here.
                if (e.x < playerView.width / 2f) p.seekTo((p.currentPosition - 10_000).coerceAtLeast(0))
                else p.seekTo(p.currentPosition + 10_000)
                return true
            }
        })
        playerView.setOnTouchListener { _, ev -> detector.onTouchEvent(ev); false }   // false = يترك اللمسة لإظهار شريط التحكم

        // بث مباشر = رابط واحد بلا استئناف/حلقات/تنزيل
        if (payload.optString("t") == "live") playLive() else playCurrent()
        // The first save and next-button check happen 3 s after start.
        handler.postDelayed(ticker, 3000)
    }

    // رابط البث المباشر (HLS)
    private fun playLive() {
        nextBtn.visibility = View.GONE
        titleTx.text = payload.optString("title")
        // For example, streamId "a b" becomes stream_id=a+b, and &source= is appended only when
        // source is non-empty. Setting streamUrl here also makes it the current stream owner.
        streamUrl = "$base/hls?stream_id=${enc(payload.optString("streamId"))}" + if (payload.optString("source").isEmpty()) "" else "&source=${enc(payload.optString("source"))}"
        player?.setMediaItem(MediaItem.fromUri(streamUrl))
        player?.prepare()
    }

    /**
     * Acts as an ownership token: loadSubtitleThenAttach compares it to the URL it started with to
     * detect a switch.
     */
    private var streamUrl: String = ""
    private fun playCurrent() {
        // Reset so that the new episode's end can trigger onEnded again.
        advancing = false
        resumeBar.visibility = View.GONE
        val ep = currentEp()
        // Kind comes from the episode object ("series"), else the payload's kind, else "movie".
        val kind = ep.optString("kind", payload.optString("kind", "movie"))
        val id = ep.optString("id")
        val ext = ep.optString("ext", "mkv")
        titleTx.text = ep.optString("title")
        // For example, kind movie, id 42, ext mkv gives base/raw?kind=movie&id=42&ext=mkv.
        streamUrl = "$base/raw?kind=${enc(kind)}&id=${enc(id)}&ext=${enc(ext)}"
        // ⚠️ الستريم يبدأ فوراً بـ streamUrl (بلا انتظار أي طلب خارجي) — الترجمة تُرفق لاحقاً
        player?.setMediaItem(MediaItem.fromUri(streamUrl))
        player?.prepare(); player?.play()

        // The 30 s threshold matches saveProgress, which clears entries below 30 s.
        val posMs = Resume.positionMs(this, kind, id)
        if (posMs > 30_000) showResume(posMs)

        // جلب أول ترجمة متاحة وإرفاقها عند وصولها
        loadSubtitleThenAttach(ep, streamUrl)

        updateNextButton()
    }

    // الحلقة التالية
    private fun playNext() {
        // Does nothing without a list, with index -1, or on the last episode.
        val arr = episodes ?: return
        if (index < 0 || index >= arr.length() - 1) return
        // Must run before index++, because currentEp reads index to find the entry to clear.
        saveProgress(true)   // علّم المنتهية مكتملة قبل الانتقال
        index++
        playCurrent()
    }

    // انتهت الحلقة — تشغيل تلقائي للتالية إن وُجدت
    private fun onEnded() {
        if (advancing) return
        advancing = true
        saveProgress(true)
        // Without a following episode this returns with advancing still true, until a new
        // playCurrent resets it.
        val arr = episodes ?: return
        if (index in 0 until arr.length() - 1) playNext()
    }

    private fun updateNextButton() {
        val arr = episodes
        // For example, 5 episodes with index 4 gives false.
        hasNext = arr != null && index in 0 until arr.length() - 1
        if (!hasNext) nextBtn.visibility = View.GONE
        maybeShowNext()
    }

    // يظهر زر "التالي" تلقائياً عند الاقتراب من نهاية الحلقة
    private fun maybeShowNext() {
        if (!hasNext) { nextBtn.visibility = View.GONE; return }
        val p = player ?: return
        val dur = p.duration
        // duration is non-positive until it is known. With dur 1,800,000 the button shows once the
        // position passes 1,710,000 (the last 90 s).
        val near = dur > 0 && p.currentPosition > dur - 90_000
        nextBtn.visibility = if (near) View.VISIBLE else View.GONE
    }

    // شريط "استئناف من آخر موضع"
    private fun showResume(posMs: Long) {
        resumeGo.text = "استئناف من ${fmt(posMs)}"
        resumeBar.visibility = View.VISIBLE
        // Restart only hides the bar, because playback already began from 0.
        resumeGo.setOnClickListener { player?.seekTo(posMs); resumeBar.visibility = View.GONE; handler.removeCallbacks(hideResume) }
        resumeRestart.setOnClickListener { resumeBar.visibility = View.GONE; handler.removeCallbacks(hideResume) }
        // Removing first makes repeated calls restart the 10 s timeout instead of stacking hides.
        handler.removeCallbacks(hideResume)
        handler.postDelayed(hideResume, 10_000)   // يختفي تلقائياً
    }
    /**
     * A property initialized at construction, so it exists before showResume or onDestroy ever use
     * it.
     */
    private val hideResume = Runnable { resumeBar.visibility = View.GONE }
    /**
     * 754,000 ms gives 754 s, shown as "12:34"; hours are not split out, so 3,700,000 shows
     * "61:40".
     */
    private fun fmt(ms: Long): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }

    // ===================================================================
    //  التنزيل — يتحقق أولاً من جاهزية النسخة على الخادم، ثم يسلّم
    //  الرابط /download/<key> لمدير التنزيلات في أندرويد.
    // ===================================================================
    private fun startDownload() {
        if (payload.optString("t") == "live") { toast("لا يمكن تحميل بث مباشر"); return }
        val ep = currentEp()
        val kind = ep.optString("kind", payload.optString("kind", "movie"))
        val id = ep.optString("id")
        val ext = ep.optString("ext", "mkv")
        // Any kind other than series maps to movie, and ext is lowercased, so the key looks like
        // series_a_mkv.
        val keyKind = if (kind == "series") "series" else "movie"
        val cacheKey = "${keyKind}_${id}_${ext.lowercase()}"
        val name = ep.optString("title").ifEmpty { "dawwirli" }
        // Keeps only letters, digits, space, dot, underscore and hyphen, then trims and caps at 80
        // characters; "Ep: 1/2" becomes "Ep 12". The saved file always gets .mp4 whatever ext is.
        val safe = Regex("[^\\p{L}\\p{N} ._-]").replace(name, "").trim().take(80)

        toast("نتحقّق من جاهزية النسخة…")
        // لا تنزيل بلا نسخة جاهزة على الخادم
        lifecycleScope.launch {
            // The blocking HEAD runs on IO, and the result comes back on the main thread, where
            // the toasts are shown.
            val ready = withContext(Dispatchers.IO) { diskCopyReady(cacheKey) }
            if (!ready) {
                toast("العمل غير مُجهّز للتنزيل بعد — شغّله حتى النهاية مرّة ثمّ أعد المحاولة")
                return@launch
            }
            val url = "$base/download/" + enc(cacheKey) + "?name=" + enc(safe)
            // Building and enqueuing the request is wrapped so that any exception becomes a
            // failure toast instead of a crash.
            try {
                val req = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("User-Agent", UA)
                    .setTitle(ep.optString("title"))
                    .setDescription("دورلي")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$safe.mp4")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                toast("بدأ التحميل — يظهر بالإشعارات ومجلد التنزيلات")
            } catch (e: Exception) { toast("تعذّر بدء التحميل") }
        }
    }

    // فحص خفيف: هل النسخة جاهزة للتنزيل (طلب HEAD)
    internal fun diskCopyReady(key: String): Boolean = try {
        // Only a 2xx reply counts as ready. Other codes, an 8 s connect or read timeout, or any
        // exception give false. This blocks, so callers run it off the main thread.
        val c = URL("$base/download/" + enc(key)).openConnection() as HttpURLConnection
        c.requestMethod = "HEAD"; c.setRequestProperty("User-Agent", UA)
        c.connectTimeout = 8000; c.readTimeout = 8000
        val code = c.responseCode
        c.disconnect()
        code in 200..299
    } catch (e: Exception) { false }

    private fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

    // الستريم يبدأ فوراً بدون انتظار، والترجمة تُرفق لحظة وصولها مع الحفاظ على الموضع.
    private fun loadSubtitleThenAttach(ep: JSONObject, ownedUrl: String) {
        lifecycleScope.launch {
            // A null result (no tracks, an error) leaves the stream playing without subtitles.
            val subUrl = withContext(Dispatchers.IO) { fetchFirstSubtitleUrl(ep) } ?: return@launch
            val exo = player ?: return@launch
            // لو المشاهد بدّل الحلقة أثناء الجلب — لا تركّب ترجمة قديمة على ستريم جديد
            if (streamUrl != ownedUrl) return@launch
            // The position is captured before the media item is replaced; resetPosition false plus
            // the explicit seekTo keep the viewer in place while prepare reloads with the VTT
            // track, marked default and autoselect.
            val pos = exo.currentPosition
            val subConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("ar")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_AUTOSELECT)
                .build()
            val item = MediaItem.Builder().setUri(ownedUrl).setSubtitleConfigurations(listOf(subConfig)).build()
            exo.setMediaItem(item, /* resetPosition = */ false)
            exo.prepare()
            exo.seekTo(pos)
        }
    }

    // يرجع رابط أول ترجمة من /api/subtitles
    internal fun fetchFirstSubtitleUrl(ep: JSONObject): String? {
        // Blocking network read, run from an IO context. The title prefers the show name, and s
        // and e are appended only when positive. Only the first track's url is used, and a
        // relative one such as "/subs/1.vtt" is prefixed with base. Any exception gives null.
        try {
            val title = ep.optString("show").ifEmpty { ep.optString("title") }
            var u = "$base/api/subtitles?id=${enc(ep.optString("id"))}&kind=${enc(ep.optString("kind","movie"))}" +
                    (if (title.isNotEmpty()) "&title=${enc(title)}" else "")
            val s = ep.optInt("season"); val e = ep.optInt("episode")
            if (s > 0) u += "&s=$s"; if (e > 0) u += "&e=$e"
            val json = JSONObject(URL(u).readText())
            val tracks = json.optJSONArray("tracks") ?: return null
            if (tracks.length() == 0) return null
            val best = tracks.getJSONObject(0).optString("url")
            if (best.isEmpty()) return null
            return if (best.startsWith("http")) best else "$base$best"
        } catch (e: Exception) { return null }
    }

    // يحفظ كحلقة داخل الموسم لو المسلسل، أو كفيلم لو فيلم. يبقي قائمة الحلقات لإمكانية "استئناف/تالي".
    private fun saveProgress(finished: Boolean) {
        // Returns early with no player, for live playback, or while the duration is unknown.
        val p = player ?: return
        if (payload.optString("t") == "live") return   // لا استئناف في البث المباشر
        val ep = currentEp()
        val kind = ep.optString("kind", payload.optString("kind", "movie"))
        val id = ep.optString("id")
        val dur = p.duration
        val pos = p.currentPosition
        if (dur <= 0) return
        // Saves only a mid-play position. With dur 2,400,000, pos 45,000 is saved, while pos
        // 2,350,000 (past dur-60,000) or anything under 30,000 clears the entry, as does finished.
        if (!finished && pos in 30_000..(dur - 60_000)) {
            val obj = JSONObject().apply {
                // t and d are stored in seconds as doubles, at in epoch milliseconds.
                put("t", pos / 1000.0); put("d", dur / 1000.0); put("at", System.currentTimeMillis())
                put("name", ep.optString("title")); put("poster", ep.optString("poster"))
                put("kind", kind); put("id", id); put("ext", ep.optString("ext", "mkv"))
                // Storing the list and index lets a resumed entry reopen with its series context
                // for next-episode playback.
                episodes?.let { put("episodes", it); put("epIndex", index) }
            }
            Resume.save(this, obj)
        } else {
            Resume.clear(this, kind, id)
        }
    }

    /**
     * Form encoding, so spaces become "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    override fun onStop() { super.onStop(); saveProgress(false); player?.pause() }
    /**
     * Callbacks are removed before release, and setting player to null makes pending coroutines
     * and handlers bail out at their null checks.
     */
    override fun onDestroy() { handler.removeCallbacks(ticker); handler.removeCallbacks(hideResume); saveProgress(false); player?.release(); player = null; super.onDestroy() }
}
