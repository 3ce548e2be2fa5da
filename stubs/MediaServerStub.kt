// Stand-in for the media server (Jellyfin HTTP API subset) used by the tests and the README's start command.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MediaServerStub(
    libraryJson: String = File("stubs/library.json").readText(),
    private val video: ByteArray = File("stubs/sample.mp4").readBytes(),
) {
    // id -> item (guarded by this)
    private val items: Map<String, JSONObject> = JSONArray(libraryJson).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("Id") }
    }
    private var server: HttpServer? = null

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
        // Malformed input (e.g. a bad JSON body) -> 400
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { runCatching { send(ex, 400, null) } } finally { ex.close() }
        }
        server = s.apply { start() }
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.run { stop(0); (executor as ExecutorService).shutdownNow() }
        server = null
    }

    // Copy of an item's stored UserData.
    fun userData(itemId: String): JSONObject =
        synchronized(this) { JSONObject(items.getValue(itemId).getJSONObject("UserData").toString()) }

    private fun handle(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val tokens = listOf(ex.requestHeaders.getFirst("X-Emby-Token"), q["api_key"])
        // Any non-empty token passes, in the header or as api_key, while a real Jellyfin server
        // accepts only tokens it issued.
        if (tokens.all { it.isNullOrEmpty() }) return send(ex, 401, null)
        // p = [method, segments...]
        val p = listOf(ex.requestMethod) + ex.requestURI.path.trim('/').split('/')
        if (p.like("GET", "Videos", "*", "stream")) return stream(ex, p[2])
        val body = ex.requestBody.readBytes().decodeToString()
        val (code, json) = synchronized(this) { route(p, q, body) }
        send(ex, code, json)
    }

    private fun route(p: List<String>, q: Map<String, String>, body: String): Pair<Int, Any?> = when {
        // The user id in the path is never checked, and only IncludeItemTypes is read. Jellyfin's
        // other query parameters, such as ParentId, paging and sort order, are ignored, and
        // results always come sorted by name.
        p.like("GET", "Users", "*", "Items") -> {
            val types = q["IncludeItemTypes"]?.split(',') ?: listOf("Movie", "Series")
            200 to list(items.values.filter { it.getString("Type") in types }.sortedBy { it.getString("Name") })
        }
        p.like("GET", "Users", "*", "Items", "*") -> found(items[p[4]])
        p.like("GET", "UserItems", "*", "UserData") -> found(items[p[2]]?.getJSONObject("UserData"))
        p.like("GET", "Shows", "*", "Seasons") -> 200 to list(children(p[2], "Season", null))
        p.like("GET", "Shows", "*", "Episodes") -> 200 to list(children(p[2], "Episode", q["seasonId"]))
        p.like("POST", "Sessions", "Playing") -> report(body, stopped = false)
        p.like("POST", "Sessions", "Playing", "Stopped") -> report(body, stopped = true)
        else -> 404 to null
    }

    // Playing / Stopped: update the item's UserData.
    private fun report(body: String, stopped: Boolean): Pair<Int, Any?> {
        val b = JSONObject(body)
        val item = items[b.optString("ItemId")] ?: return 404 to null
        val pos = b.optLong("PositionTicks")
        val ud = item.getJSONObject("UserData")
            .put("PlaybackPositionTicks", pos).put("LastPlayedDate", Instant.now().toString())
        if (stopped) {
            ud.put("PlayCount", ud.optInt("PlayCount") + 1)
            val run = item.optLong("RunTimeTicks")
            if (run > 0 && pos * 10 >= run * 9) ud.put("Played", true).put("PlaybackPositionTicks", 0)
        }
        return 204 to null
    }

    // Serves the sample video, honouring "Range: bytes=N-[M]".
    private fun stream(ex: HttpExchange, id: String) {
        if (synchronized(this) { id !in items }) return send(ex, 404, null)
        val n = video.size
        val r = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues
        ex.responseHeaders.set("Content-Type", "video/mp4")
        // Every known id streams the same sample file, unlike Jellyfin, which serves each item's
        // own media.
        if (r == null) return ex.sendResponseHeaders(200, n.toLong()).also { ex.responseBody.write(video) }
        val from = r[1].toInt()
        val to = minOf(r[2].toIntOrNull() ?: n, n - 1)
        if (from > to) return ex.sendResponseHeaders(416, -1)
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/$n")
        ex.sendResponseHeaders(206, to - from + 1L)
        ex.responseBody.write(video, from, to - from + 1)
    }

    // Seasons or episodes of a series, in season/episode order.
    private fun children(seriesId: String, type: String, seasonId: String?) = items.values.filter {
        it.getString("Type") == type && it.optString("SeriesId") == seriesId &&
            (seasonId == null || seasonId == it.optString("SeasonId"))
    }.sortedWith(compareBy({ it.optInt("ParentIndexNumber") }, { it.optInt("IndexNumber") }))

    private fun list(l: List<JSONObject>) = JSONObject().put("Items", JSONArray(l)).put("TotalRecordCount", l.size)

    private fun found(o: JSONObject?) = if (o == null) 404 to null else 200 to o

    private fun send(ex: HttpExchange, code: Int, json: Any?) {
        val bytes = json?.toString()?.toByteArray() ?: ByteArray(0)
        if (json != null) ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&')
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun List<String>.like(vararg pat: String) =
        size == pat.size && indices.all { pat[it] == "*" || pat[it] == this[it] }
}
