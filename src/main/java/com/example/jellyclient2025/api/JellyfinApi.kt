/*
 * Wraps the media server's HTTP JSON API. Every call goes through request, which runs on the IO
 * dispatcher, sends the token header, posts a JSON body when one is given, and throws on any
 * status outside 200 to 299. Lists are read from the Items array, and toItem flattens each object
 * into a MovieItem; ids are form-encoded before they go into paths and queries.
 */
package com.example.jellyclient2025.api

import data.UserPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The media server calls the app makes; the token goes in a header, the address comes from the preferences. */
class JellyfinApi(private val prefs: UserPreferences) {
    /**
     * A getter, so a user id changed in the preferences applies from the next call.
     */
    private val user get() = enc(prefs.userId)

    suspend fun libraryItems(): List<MovieItem> = list(get("/Users/$user/Items?Recursive=true&IncludeItemTypes=Movie,Series"))

    suspend fun item(id: String): MovieItem = toItem(JSONObject(get("/Users/$user/Items/${enc(id)}")))

    suspend fun userData(id: String): JSONObject = JSONObject(get("/UserItems/${enc(id)}/UserData?userId=$user"))

    suspend fun seasons(seriesId: String): List<MovieItem> = list(get("/Shows/${enc(seriesId)}/Seasons?userId=$user"))

    suspend fun episodes(seriesId: String, seasonId: String): List<MovieItem> =
        list(get("/Shows/${enc(seriesId)}/Episodes?userId=$user&seasonId=${enc(seasonId)}"))

    suspend fun reportPlaybackStart(id: String, positionTicks: Long) = report("/Sessions/Playing", id, positionTicks)

    suspend fun reportPlaybackStopped(id: String, positionTicks: Long) = report("/Sessions/Playing/Stopped", id, positionTicks)

    /**
     * The token travels in the query instead of a header, so the URL carries its own credentials;
     * a missing token gives an empty api_key.
     */
    fun streamUrl(id: String): String = "${prefs.serverUrl}/Videos/${enc(id)}/stream?static=true&api_key=${enc(prefs.getToken() ?: "")}"

    private suspend fun report(path: String, id: String, positionTicks: Long) {
        request(path, JSONObject().put("ItemId", id).put("PositionTicks", positionTicks).toString())
    }

    private suspend fun get(path: String): String = request(path, null)

    private suspend fun request(path: String, body: String?): String = withContext(Dispatchers.IO) {
        val connection = URL(prefs.serverUrl + path).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("X-Emby-Token", prefs.getToken() ?: "")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written and its stream closed before responseCode is read, because
                // reading the code sends the request.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // error throws IllegalStateException, so callers get only the status code and the
            // path.
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode} for $path")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun list(json: String): List<MovieItem> {
        val items = JSONObject(json).getJSONArray("Items")
        return (0 until items.length()).map { toItem(items.getJSONObject(it)) }
    }

    private fun toItem(o: JSONObject): MovieItem {
        // Only the first media source is read; an item without one gets an empty container and
        // codecs, and zero bitrate and fps.
        val source = o.optJSONArray("MediaSources")?.optJSONObject(0)
        val streams = source?.optJSONArray("MediaStreams") ?: JSONArray()
        // Gives the first stream of the given type, or null, so with two audio tracks only the
        // first codec is kept.
        fun stream(type: String) = (0 until streams.length()).map { streams.getJSONObject(it) }.firstOrNull { it.optString("Type") == type }
        val video = stream("Video")
        val userData = o.optJSONObject("UserData") ?: JSONObject()
        val genres = o.optJSONArray("Genres") ?: JSONArray()
        // getString makes Id required and throws JSONException when it is missing; every other
        // field falls back to an empty string, zero or an empty list.
        return MovieItem(
            jellyfin_id = o.getString("Id"),
            name = o.optString("Name"),
            type = o.optString("Type"),
            year = o.optString("ProductionYear"),
            overview = o.optString("Overview"),
            genres = (0 until genres.length()).map { genres.getString(it) },
            rating = o.optString("OfficialRating"),
            indexNumber = o.optInt("IndexNumber"),
            playbackPositionTicks = userData.optLong("PlaybackPositionTicks"),
            lastPlayedDate = userData.optString("LastPlayedDate"),
            container = source?.optString("Container") ?: "",
            bitrate = source?.optLong("Bitrate") ?: 0L,
            videoCodec = video?.optString("Codec") ?: "",
            audioCodec = stream("Audio")?.optString("Codec") ?: "",
            fps = video?.optDouble("RealFrameRate", 0.0)?.toFloat() ?: 0f,
            peopleJson = o.optJSONArray("People")?.toString() ?: "",
        )
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
