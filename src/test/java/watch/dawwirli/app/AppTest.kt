/*
 * Robolectric tests for the splash timing, the main WebView's setup, links and back handling, the
 * JavaScript it injects, and the merge of resume marks into page storage. page() runs script text
 * in Rhino, in a scope where window is the global object and DawwirliNative is whatever object is
 * passed in. The hook text the activity evaluated can therefore be run as real JavaScript, and its
 * calls reach the real bridge, whose started intents are read back through shadows. Time is moved
 * with idle on the main looper's clock.
 */
package watch.dawwirli.app

import android.os.SystemClock
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /** Runs [code] after [scripts] in a page-like JavaScript scope where DawwirliNative is [bridge]. */
    private fun page(bridge: Any, vararg scripts: String, code: String): Any? {
        // A Rhino Context is tied to the current thread, so it is exited in finally even when a
        // script throws.
        val cx = Context.enter()
        try {
            val scope = cx.initStandardObjects()
            // window is the scope itself, so window.x and a global x are the same property, as in
            // a browser.
            ScriptableObject.putProperty(scope, "window", scope)
            ScriptableObject.putProperty(scope, "DawwirliNative", Context.javaToJS(bridge, scope))
            for (s in scripts) cx.evaluateString(scope, s, "page", 1, null)
            // Only the last script's value is returned, converted to Java, so a JS string comes
            // back as String and a boolean as Boolean.
            return Context.jsToJava(cx.evaluateString(scope, code, "page", 1, null), Any::class.java)
        } finally { Context.exit() }
    }

    @Test fun splashAnimatesThenOpensMainWithAFade() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // t0 is taken before setup, so time spent in setup counts toward the 3400 ms.
        val t0 = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // At 3400 ms after creation nothing has been started yet, and every intro view is fully
        // faded in.
        idle(3400 - (SystemClock.uptimeMillis() - t0))
        assertNull(shadowOf(splash).nextStartedActivity)
        for (id in listOf(R.id.splashGlow, R.id.splashLogo, R.id.splashTitle, R.id.splashTagline)) {
            assertEquals(1f, splash.findViewById<View>(id).alpha, 0f)
        }
        assertEquals(1f, splash.findViewById<View>(R.id.splashDivider).scaleX, 0f)
        // 200 ms later, at 3600 ms, the main screen has been started, so the hand-off falls
        // between these two points.
        idle(200)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(android.R.anim.fade_in, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertTrue(splash.isFinishing)
    }

    @Test fun splashLeftWithBackOpensNothingAndRotatedOpensMainOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Back is pressed before the timer fires, and nothing opens even 3500 ms later.
        splash.onBackPressedDispatcher.onBackPressed()
        idle(3500)
        assertNull(shadowOf(splash).nextStartedActivity)
        val rotated = Robolectric.buildActivity(SplashActivity::class.java).setup().recreate().get()
        idle(3500)
        assertNotNull(shadowOf(rotated).nextStartedActivity)
        // nextStartedActivity removes the intent it returns, so a second null shows that the
        // recreated splash started the main screen only once.
        assertNull(shadowOf(rotated).nextStartedActivity)
    }

    @Test fun mainLoadsTheWebAppHooksEveryPageAndBackWalksHistory() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(main.web())
        assertEquals("https://app.streaming.example/?app=android", web.lastLoadedUrl)
        // stays is true when the client lets the WebView load the URL itself.
        @Suppress("DEPRECATION") val stays = { url: String -> !web.webViewClient.shouldOverrideUrlLoading(main.web(), url) }
        assertTrue(stays("https://app.streaming.example/series/1"))
        // The app's host appears only inside the query here, yet the link still leaves the WebView
        // and is sent out as a view intent.
        assertFalse(stays("https://other.example/?u=https://app.streaming.example"))
        assertEquals("https://other.example/?u=https://app.streaming.example", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.web().settings.javaScriptEnabled && main.web().settings.domStorageEnabled)
        assertFalse(main.web().settings.mediaPlaybackRequiresUserGesture)
        // The load callbacks run first; loading a second page then shows that the hook is
        // evaluated again on every page.
        web.performSuccessfulPageLoadClientCallbacks()
        main.web().loadUrl("https://app.streaming.example/series/1")
        idle(0)
        assertTrue(web.lastEvaluatedJavascript.contains("window.__dwNative = true"))
        web.pushEntryToHistory("https://app.streaming.example/?app=android")
        web.pushEntryToHistory("https://app.streaming.example/series/1")
        // With two history entries, the first back goes back in the WebView; the second has no
        // history left and finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test fun mainKeepsItsPageWhenRecreated() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().web()).pushEntryToHistory("https://app.streaming.example/series/1")
        // The URL survives recreation, so the page is not reloaded from the start address.
        assertEquals("https://app.streaming.example/series/1", controller.recreate().get().web().url)
    }

    @Test fun pagePlayRequestsReachThePlayer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(main.web())
        web.performSuccessfulPageLoadClientCallbacks()
        main.web().loadUrl("https://app.streaming.example/")
        idle(0)
        val hook = web.lastEvaluatedJavascript
        val bridge = web.getJavascriptInterface("DawwirliNative")
        // Runs code after the hook, then reads the payload extra from the intent it made for
        // PlayerActivity.
        fun played(code: String): JSONObject {
            page(bridge, hook, code = code)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
            return JSONObject(intent.getStringExtra("payload")!!)
        }
        // Numeric ids come out as strings and a missing ext becomes mkv. An episode without its
        // own season takes the top-level 2, while one with its own keeps it (3).
        val series = played("dwPlay('series', 7, null, 'S', {show:'Show', season:2, epIndex:0, episodes:[{id:7,num:1},{id:8,num:2,season:3}]})")
        assertEquals("mkv", series.getString("ext"))
        assertEquals("7", series.getString("id"))
        assertEquals(0, series.getInt("epIndex"))
        val eps = series.getJSONArray("episodes")
        assertEquals("8", eps.getJSONObject(1).getString("id"))
        assertEquals(2, eps.getJSONObject(0).getInt("season"))
        assertEquals(3, eps.getJSONObject(1).getInt("season"))
        // An empty episodes list gives a null episodes field and epIndex -1.
        val movie = played("playVod('movie', 'm1', 'mp4', 'M', {episodes:[]})")
        assertTrue(movie.isNull("episodes"))
        assertEquals(-1, movie.getInt("epIndex"))
        val live = played("playLive('s9', 'News')")
        assertEquals("live", live.getString("t"))
        assertEquals("s9", live.getString("streamId"))
        assertEquals("", live.getString("source"))
        // The hook runs twice with a property set on dwPlay in between. The property survives, so
        // a second run leaves an existing dwPlay in place.
        assertEquals(true, page(bridge, hook, "window.dwPlay.mine = true", hook, code = "window.dwPlay.mine"))
    }

    @Test fun resumeMarksAreMergedIntoThePageStorage() {
        val app = RuntimeEnvironment.getApplication()
        // The saved mark is movie 1 at 40 s.
        Resume.save(app, JSONObject("""{"kind":"movie","id":"1","t":40,"at":5}"""))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After setup, the last JavaScript the activity evaluated is the merge script.
        val merge = shadowOf(main.web()).lastEvaluatedJavascript
        // A fake localStorage backed by store, already holding movie:1 at 1 s and movie:2 at 2 s.
        val storage = "var store = {dp_resume_v1: '{\"movie:1\":{\"t\":1},\"movie:2\":{\"t\":2}}'};" +
            "var localStorage = {getItem: function(k){ return store[k] || null; }, setItem: function(k, v){ store[k] = v; }};"
        // After the merge, movie:1 takes the saved 40 and movie:2 keeps the page's 2.
        val merged = JSONObject(page(Any(), storage, merge, code = "store.dp_resume_v1") as String)
        assertEquals(40, merged.getJSONObject("movie:1").getInt("t"))
        assertEquals(2, merged.getJSONObject("movie:2").getInt("t"))
    }
}
