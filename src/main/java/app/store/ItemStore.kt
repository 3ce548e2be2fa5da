/*
 * Keeps the library list in Compose state so screens that read items recompose when it changes;
 * load replaces the whole list, and the refresh methods fetch one entry and swap it in by id.
 */
package app.store

import androidx.compose.runtime.mutableStateOf
import com.example.jellyclient2025.api.JellyfinApi
import com.example.jellyclient2025.api.MovieItem

/** The library's items as the server last sent them. */
class ItemStore(private val api: JellyfinApi) {
    val items = mutableStateOf<List<MovieItem>>(emptyList())

    suspend fun load() {
        items.value = api.libraryItems()
    }

    suspend fun refreshItem(id: String) {
        val fresh = api.item(id)
        replace(id) { fresh }
    }

    suspend fun refreshUserData(id: String) {
        val userData = api.userData(id)
        replace(id) {
            it.copy(playbackPositionTicks = userData.optLong("PlaybackPositionTicks"), lastPlayedDate = userData.optString("LastPlayedDate"))
        }
    }

    private fun replace(id: String, update: (MovieItem) -> MovieItem) {
        // Builds a new list rather than editing in place; an id that is not in the list changes no
        // entry.
        items.value = items.value.map { if (it.jellyfin_id == id) update(it) else it }
    }
}
