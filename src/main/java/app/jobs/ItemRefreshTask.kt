/*
 * Scrolls to index, waits 60 ms and focuses that item's requester, found by jellyfin_id. loading
 * stays true during the run and is reset in finally, even on failure or cancellation. If the index
 * is out of range or has no requester, nothing is focused.
 */
package app.jobs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.example.jellyclient2025.api.MovieItem
import kotlinx.coroutines.delay

class ItemRefreshTask(
    private val listState: LazyListState,
    private val index: Int,
    private val items: List<MovieItem>,
    private val requesters: Map<String, FocusRequester>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        loading.value = true
        try {
            listState.scrollToItem(index)
            delay(60)
            val key = items.getOrNull(index)?.jellyfin_id ?: ""
            requesters[key]?.requestFocus()
        } finally {
            loading.value = false
        }
    }
}
