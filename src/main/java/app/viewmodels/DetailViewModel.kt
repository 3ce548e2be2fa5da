/*
 * Holds the series-detail state in StateFlows that outlive configuration changes along with the
 * ViewModel. loadEpisodes replaces episodes with the server's list, while updatePlaybackPosition
 * patches one episode's position locally with no server call. pendingRefresh receives the
 * activity's intent when it resumes from the player, and the detail screen watches it.
 */
package app.viewmodels

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import com.example.jellyclient2025.api.JellyfinApi
import com.example.jellyclient2025.api.MovieItem
import data.UserPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/** The open series: its episodes, the item being played, and the refresh asked for after playback. */
class DetailViewModel(application: Application) : AndroidViewModel(application) {
    private val api = JellyfinApi(UserPreferences(application))

    val currentItemId = MutableStateFlow<String?>(null)
    val episodes = MutableStateFlow<List<MovieItem>>(emptyList())
    val pendingRefresh = MutableStateFlow<Intent?>(null)

    fun updatePlaybackPosition(ticks: Long, itemId: String) {
        episodes.value = episodes.value.map { if (it.jellyfin_id == itemId) it.copy(playbackPositionTicks = ticks) else it }
    }

    suspend fun loadSeasons(seriesId: String): List<MovieItem> = api.seasons(seriesId)

    suspend fun loadEpisodes(seriesId: String, seasonId: String) {
        episodes.value = api.episodes(seriesId, seasonId)
    }
}
