/*
 * Stand-in for the media server that PlayerActivity reaches at its `base` (set with -Ddawwirli.media).
 * It serves one folder and answers what the app calls from what that folder holds:
 *   <kind>_<id>.<ext>                      an item: GET /raw?kind=&id=&ext= (Range requests get 206)
 *   live_<stream_id>[_<source>].<any>      a live stream: GET /hls?stream_id=[&source=], sent as a
 *                                          progressive stream, since the app's player has no HLS module
 *   <kind>_<id>[_s<S>][_e<E>]….vtt         subtitles: GET /api/subtitles lists them as /subs/<name>
 *   download/<series|movie>_<id>_<ext>     the disk copy of an item, made once /raw has served it to
 *                                          its end: HEAD and GET /download/<key>[?name=], 404 before
 * Every request is logged: method, path and query, User-Agent.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class MediaServer(private val root: File, port: Int = 0) {
    val log = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { x -> x.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        log += "${x.requestMethod} ${x.requestURI} UA=${x.requestHeaders.getFirst("User-Agent")}"
        val q = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val path = x.requestURI.path
        when {
            path == "/raw" -> {
                val kind = q["kind"] ?: ""; val id = q["id"] ?: ""; val ext = q["ext"] ?: ""
                val key = "${if (kind == "series") "series" else "movie"}_${id}_${ext.lowercase()}"
                send(x, File(root, "${kind}_$id.$ext")) { it.copyTo(File(root, "download/$key"), overwrite = true) }
            }
            path == "/hls" -> {
                val name = "live_" + q["stream_id"] + (q["source"]?.let { "_$it" } ?: "")
                send(x, root.listFiles()?.firstOrNull { it.nameWithoutExtension == name })
            }
            path == "/api/subtitles" -> {
                val prefix = "${q["kind"]}_${q["id"]}" + (q["s"]?.let { "_s$it" } ?: "") + (q["e"]?.let { "_e$it" } ?: "")
                val tracks = root.list()?.filter { it.startsWith(prefix) && it.endsWith(".vtt") }?.sorted().orEmpty()
                val body = tracks.joinToString(",", "{\"tracks\":[", "]}") {
                    "{\"url\":\"/subs/${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}\"}"
                }.toByteArray()
                x.responseHeaders.add("Content-Type", "application/json")
                x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body)
            }
            path.startsWith("/subs/") -> send(x, File(root, path.removePrefix("/subs/")))
            path.startsWith("/download/") -> {
                q["name"]?.let { x.responseHeaders.add("Content-Disposition", "attachment; filename=\"$it\"") }
                send(x, File(root, "download/" + path.removePrefix("/download/")))
            }
            else -> send(x, null)
        }
    }

    /** Sends [file] or a 404, honouring a Range header; [onEnd] runs once the file's last byte is sent. */
    private fun send(x: HttpExchange, file: File?, onEnd: (File) -> Unit = {}) {
        if (file == null || !file.isFile) { x.sendResponseHeaders(404, -1); return }
        val len = file.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(x.requestHeaders.getFirst("Range") ?: "")
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(len - 1) ?: (len - 1)
        if (from >= len && len > 0) { x.sendResponseHeaders(416, -1); return }
        x.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) x.responseHeaders.add("Content-Range", "bytes $from-$to/$len")
        val code = if (range != null) 206 else 200
        if (x.requestMethod == "HEAD") { x.sendResponseHeaders(code, -1); return }
        x.sendResponseHeaders(code, to - from + 1)
        RandomAccessFile(file, "r").use { f ->
            f.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = to - from + 1
            while (left > 0) {
                val n = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                x.responseBody.write(buf, 0, n); left -= n
            }
        }
        if (to == len - 1) onEnd(file)
    }
}
