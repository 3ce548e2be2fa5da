/*
 * Runs the series screen through four effects, keyed on the series id, the selected season, the
 * episode list and pendingRefresh. The first resets the screen, loads the seasons and picks the
 * first one; the second loads that season's episodes into the view model. The third finds the
 * latest played episode and runs SeriesDetailLoader with kind 0, and the fourth runs the loader
 * with kind 1 on a refresh request. Several states are typed Any? and cast where they are read, so
 * each must keep holding the type its readers expect.
 */
package com.example.jellyclient2025.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.jobs.SeriesDetailLoader
import app.store.ItemStore
import app.viewmodels.DetailViewModel
import com.example.jellyclient2025.api.MovieItem

/** A series: its seasons and the selected season's episodes; an episode plays with its season as the playlist. */
@Composable
fun SeriesDetailScreen(series: MovieItem, store: ItemStore, detail: DetailViewModel, onPlay: (MovieItem, List<MovieItem>) -> Unit) {
    val seriesId = series.jellyfin_id
    val seasons = remember { mutableStateOf<Any?>(emptyList<MovieItem>()) }
    val selectedSeason = remember { mutableStateOf<Any?>(null) }
    val episodes by detail.episodes.collectAsState()
    val pending by detail.pendingRefresh.collectAsState()
    val listState = rememberLazyListState()
    val requesters = remember { mutableMapOf<String, FocusRequester>() }
    val lastPlayedId = remember { mutableStateOf<Any?>("") }
    // Saveable so the tapped index survives recreation; it stays -1 until an episode is tapped.
    val savedIndex = rememberSaveable { mutableIntStateOf(-1) }
    val userFocused = remember { mutableStateOf<Any?>(false) }
    val restored = remember { mutableStateOf<Any?>(false) }
    val focusPending = remember { mutableStateOf<Any?>(true) }

    LaunchedEffect(seriesId) {
        detail.currentItemId.value = seriesId
        // Cleared first so the previous series' episodes do not show while the new seasons load.
        detail.episodes.value = emptyList()
        // A failed request counts as no seasons, so selectedSeason becomes null and no episodes
        // load.
        val loaded = runCatching { detail.loadSeasons(seriesId) }.getOrDefault(emptyList())
        seasons.value = loaded
        selectedSeason.value = loaded.firstOrNull()?.jellyfin_id
    }
    // A new season cancels a load still running for the previous one; a null id loads nothing.
    LaunchedEffect(selectedSeason.value) {
        (selectedSeason.value as String?)?.let { runCatching { detail.loadEpisodes(seriesId, it) } }
    }
    LaunchedEffect(episodes) {
        // Compares lastPlayedDate as strings and skips episodes never played; when none has been
        // played the id is empty.
        lastPlayedId.value = episodes.filter { it.lastPlayedDate.isNotEmpty() }.maxByOrNull { it.lastPlayedDate }?.jellyfin_id ?: ""
        SeriesDetailLoader(0, episodes, listState, requesters, lastPlayedId, savedIndex, userFocused, restored, focusPending).run()
    }
    LaunchedEffect(pending) {
        // Null, the starting value, does nothing; each new Intent runs the loader once.
        if (pending != null) SeriesDetailLoader(1, pending, detail, seriesId, store, seriesId, selectedSeason, seasons, null).run()
    }

    Column {
        BasicText(series.name, Modifier.padding(12.dp))
        Row {
            @Suppress("UNCHECKED_CAST")
            (seasons.value as List<MovieItem>).forEach { season ->
                BasicText(season.name, Modifier.clickable { selectedSeason.value = season.jellyfin_id }.padding(12.dp))
            }
        }
        LazyColumn(state = listState) {
            itemsIndexed(episodes, key = { _, it -> it.jellyfin_id }) { index, episode ->
                val requester = requesters.getOrPut(episode.jellyfin_id) { FocusRequester() }
                BasicText(
                    "${episode.indexNumber}. ${episode.name}",
                    Modifier.fillMaxWidth().focusRequester(requester).clickable {
                        // Saved before onPlay starts the player, so the index is in place when
                        // this screen is shown again.
                        savedIndex.intValue = index
                        onPlay(episode, episodes)
                    }.padding(12.dp),
                )
            }
        }
    }
}
