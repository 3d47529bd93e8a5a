package watch.dawwirli.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Hosts the web app in a full-screen WebView. Playback requests from the page are
 * routed through the injected hook to the native bridge, which opens PlayerActivity
 * with the request as a JSON payload.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView

    // Replaces the page's dwPlay/dwPlayLive (plus playVod/playLive aliases) with functions
    // that send the request, including any episode queue, to DawwirliNative.play.
    companion object {
        const val BASE = "https://app.streaming.example"
        /**
         * Guarded by window.__dwNative, so injecting twice into the same document does nothing. A
         * missing ext defaults to 'mkv' and a missing epIndex to -1. An empty episode list is sent
         * as null.
         */
        private const val HOOK_JS = """
            (function(){
              if (window.__dwNative) return; window.__dwNative = true;
              function send(o){ try { DawwirliNative.play(JSON.stringify(o)); } catch(e){} }
              window.dwPlay = function(kind,id,ext,title,opts){
                opts = opts || {};
                var eps = null;
                if (opts.episodes && opts.episodes.length) {
                  eps = opts.episodes.map(function(e){
                    return { id:String(e.id), ext:String(e.ext||'mkv'), num:(e.num||0), season:(e.season||opts.season||0), title:(e.title||'') };
                  });
                }
                send({ t:'vod', kind:String(kind), id:String(id), ext:String(ext||'mkv'),
                       title:title||'', show:opts.show||'', season:opts.season||0, episode:opts.episode||0, poster:opts.poster||'',
                       episodes:eps, epIndex:(opts.epIndex!=null?opts.epIndex:-1) });
              };
              window.dwPlayLive = function(streamId,title,source){
                send({ t:'live', streamId:String(streamId), title:title||'', source:source||'' });
              };
              window.playVod  = function(kind,id,ext,title,opts){ window.dwPlay(kind,id,ext,title,opts); };
              window.playLive = function(streamId,title,source){ window.dwPlayLive(streamId,title,source); };
            })();
        """
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.setBackgroundColor(0xFF05070D.toInt())
        setContentView(web)

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // This name must match the DawwirliNative calls inside HOOK_JS.
        web.addJavascriptInterface(Bridge(), "DawwirliNative")
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs after every page load, so it replaces the page's own definitions. A new
                // document starts without the guard flag and gets the hook again.
                view?.evaluateJavascript(HOOK_JS, null)
            }

            // Only the app's origin loads here, so no other site gets the native bridge; other
            // links open in the app that handles them. The request form of API 24 calls this one.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: return false)
                if ("${uri.scheme}://${uri.authority}" == BASE) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: ActivityNotFoundException) {}
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through the web history before closing the activity.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl("$BASE/?app=android")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Merge the natively stored resume marks into the page's localStorage resume map.
        val map = Resume.mapJson(this)
        // Skips the injection when nothing is stored natively.
        if (map.length() > 0 && ::web.isInitialized) {
            // The stored map is inlined as a JSON literal, and native entries overwrite page
            // entries with the same key. The storage key must match the one the page reads.
            val js = "(function(){try{var s=JSON.parse(localStorage.getItem('dp_resume_v1')||'{}');" +
                "var n=$map;for(var k in n){s[k]=n[k];}localStorage.setItem('dp_resume_v1',JSON.stringify(s));}catch(e){}})();"
            web.evaluateJavascript(js, null)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Leave default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() { web.destroy(); super.onDestroy() }

    /** Exposed to JS as window.DawwirliNative.play(jsonPayload). */
    inner class Bridge {
        @JavascriptInterface
        fun play(json: String) {
            // JavascriptInterface methods run on a WebView background thread, so the activity is
            // started from the UI thread.
            runOnUiThread {
                startActivity(
                    Intent(this@MainActivity, PlayerActivity::class.java)
                        .putExtra("payload", json)
                )
            }
        }
    }
}
