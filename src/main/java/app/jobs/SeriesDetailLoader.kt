/*
 * Runs one of two jobs chosen by kind, casting the untyped constructor arguments differently in
 * each. Kind 0 restores a season list: it finds the last played item, or else a saved index,
 * scrolls there, waits until that item is laid out and may focus it. Any other kind applies a
 * playback position from an Intent and refreshes the item after a pause. It then reloads episodes
 * and seasons for the selected season and clears the pending refresh. If an argument has the wrong
 * type for the chosen kind, a ClassCastException is thrown.
 */
package app.jobs

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.viewModelScope
import app.store.ItemStore
import app.viewmodels.DetailViewModel
import com.example.jellyclient2025.api.MovieItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SeriesDetailLoader(
    private val kind: Int,
    private val payload: Any?,
    private val source: Any?,
    private val key: Any?,
    private val store: Any?,
    private val extra: Any?,
    private val selected: MutableState<Any?>,
    private val loading: MutableState<Any?>,
    private val visible: MutableState<Any?>?,
    ) {

    suspend fun run() {
        if (kind == 0) loadSeason() else refreshDetail()
    }

    private suspend fun loadSeason() {
        val list = payload as List<MovieItem>
        val listState = source as LazyListState
        val requesters = key as Map<String, FocusRequester>
        val lastPlayedId = store as MutableState<Any?>
        val savedIndex = extra as MutableIntState
        // && binds tighter than ||, so this returns when visible and selected are both true, when
        // the list is empty, or when loading is already true.
        if ((visible?.value == true) && selected.value == true || list.isEmpty() || loading.value == true) return

        // If "ep3" is not in the list, the index is 0. With no last played id, a saved index of 12
        // on a 5-item list is coerced to 4, and -1 gives 0.
        val index = if ((lastPlayedId.value as String).isNotEmpty()) {
            val idx = list.indexOfFirst { it.jellyfin_id == lastPlayedId.value as String }
            if (idx != -1) idx else 0
        } else {
            if (savedIndex.intValue != -1) savedIndex.intValue.coerceIn(0..list.lastIndex) else 0
        }

        listState.scrollToItem(index)
        // Wait until the target item has actually been laid out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo }
            .filter { items -> items.any { it.index == index } }
            .first()

        if ((lastPlayedId.value as String).isNotEmpty() && visible?.value == true) {
            delay(60)
            requesters[lastPlayedId.value as String]?.requestFocus()
        }
        // Because loading is set true here, later calls return at the early-exit check.
        loading.value = true
        visible?.value = false
    }

    private suspend fun refreshDetail() {
        val intent = payload as Intent?
        val detail = source as DetailViewModel
        val refreshId = key as String
        val itemStore = store as ItemStore
        val seriesId = extra as String

        val itemId = intent?.getStringExtra("item_id") ?: detail.currentItemId.value
        val position = intent?.getIntExtra("position", -1) ?: -1

        if (position != -1 && !itemId.isNullOrBlank()) {
            // The position is multiplied by 10000 first; for example, 5 becomes 50000.
            detail.updatePlaybackPosition(position * 10000L, itemId)
            delay(600)
            if (refreshId.isNotEmpty()) {
                itemStore.refreshItem(refreshId)
                itemStore.refreshUserData(refreshId)
            }
        }

        (selected.value as String?)?.let { seasonId ->
            detail.viewModelScope.launch { detail.loadEpisodes(seriesId, seasonId) }
            try {
                loading.value = detail.loadSeasons(seriesId)
            } catch (e: Exception) {
                Log.e("SeriesDetail", "Fehler beim Staffel-Refresh: ${e.message}")
            }
        }
        detail.pendingRefresh.value = null
    }
}
