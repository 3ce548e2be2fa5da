/*
 * Hosts both screens in one activity: the library list, or the detail screen of the chosen series
 * while series is set, with Back clearing it. Movies and episodes start VideoPlayerActivity
 * through playIntent; an episode first puts its season into PlayerViewModel.pendingPlaylist. When
 * the activity resumes with isInPlayer set, it clears the flag, bumps returns and hands its intent
 * to the detail view model as a refresh request.
 */
package com.example.jellyclient2025

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.store.ItemStore
import app.viewmodels.DetailViewModel
import com.example.jellyclient2025.api.JellyfinApi
import com.example.jellyclient2025.api.MovieItem
import com.example.jellyclient2025.ui.screens.LibraryScreen
import com.example.jellyclient2025.ui.screens.SeriesDetailScreen
import com.example.jellyclient2025.ui.screens.VideoPlayerActivity
import data.UserPreferences
import playback.PlaylistEntry
import playback.PlayerViewModel

/** The launcher: the library list; a movie plays, a series opens its detail. */
class MainActivity : ComponentActivity() {
    private val detail: DetailViewModel by viewModels()
    /**
     * Counts returns from the player; the library keys its restore effect on this count, so each
     * return reruns that effect even when the items are unchanged.
     */
    private val returns = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = JellyfinApi(UserPreferences(this))
        val store = ItemStore(api)
        setContent {
            var series by remember { mutableStateOf<MovieItem?>(null) }
            // Saveable so the last opened id survives recreation, while series is only remembered
            // and resets to the library.
            var lastOpened by rememberSaveable { mutableStateOf("") }
            // Load failures are swallowed and leave the list empty.
            LaunchedEffect(Unit) { runCatching { store.load() } }
            val current = series
            if (current == null) {
                LibraryScreen(store, lastOpened, returns.intValue) { item ->
                    lastOpened = item.jellyfin_id
                    // Only the exact type Series opens the detail screen; every other type is
                    // played directly.
                    if (item.type == "Series") series = item else startActivity(playIntent(this, api, item))
                }
            } else {
                BackHandler { series = null }
                SeriesDetailScreen(current, store, detail) { episode, season ->
                    PlayerViewModel.pendingPlaylist = season.map {
                        PlaylistEntry(it.jellyfin_id, it.name, api.streamUrl(it.jellyfin_id), "Episode ${it.indexNumber}")
                    }
                    // playIntent turns ticks into milliseconds by dividing by 10,000, so
                    // 600,000,000 ticks start playback at 60,000 ms.
                    startActivity(playIntent(this, api, episode))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared first so a later resume that does not follow the player changes nothing.
        if (isInPlayer) {
            isInPlayer = false
            returns.intValue++
            detail.pendingRefresh.value = intent
        }
    }

    companion object {
        var isInPlayer = false
    }
}

/** The extras the player reads, for one item. */
fun playIntent(context: Context, api: JellyfinApi, item: MovieItem): Intent = Intent(context, VideoPlayerActivity::class.java)
    .putExtra("VIDEO_URL", api.streamUrl(item.jellyfin_id))
    .putExtra("VIDEO_TITLE", item.name)
    .putExtra("ITEM_ID", item.jellyfin_id)
    .putExtra("START_POSITION_MS", item.playbackPositionTicks / 10_000L)
    .putExtra("VIDEO_DESCRIPTION", item.overview)
    .putExtra("MEDIA_CONTAINER", item.container)
    .putExtra("MEDIA_BITRATE", item.bitrate)
    .putExtra("MEDIA_VIDEO_CODEC", item.videoCodec)
    .putExtra("MEDIA_AUDIO_CODEC", item.audioCodec)
    .putExtra("MEDIA_VIDEO_FPS", item.fps)
    .putExtra("VIDEO_YEAR", item.year)
    .putExtra("VIDEO_GENRES", item.genres.toTypedArray())
    .putExtra("VIDEO_RATING", item.rating)
    .putExtra("CAST_CREW_JSON", item.peopleJson)
