/*
 * Keeps the player screen's Compose state next to the ExoPlayer and its resume point, and reports
 * start and stop to the server through JellyfinApi. stopPlayback copies the player's position and
 * play flag into currentPositionMs and playWhenReady before releasing it, so a player built later
 * can read them back. reportPlaybackStart sends whatever currentPositionMs holds at the moment it
 * is called. pendingPlaylist sits in the companion and is shared by every instance.
 */
package playback

import android.app.Application
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.example.jellyclient2025.api.CastCrew
import com.example.jellyclient2025.api.JellyfinApi
import data.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One entry of the playlist handed to the player. */
data class PlaylistEntry(val id: String, val title: String, val url: String, val subtitle: String)

/** The player's state; it outlives a recreated activity, so the player and its position carry over. */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val api = JellyfinApi(UserPreferences(application))

    val videoTitle = mutableStateOf("")
    val videoDescription = mutableStateOf("")
    val posterUrl = mutableStateOf("")
    var token = ""
    val castCrew = mutableStateOf<CastCrew?>(null)
    val videoYear = mutableStateOf("")
    val videoGenres = mutableStateOf<List<String>>(emptyList())
    val videoRating = mutableStateOf("")
    val mediaContainer = mutableStateOf("")
    val mediaBitrate = mutableLongStateOf(0L)
    val mediaVideoCodec = mutableStateOf("")
    val mediaAudioCodec = mutableStateOf("")
    val mediaVideoFps = mutableFloatStateOf(0f)
    val frameRate = mutableFloatStateOf(0f)
    val playlist = mutableStateOf<List<PlaylistEntry>>(emptyList())
    val controlsVisible = mutableStateOf(false)

    var itemId = ""
    var exoPlayer: ExoPlayer? = null
    var currentPositionMs = 0L
    var playWhenReady = true

    fun setControlsVisible(visible: Boolean) {
        controlsVisible.value = visible
    }

    suspend fun reportPlaybackStart() {
        // The position goes out in 100 ns ticks, so 1500 ms × 10 000 gives 15 000 000; runCatching
        // swallows any failure of the call.
        runCatching { api.reportPlaybackStart(itemId, currentPositionMs * 10_000L) }
    }

    fun stopPlayback() {
        val player = exoPlayer ?: return
        currentPositionMs = player.currentPosition
        playWhenReady = player.playWhenReady
        // The playing item's mediaId wins, so in a playlist the stop is reported for the current
        // entry rather than for the first itemId.
        val id = player.currentMediaItem?.mediaId ?: itemId
        val ticks = currentPositionMs * 10_000L
        // Not in viewModelScope: the report must outlive a finishing activity.
        CoroutineScope(Dispatchers.IO).launch { runCatching { api.reportPlaybackStopped(id, ticks) } }
        player.release()
        // With the field null, a second stopPlayback returns at once.
        exoPlayer = null
    }

    companion object {
        var pendingPlaylist: List<PlaylistEntry> = emptyList()
    }
}
